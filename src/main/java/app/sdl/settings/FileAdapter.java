/*
 * List adapter for the file picker that draws each entry as a name with an icon. Directories get a
 * trailing slash, italics and the shared folder icon. Files get normal type and the picker's file
 * icon, and a null icon clears any drawable left from a reused row.
 */
package app.sdl.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class FileAdapter extends ArrayAdapter<FilePicker.FileEntry> {
	public final FilePicker picker;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView textView = view.findViewById(android.R.id.text1);
		// Reads the picker's current entries array by position, so that array must be the one this
		// adapter was built from. show builds a new adapter after each reload.
		FilePicker.FileEntry fe = picker.entries[position];
		textView.setText(fe.name);
		if (fe.directory) {
			textView.setText(textView.getText() + "/");
			textView.setTypeface(null, Typeface.ITALIC);
			if (FilePicker.folderIcon == null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(FilePicker.folderIcon, null, null, null);
			}
		} else {
			textView.setTypeface(null, Typeface.NORMAL);
			if (picker.fileIcon == null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				textView.setCompoundDrawablesWithIntrinsicBounds(picker.fileIcon, null, null, null);
			}
		}
		// Converts 10 dp to pixels and rounds; for example, density 2.0 gives 20 px.
		textView.setCompoundDrawablePadding((int)(10f * picker.activity.getResources().getDisplayMetrics().density + 0.5f));
		return view;
	}
	public FileAdapter(FilePicker picker, Context context, int textViewResourceId, FilePicker.FileEntry[] objects) {
		super(context, textViewResourceId, objects);
		this.picker = picker;
	}
}

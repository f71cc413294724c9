/*
 * Handles a tap on a picker row. Directories, including the ".." parent entry, are opened and the
 * picker is shown again. Files go to the selection listener, after an overwrite prompt when
 * confirmOverwrite is set.
 */
package app.sdl.settings;

import android.content.Context;
import android.content.DialogInterface;

import java.io.File;

public class FileClickListener implements DialogInterface.OnClickListener
{
	public final FilePicker picker;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		String itemName = picker.entries[which].name;
		File selectedFile = itemName.equals("..") ? picker.currentDir.getParentFile() : new File(picker.currentDir,itemName);

		if (selectedFile.isDirectory())
		{
			picker.loadFiles(selectedFile);
			picker.show();
		}
		else if (picker.confirmOverwrite)
		{
			// Confirming delivers the file; declining or cancelling reopens the picker.
			new OverwriteConfirmDialog(this,picker.activity,selectedFile).show();
		}
		else
		{
			picker.listener.onFileSelected(selectedFile);
		}
	}
	public FileClickListener(FilePicker picker) { this.picker = picker; }

	public class OverwriteConfirmDialog extends FilePicker.ConfirmBuilder {
		public final FileClickListener outer;
		public final File file;

		public OverwriteConfirmDialog(FileClickListener outer, Context context,
			File file) {
			// ConfirmBuilder is an inner class of FilePicker, so its constructor needs a
			// FilePicker instance, which this qualified super call supplies.
			outer.picker.super(context);
			this.outer = outer;
			this.file = file;
		}

		@Override
		public void onResult(boolean confirmed) {
			if (confirmed) {
				outer.picker.listener.onFileSelected(file);
			} else {
				outer.picker.show();
			}
		}

		@Override
		public void onCancelled() {
			outer.picker.show();
		}

	}
}

/*
 * Handles the buttons of the CD-ROM dialog. Browsing for an .iso image fills both the path field
 * and config.path, and clearing empties the field. OK checks the typed path, writes
 * "cdrom:<relative path>" into options under key, then refreshes parentDialog. onSelected returns
 * true only once OK has stored the entry; every other button, a failed check or an unknown id
 * returns false.
 */
package app.lanmetec.config;

import android.widget.EditText;

import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.FilePicker;
import app.sdl.settings.MapEditDialog;

import java.io.File;
import java.util.Map;

import lb.myapp.lbochs.R;

public class CdromButtonListener implements ChoiceDialog.SelectionListener
{
	public final CdromConfig config;
	public final ChoiceDialog dialog;
	public final Map<String, String> options;
	public final String key;
	public final MapEditDialog parentDialog;
	
	public CdromButtonListener(CdromConfig config,
			ChoiceDialog dialog,
			Map<String, String> options,
			String key,
			MapEditDialog parentDialog)
	{
		this.config = config;
		this.dialog = dialog;
		this.options = options;
		this.key = key;
		this.parentDialog = parentDialog;
	}

	@Override
	public boolean onSelected(int id)
	{
		switch (id) {
		case R.id.cdromDialogSearch:
			// The picker opens at config.path made absolute, which is the loaded path or the last
			// one picked.
			FilePicker picker = new FilePicker(config.emulator, new File(config.emulator.toAbsolutePath(config.path)));
			picker.icon = config.emulator.getResources().getDrawable(R.drawable.cdrom);
			picker.setExtensions(new String[] {".iso"});
			picker.listener = new FilePicker.FileSelectedListener() {
				@Override
				public void onFileSelected(File f)
				{
					// config.path keeps the absolute file while the field shows it relative to the
					// emulator; OK reads the field, not config.path.
					config.path = f.getAbsolutePath();
					((EditText) dialog.findViewById(R.id.cdromPath)).setText(
							config.emulator.toRelativePath(config.path));
				}
			};
			picker.show();

			return false;

		case R.id.cdromDialogClearPath:
			((EditText) dialog.findViewById(R.id.cdromPath)).setText("");
			return false;

		case R.id.dialogOk:
			String path = ((EditText) dialog.findViewById(R.id.cdromPath)).getText().toString();
			if (path.length() > 0) {
				// The field may hold a relative path, so it is made absolute before the existence
				// check; a missing file only shows an error and stores nothing.
				path = config.emulator.toAbsolutePath(path);
				File file = new File(path);
				if (!file.exists()) {
					config.emulator.toaster.showError("File does not exist:\n" + path);
					return false;
				}
				else if (path.length() == 0) {
					config.emulator.toaster.showError("File name is null");
					return false;
				}
			}

			// The stored value is built from the typed text, which the picker also fills; an
			// empty field stores an empty drive.
			String value = new StringBuilder().append("cdrom:").
					append(config.emulator.toRelativePath(path)).toString();

			// The entry is put before parentDialog.refresh() so the refreshed list shows the new
			// value.
			options.put(key, value);
			parentDialog.refresh();
			return true;
		}
		
		return false;
	}
}

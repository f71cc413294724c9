/*
 * Opens the CD-ROM dialog for one port. It reads "port"+optionId from options and keeps the text
 * after the "cdrom:" prefix in path. It then shows a CdromDialog whose buttons go to a
 * CdromButtonListener that shares this object, so the dialog and the listener both read and change
 * path.
 */
package app.lanmetec.config;

import java.util.Map;

import app.sdl.settings.ChoiceDialog;
import app.sdl.settings.MapEditDialog;

import lb.myapp.lbochs.Lbochs;
import lb.myapp.lbochs.R;

public class CdromConfig
{
	public Lbochs emulator;
	public String path;
	
	public CdromConfig(Lbochs emulator, Map<String, String> options, String optionId, MapEditDialog parent)
	{
		this.emulator = emulator;
		
		// The value is "cdrom:<path>", as CdromButtonListener writes it.
		final String key = "port" + optionId;
		String value = options.get(key);
		
		if (value != null) {
			// A value with any other prefix, or no value at all, leaves path null.
			if (value.startsWith("cdrom:")) {
				value = value.replace("cdrom:", "");
				path = value;
			}
		}
		
		// create dialog
		final ChoiceDialog dialog = new CdromDialog(this, emulator, R.layout.cdrom, "CD ROM", 
				this.emulator.getResources().getDrawable(R.drawable.cdrom),
				new int[] {R.id.dialogOk, R.id.cdromDialogSearch, R.id.cdromDialogClearPath});
		
		dialog.showWithListener(
				new CdromButtonListener(this, dialog, options, key, parent));
	}
}

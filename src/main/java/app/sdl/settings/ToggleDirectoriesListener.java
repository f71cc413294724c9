/*
 * Neutral-button handler that switches the picker between listing files and listing only
 * directories. It reloads the current directory under the new filter and rebuilds the dialog.
 */
package app.sdl.settings;

import android.content.DialogInterface;

public class ToggleDirectoriesListener implements DialogInterface.OnClickListener
{
	public final FilePicker picker;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		picker.directoriesOnly = !picker.directoriesOnly;
		picker.loadFiles(picker.currentDir);
		picker.show();
	}
	public ToggleDirectoriesListener(FilePicker picker) { this.picker = picker; }
}

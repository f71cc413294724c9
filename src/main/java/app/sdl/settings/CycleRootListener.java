/*
 * Negative-button handler of the file picker. It moves to the next storage root, wrapping around
 * after the last one, loads that root's listing and rebuilds the dialog.
 */
package app.sdl.settings;

import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;

public class CycleRootListener implements DialogInterface.OnClickListener
{
	public final FilePicker picker;
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		picker.rootIndex = (picker.rootIndex+1)%picker.rootNames.length;

		File dir = picker.rootDirs[picker.rootIndex];
		// A null root entry falls back to the external storage directory.
		if (dir == null)
		{
			dir = Environment.getExternalStorageDirectory();
		}

		picker.loadFiles(dir);
		picker.show();
	}
	public CycleRootListener(FilePicker picker) { this.picker = picker; }
}

/*
 * Positive button of the picker in directory mode; hands the directory currently listed to the
 * selection listener.
 */
package app.sdl.settings;

import android.content.DialogInterface;

public class SelectCurrentListener implements DialogInterface.OnClickListener
{
	public final FilePicker picker;
	@Override
	public void onClick(DialogInterface dialog, int which) { picker.listener.onFileSelected(picker.currentDir); }
	public SelectCurrentListener(FilePicker picker) { this.picker = picker; }
}

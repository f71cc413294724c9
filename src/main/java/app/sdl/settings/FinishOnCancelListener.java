/*
 * When the picker dialog is cancelled, finishes the activity held by its ActivityCancelHandler and
 * closes the dialog. show attaches this listener only when cancelHandler is set.
 */
package app.sdl.settings;

import android.content.DialogInterface;

import app.sdl.settings.ui.ActivityCancelHandler;

public class FinishOnCancelListener implements DialogInterface.OnCancelListener
{
	public final FilePicker picker;
	@Override
	public void onCancel(DialogInterface dialog)
	{
		((ActivityCancelHandler) picker.cancelHandler).activity.finish();
		picker.dialog.dismiss();
	}
	public FinishOnCancelListener(FilePicker picker) { this.picker = picker; }
}

package app.sdl.settings.ui;

import android.app.Activity;

import app.sdl.settings.FilePicker;

/**
 * A picker's cancel handler that names the activity to finish when the picker is cancelled (see
 * FinishOnCancelListener).
 */
public class ActivityCancelHandler implements FilePicker.CancelHandler
{
	public final Activity activity;

	public ActivityCancelHandler(Activity activity) { this.activity = activity; }
}

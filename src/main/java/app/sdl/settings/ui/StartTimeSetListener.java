package app.sdl.settings.ui;

import android.content.Context;

import app.sdl.settings.DateTimeSetListener;

import java.text.DateFormat;

import lb.myapp.lbochs.Lbochs;

/**
 * Date and time picker listener whose result, formatted with dateFormat, becomes the start time
 * in the activity's config (see DateTimeSetListener.onTimeSet).
 */
public class StartTimeSetListener extends DateTimeSetListener
{
	public final Lbochs activity;
	public final DateFormat dateFormat;

	public StartTimeSetListener(Context context, Lbochs activity, DateFormat dateFormat)
	{
		super(context);
		this.activity = activity;
		this.dateFormat = dateFormat;
	}
}

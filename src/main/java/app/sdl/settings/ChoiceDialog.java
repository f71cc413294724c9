/*
 * Shows a layout as a dialog whose listed views report a choice to a SelectionListener and close
 * it when the listener accepts. The constructor sizes the window from the orientation and the
 * physical screen size, and it records the activity's requested orientation. showWithListener
 * wires the cancel, dismiss and per-view handlers, locks the activity to its current orientation
 * and shows the dialog. Dismissal restores the recorded orientation, so the lock lasts as long as
 * the dialog. Subclasses fill in their content through initContent, which runs on each
 * showWithListener call.
 */
package app.sdl.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public abstract class ChoiceDialog extends Dialog
{

	/**
	 * Receives the id of the touched view, -1 when the dialog is cancelled and -2 when it is
	 * dismissed. Returning false from a view's callback keeps the dialog open.
	 */
	public static interface SelectionListener
	{
		public boolean onSelected(int selection);
	}


	public Activity activity;

	public SelectionListener listener;

	public int[] viewIds;

	public String title;

	/**
	 * The requested orientation saved at construction and put back on dismiss.
	 */
	public int originalOrientation;


	public ChoiceDialog(Activity activity, int layoutResID, String title,
		Drawable icon, int[] viewIds)
	{
		super(activity);

		this.activity = activity;

		// The left-icon feature has to be requested before setContentView, and its drawable can
		// only be set once the content exists, which is why there are two separate checks.
		if (icon != null)
		{
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}

		setContentView(layoutResID);

		if (icon != null)
		{
			setFeatureDrawable(Window.FEATURE_LEFT_ICON, icon);
		}

		this.viewIds = viewIds;
		this.title = title;

		originalOrientation = activity.getRequestedOrientation();

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));

        Window window = getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The width is a fraction of the display width, and the physical diagonal in inches
        // separates large screens from small ones. For example, a screen 1080 px wide gives 756 px
        // above 7 inches and 972 px otherwise. In portrait at 5 inches or less the width stays -1,
        // the value of MATCH_PARENT, so the dialog spans the screen.
        int windowWidth = -1;
        if (activity.getResources().getConfiguration().orientation == 	Configuration.ORIENTATION_LANDSCAPE)
        {
            if(getScreenDiagonal() > 7)
                windowWidth = (metrics.widthPixels * 7) / 10;
            else
                windowWidth = (metrics.widthPixels * 9) / 10;

        } else if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if(getScreenDiagonal() > 7)
                windowWidth = (metrics.widthPixels * 7) / 10;
            else if(getScreenDiagonal() > 5)
                windowWidth = (metrics.widthPixels * 9) / 10;
        } else
            windowWidth = metrics.widthPixels - 40;

        window.setLayout(windowWidth, WindowManager.LayoutParams.WRAP_CONTENT);
	}


    /**
     * Returns the physical diagonal in inches: each pixel dimension divided by densityDpi gives
     * inches, then Pythagoras combines them. For example, 1080×1920 at 480 dpi gives 2.25 and 4.0
     * inches, so about 4.59.
     */
    public final double getScreenDiagonal() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        double dens = dm.densityDpi;
        double x = Math.pow(screenWidth/dens,2);
        double y = Math.pow(screenHeight/dens,2);

        return Math.sqrt(x + y);
    }

	public void showWithListener(SelectionListener listener)
	{
		this.listener = listener;

		setTitle(title);

		setCanceledOnTouchOutside(true);
		setCancelable(true);

		initContent();

		// Cancelling also dismisses the dialog, so the listener sees -1 followed by -2.
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if (ChoiceDialog.this.listener != null)
				{
					ChoiceDialog.this.listener.onSelected(-1);
				}
			}
		});

		setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				if (ChoiceDialog.this.listener != null)
				{
					ChoiceDialog.this.listener.onSelected(-2);
				}
				// Restores the orientation on every way of closing, including cancel and accepted
				// choices.
				setOrientationLocked(false);
			}
		});

		// A null viewIds wires no views, leaving only cancel and dismiss to report.
		if (viewIds != null)
		{
			for(final int viewId : viewIds)
			{
				View view = findViewById(viewId);

				if (view instanceof CompoundButton)
				{
					((CompoundButton)view).setOnCheckedChangeListener(
						new CompoundButton.OnCheckedChangeListener()
					{
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
						{
							// Checkboxes and other non-radio buttons report on every toggle. A
							// radio button reports only when it becomes checked, so the one being
							// unchecked by its group is ignored.
							if (!(buttonView instanceof RadioButton))
							{
								if (!ChoiceDialog.this.listener.onSelected(viewId))
								{
									return;
								}
							}
							else if (!isChecked||(!ChoiceDialog.this.listener.onSelected(viewId)))
							{
								return;
							}

							ChoiceDialog.this.dismiss();
						}
					});
				}
				else
				{
					view.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (!ChoiceDialog.this.listener.onSelected(viewId))
							{
								return;
							}
							ChoiceDialog.this.dismiss();
						}
					});
				}
			}
		}

		// Pins the activity to whatever orientation it has now; the dismiss listener undoes this.
		setOrientationLocked(true);

		show();
	}


	public abstract void initContent();


	public final void setOrientationLocked(boolean enabled)
	{
		if (enabled)
		{
			// Only landscape and portrait are locked; any other configuration value leaves the
			// requested orientation unchanged.
			switch(activity.getResources().getConfiguration().orientation)
			{
				case Configuration.ORIENTATION_LANDSCAPE:
					activity.setRequestedOrientation(ActivityInfo.
						SCREEN_ORIENTATION_LANDSCAPE);
					break;

				case Configuration.ORIENTATION_PORTRAIT:
					activity.setRequestedOrientation(ActivityInfo.
						SCREEN_ORIENTATION_PORTRAIT);
					break;
			}
		}

		else
		{
			activity.setRequestedOrientation(originalOrientation);
		}
	}

}

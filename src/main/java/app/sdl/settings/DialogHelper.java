/*
 * Builds the app's alert dialogs and toasts on one activity. Each constructor call replaces the
 * static instance, so it points to the most recently created helper. The error dialog can be
 * dismissed freely. The fatal one closes only through its button, which finishes the activity.
 * Message dialogs run an optional callback from their single button.
 */
package app.sdl.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.Toast;

public final class DialogHelper
{
  public Activity activity;

  public static DialogHelper instance;

  /**
   * Taken from the platform's stock dialog icons through the application context.
   */
  public Drawable infoIcon, fatalIcon, alertIcon;


  public DialogHelper(Activity activity)
  {
    instance = this;
    this.activity = activity;
    infoIcon = activity.getApplicationContext().getDrawable(android.R.drawable.ic_dialog_info);
    alertIcon = activity.getApplicationContext().getDrawable(android.R.drawable.ic_dialog_alert);
    fatalIcon = activity.getApplicationContext().getDrawable(android.R.drawable.ic_dialog_alert);
  }

  public void showError(String error) {
    new AlertDialog.Builder(this.activity).setTitle("ERROR").setIcon(this.alertIcon).setMessage(error).show();
  }

  /**
   * The dialog is not cancellable, so the back key and outside touches do nothing; the only way
   * out finishes the activity.
   */
  public void showFatalError(String error) {
    new AlertDialog.Builder(this.activity).setTitle("FATAL ERROR").setIcon(this.fatalIcon).setMessage(error).setCancelable(
      false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        DialogHelper.this.activity.finish();
      }
    }).show();
  }

  public void showMessage(String message,
    DialogInterface.OnClickListener okListener) {
    // A no-op listener keeps the OK button present when the caller has nothing to run.
    if (okListener == null) {
      okListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      };
    }
    new AlertDialog.Builder(this.activity).setTitle("MESSAGE").setIcon(infoIcon).setMessage(message).setPositiveButton(
      "确定", okListener).show();
  }

  // A colour of -1 leaves the toast's default colour unchanged
  public void showToast(String message, boolean longTimeout,
    int backgroundColour, int textColour) {
    // longTimeout picks LENGTH_LONG over LENGTH_SHORT.
    Toast toast = Toast.makeText(this.activity, message, (longTimeout)
      ? Toast.LENGTH_LONG
      : Toast.LENGTH_SHORT);

    // -1 is also the int value of Color.WHITE (0xFFFFFFFF), so opaque white means the default
    // here. A text toast has no view of its own from API 30 on and keeps the system's colours.
    if (backgroundColour != -1 && toast.getView() != null) {
      toast.getView().setBackgroundColor(backgroundColour);
    }
    if (textColour != -1 && toast.getView() != null) {
      ((TextView) toast.getView().findViewById(
        android.R.id.message)).setTextColor(textColour);
    }

    toast.show();
  }

}

/*
 * Click handler for a WebDialog's close button that dismisses the dialog it is attached to and
 * does nothing else.
 */
package app.sdl.settings;

import android.content.DialogInterface;

/**
 * The close button only closes the dialog.
 */
public class WebDialogCloseListener implements DialogInterface.OnClickListener
{
	public final WebDialog webDialog;
	@Override
	public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
	public WebDialogCloseListener(WebDialog webDialog) { this.webDialog = webDialog; }
}

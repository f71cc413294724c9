package app.sdl.settings;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back goes back in the WebView's history while it can; after that it cancels the dialog as usual.
 */
public class WebDialogKeyListener implements DialogInterface.OnKeyListener
{
	public final WebDialog webDialog;
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webDialog.webView.canGoBack())
		{
			webDialog.webView.goBack();
			return true;
		}
		return false;
	}
	public WebDialogKeyListener(WebDialog webDialog) { this.webDialog = webDialog; }
}

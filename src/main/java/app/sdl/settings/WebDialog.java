/*
 * Builds an alert dialog holding a WebView that loads the given URL. JavaScript is off, pinch zoom
 * works without on-screen zoom buttons, and pages open zoomed out to fit. Links open in the same
 * view through LinkWebViewClient. The negative button and key handling go to their own listener
 * classes.
 */
package app.sdl.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URL;

public class WebDialog extends AlertDialog.Builder
{
	public WebDialog(Context context, String title, URL url)
	{
		super(context);
		this.url = url;
		setTitle(title);
		webView = new WebView(context);
		WebSettings webSetting = webView.getSettings();
		webSetting.setBuiltInZoomControls(true);
		webSetting.setDisplayZoomControls(false);
		webSetting.setJavaScriptEnabled(false);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setAllowFileAccessFromFileURLs(true);
		webView.loadUrl(this.url.toString());
		webView.setWebViewClient(new LinkWebViewClient(this));
		setView(webView);
		setOnKeyListener(new WebDialogKeyListener(this));
		setNegativeButton("关闭", new WebDialogCloseListener(this));
	}

	/**
	 * Loaded once in the constructor; changing it later does not reload the view.
	 */
	public URL url;
	public WebView webView;

}

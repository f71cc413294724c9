/*
 * Keeps link navigation inside the same WebView by loading the URL there and returning true, so
 * the system does not handle it.
 */
package app.sdl.settings;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class LinkWebViewClient extends WebViewClient
{
    public LinkWebViewClient(WebDialog webDialog) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}

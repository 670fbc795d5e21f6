/*
 * Forwards page start, page finish, resource loads and link clicks to the listener field. While
 * the field is null, the events reach only the default client.
 */
package com.cmcm.orion.picks.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the page events of the ad browser to its WebListener.
 */
public class PicksWebViewClient extends WebViewClient {

    /**
     * Read on each event, so setting it later takes effect from the next event.
     */
    public WebListener listener;

    public PicksWebViewClient(Activity activity) {
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        if (listener != null) {
            listener.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    /**
     * With a listener set, returning true stops the WebView from loading the link itself and
     * leaves the navigation to the listener. Without one, false lets the WebView load it as usual.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (listener != null) {
            listener.shouldOverrideUrl(view, url);
            return true;
        }
        return false;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        if (listener != null) {
            listener.onLoadResource(view, url);
        }
    }

    public interface WebListener {
        void onPageStarted(WebView view, String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void shouldOverrideUrl(WebView view, String url);

        void onLoadResource(WebView view, String url);
    }
}

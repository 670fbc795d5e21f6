package com.cmcm.orion.picks.webview;

import android.webkit.WebView;

public class WebViewCompat {

    /** Calls a public no-argument method of the WebView by name. */
    public static void callMethod(WebView webView, String methodName) throws Exception {
        WebView.class.getMethod(methodName).invoke(webView);
    }
}

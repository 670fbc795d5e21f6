/*
 * A BaseWebView with the same two constructors, for code and layout inflation, adding nothing
 * further.
 */
package com.cmcm.orion.picks.webview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The store-page WebView of MarketAppWebActivity.
 */
public class WebViewEx extends BaseWebView {

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

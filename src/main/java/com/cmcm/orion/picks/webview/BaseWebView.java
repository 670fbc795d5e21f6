/*
 * A plain WebView subclass with the code and layout-inflation constructors; it adds no behaviour
 * of its own.
 */
package com.cmcm.orion.picks.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The ad browser's WebView.
 */
public class BaseWebView extends WebView {

    public BaseWebView(Context context) {
        super(context);
    }

    public BaseWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Bridge object exposed to page JavaScript. The page calls callDeviceJSInterfaceFunction with a
 * JSON string naming a function and its params, which is parsed and routed to handleFunction.
 * Subclasses extend handleFunction and report their bridge version through replyJsiVersion.
 * Replies go back by loading a javascript: URL that calls the page's callback handle and then
 * unregisters it.
 */
package com.cmcm.webview;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public abstract class LivemeJSInterfaceBase {
    protected WebView webView;

    public LivemeJSInterfaceBase(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    @TargetApi(19)
    public void callDeviceJSInterfaceFunction(String parameter) {
        if(parameter == null) return;

		/* parse json string here */
        JSONObject json = null;
        try {
            json = new JSONObject(parameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Bad JSON, an empty object, a missing or non-string function, or a params value that is
        // present but not an object ends the call silently. A missing params key passes null
        // params on.
        if(json == null || json.length() <= 0) return;

        Object functionValue = null;
        try {
            functionValue = json.get("function");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(functionValue == null || !(functionValue instanceof String)) return;
        String function = (String) functionValue;

        Object paramsValue = null;
        try {
            paramsValue = json.get("params");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(paramsValue != null && !(paramsValue instanceof JSONObject)) return;
        JSONObject params = (JSONObject) paramsValue;

        handleFunction(function, params);
    }

    public void handleFunction(String function, JSONObject params) {
        if(TextUtils.isEmpty(function)) {
            return;
        }

        if(function.equals("getJSIVersion")) {
            if(params == null) return;

            // A missing or null cbHandle leaves 0, which callJsCallback treats as no callback.
            int cbHandle = 0;

            try {
                if(!params.isNull("cbHandle")) {
                    Object cbHandleValue = params.get("cbHandle");
                    cbHandle = ((Number)cbHandleValue).intValue();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            replyJsiVersion(cbHandle);
        }
    }

    public abstract void replyJsiVersion(int cbHandle);

    /**
     * The URL is loaded on the main looper. params is inserted as raw JavaScript, so it must be a
     * valid expression. Example: cbHandle 7 with {"a":1} calls callCallbackFunction(7, {"a":1})
     * and then unregisterCallbackFunction(7).
     */
    protected final void callJsCallback(final int cbHandle, final String params) {
        if(cbHandle == 0) return;

        final String url = String.format(Locale.US,
                        "javascript: cmc.jsCBUtil.callCallbackFunction(%d, %s);" +
                        "cmc.jsCBUtil.unregisterCallbackFunction(%d);",
                cbHandle, params, cbHandle);
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                webView.loadUrl(url);
            }

        });
    }
}

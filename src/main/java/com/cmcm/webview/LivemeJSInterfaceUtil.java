/*
 * Prepares WebViews for local web bundles and their JavaScript bridges. setupWebView turns on
 * JavaScript and viewport settings, logs console messages, and registers the common bridge plus
 * any caller-supplied objects, recording each in a weak per-WebView map. loadLocalWeb asks
 * WebVersionMgr for the named web folder, retries once with the flag set to true, and loads the
 * entry page as a file URI. getWebCacheDir gives the cache root that the language files are read
 * from.
 */
package com.cmcm.webview;

import android.graphics.Color;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cm.crash.OpLog;
import com.cm.crash.RuntimeCheck;
import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.BloodEyeApplication;
import com.ralviria.recordlib.service.util.KewlLiveLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class LivemeJSInterfaceUtil {
    public interface IPrepareLocalWebCallback {
        void onLocalWebReady(File localWeb);
    }

    /**
     * Keyed weakly by WebView, this map holds each view's registered bridge objects until the view
     * is collected. Access is guarded by locking on the map itself.
     */
    private static WeakHashMap<WebView, HashMap<String, Object>> webInterfaces = new WeakHashMap<WebView, HashMap<String, Object>>();

    /**
     * javascriptObjects must be non-null; an empty map registers only jsi_common.
     */
    public static void setupWebView(WebView webView, Map<String, Object> javascriptObjects) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only levels other than TIP and LOG are logged, such as warnings, errors and
                // debug. Returning false lets the WebView keep its default console handling.
                if(consoleMessage.messageLevel() != ConsoleMessage.MessageLevel.TIP
                        && consoleMessage.messageLevel() != ConsoleMessage.MessageLevel.LOG) {
                    KewlLiveLogger.log("JSLOG: " + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + "): " + consoleMessage.messageLevel() + " : " + consoleMessage.message());
                }
                return false;
            }
        });

        webView.setBackgroundColor(Color.TRANSPARENT);

        addJavascriptObject(webView, LivemeJSInterfaceCommon.getInterfaceName(), new LivemeJSInterfaceCommon(webView));

        if (javascriptObjects.size() > 0) {
            for (Map.Entry<String, Object> entry : javascriptObjects.entrySet()) {
                if (entry != null) {
                    addJavascriptObject(webView, entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public static void loadLocalWeb(final WebView webView, final String webFolder, final String indexPage) {
        // A null or empty indexPage falls back to index.html.
        final String entryFile = TextUtils.isEmpty(indexPage) ? "index.html" : indexPage;
        final IPrepareLocalWebCallback callback = new IPrepareLocalWebCallback() {

            @Override
            public void onLocalWebReady(File localWeb) {
                if(localWeb == null) {
                    assert false;
                    OpLog.logDebug("JSLOG", String.format("unzip web %s failed.", webFolder));
                    return;
                }

                File entryFileFile = new File(localWeb, entryFile);
                webView.loadUrl(entryFileFile.toURI().toString());
            }
        };
        // The callback is built first, but an empty webFolder returns before any load starts.
        if(TextUtils.isEmpty(webFolder)) {
            assert false;
            return;
        }

        WebVersionMgr webVersionMgr = WebVersionMgr.getInstance();
        RuntimeCheck.assertMainProcess();
        // The first attempt passes false, and an error triggers a second loadWeb that passes true.
        // Only if that also fails is the ready callback given null and a shorts_web_version record
        // with versions 0 committed.
        webVersionMgr.loadWeb(webFolder, false, new WebVersionMgr.IUnzipCallback() {

            @Override
            public void onSuccess(File webRoot) {
                callback.onLocalWebReady(webRoot);

                // The local web update starts only after the entry page has been handed to the
                // WebView.
                WebVersionMgr.getInstance().updateLocalWebs();
            }

            @Override
            public void onError() {
                WebVersionMgr retryMgr = WebVersionMgr.getInstance();
                RuntimeCheck.assertMainProcess();
                retryMgr.loadWeb(webFolder, true, new WebVersionMgr.IUnzipCallback() {

                    @Override
                    public void onSuccess(File webRoot) {
                        callback.onLocalWebReady(webRoot);
                        WebVersionMgr.getInstance().updateLocalWebs();
                    }

                    @Override
                    public void onError() {
                        callback.onLocalWebReady(null);
                        new BaseTracerCacheImpl("shorts_web_version").setString("webname", webFolder).setInt("webver", 0).setInt("jsiver", 0).commit();
                    }

                });
            }

        });
    }

    /**
     * Returns <cache dir>/web. If that path is not a directory, any file there is deleted and the
     * directory is created in its place.
     */
    public static File getWebCacheDir() {
        File file = new File(BloodEyeApplication.getInstance().getCacheDir(), "web");
        if(file.isDirectory()) {
            return file;
        }
        file.delete();
        file.mkdirs();
        return file;
    }

    /**
     * Records the object under its name for this WebView, replacing any earlier entry with that
     * name, and then exposes it to page JavaScript.
     */
    private static void addJavascriptObject(WebView webView, String name, Object object) {
        synchronized(webInterfaces) {
            HashMap<String, Object> jsis = webInterfaces.get(webView);
            if(jsis == null) {
                jsis = new HashMap<String, Object>();
                webInterfaces.put(webView, jsis);
            }

            jsis.put(name, object);
        }
        webView.addJavascriptInterface(object, name);
    }
}

/*
 * Common bridge that setupWebView registers as jsi_common on each WebView it prepares. Its
 * handleFunction adds page commands on top of the base getJSIVersion. These drop a callback
 * handle, read a language JSON file from the local web cache and return it to a page callback,
 * send an analytics event, and return the stored query data. Replies are javascript: URLs loaded
 * on the main looper.
 */
package com.cmcm.webview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cm.kinfoc.BaseTracerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LivemeJSInterfaceCommon extends LivemeJSInterfaceBase {
    /**
     * Name used for this bridge as a JavaScript global in the page.
     */
    public final static String getInterfaceName() { return "jsi_common"; };
    public interface IJS2AndroidCallback {
    }
    /**
     * Map from handle to callback; unregisterCallbackFunction removes entries by handle.
     */
    private ConcurrentHashMap<Integer, IJS2AndroidCallback> callbacks = new ConcurrentHashMap<Integer, LivemeJSInterfaceCommon.IJS2AndroidCallback>();
    /**
     * Its entries are returned as one JSON object by getQueryDataParams.
     */
    private ConcurrentHashMap<String, String> queryData = new ConcurrentHashMap<String, String>();

    public LivemeJSInterfaceCommon(WebView webView) {
        super(webView);
    }

    @Override
    public final void replyJsiVersion(int cbHandle) {
        // Answers the page callback with bridge version 2.
        callJsCallback(cbHandle, "{\"jsi_version\" : 2}");
    }

    @Override
    public final void handleFunction(String function, JSONObject params) {
        if(TextUtils.isEmpty(function)) {
            return;
        }

        if(function.equals("unregisterCallbackFunction")) {
            if(params == null) return;

            int handle = 0;

            try {
                if(!params.isNull("handle")) {
                    Object handleValue = params.get("handle");
                    handle = ((Number)handleValue).intValue();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A handle of 0, whether absent or null, means there is nothing to remove.
            if(handle == 0) return;

            // Removing a handle that is not in the map does nothing.
            callbacks.remove(handle);
        } else if(function.equals("callCallbackFunction")) {
            if(params == null) return;

            int handle = 0;
            try {
                if(!params.isNull("handle")) {
                    Object handleValue = params.get("handle");
                    handle = ((Number)handleValue).intValue();
                }

                if(!params.isNull("params")) {
                    params.get("params");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(handle == 0) return;

            callbacks.get(handle);
        } else if(function.equals("log")) {
            try {
                if(params == null || params.isNull("info")) return;
                params.get("info");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if(function.equals("loadLangData")) {
            if(params == null) return;

            // Language data is read from <web cache>/<webFolder>/i18n/<lang>.json. Both names are
            // required, and cbHandle defaults to 0.
            String webFolder = null;
            String lang = null;
            int cbHandle = 0;
            try {
                if(!params.isNull("webFolder")) {
                    Object webFolderValue = params.get("webFolder");
                    webFolder = (String) webFolderValue;
                }
                if(!params.isNull("lang")) {
                    Object langValue = params.get("lang");
                    lang = (String) langValue;
                }
                if(!params.isNull("cbHandle")) {
                    Object cbHandleValue = params.get("cbHandle");
                    cbHandle = ((Number)cbHandleValue).intValue();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(TextUtils.isEmpty(webFolder) || TextUtils.isEmpty(lang)) {
                assert false;
                return;
            }

            InputStreamReader reader = null;
            try {
                File webRoot = LivemeJSInterfaceUtil.getWebCacheDir();
                File webDir = new File(webRoot, webFolder);
                File langFile = new File(webDir, "i18n/" + lang + ".json");
                // Canonical-path checks reject names that escape their parent, such as webFolder
                // "../x" or lang "../../y". In that case no reader is opened and the call returns.
                if(isInside(webRoot, webDir) && isInside(webDir, langFile)) {
                    reader = new InputStreamReader(new FileInputStream(langFile), Charset.forName("UTF-8"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Also reached when the file is missing, because the FileInputStream error is caught
            // above.
            if(reader == null) {
                assert false;
                return;
            }

            BufferedReader bufferedReader = new BufferedReader(reader);
            StringBuilder builder = new StringBuilder();
            String line = null;
            try {
                // readLine strips line endings, so the lines are appended back to back into one
                // string.
                while((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                bufferedReader.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The file text goes in as the raw callback argument, so it must be a JavaScript
            // expression such as a JSON object. Any remaining CR or LF characters are stripped
            // first.
            final String url = String.format(Locale.US,
                    "javascript: cmc.jsCBUtil.callCallbackFunction(%d, %s);" +
                            "cmc.jsCBUtil.unregisterCallbackFunction(%d);",
                    cbHandle, builder.toString().replaceAll("[\\r\\n]", ""), cbHandle);
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl(url);
                }

            });
        } else if(function.equals("report")) {
            reportEvent(params);
        } else if(function.equals("getQueryDataParams")) {
            if(params == null) return;
            int cbHandle = 0;
            try {
                if(!params.isNull("cbHandle")) {
                    Object cbHandleValue = params.get("cbHandle");
                    cbHandle = ((Number)cbHandleValue).intValue();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Sends the current queryData entries, serialized as one JSON object string.
            callJsCallback(cbHandle, new JSONObject(queryData).toString());
        } else {
            // Any other name, including getJSIVersion, goes to the base handler.
            super.handleFunction(function, params);
        }
    }

    /**
     * The trailing separator stops sibling prefixes from matching. With base /c/web the prefix is
     * "/c/web/", so /c/web2/a fails while /c/web/a passes. Canonical paths resolve .. and symlinks
     * before the comparison.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if(!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Sends one event to the tracer table named by tableName, copying each non-empty key of info
     * as a string field. Without a table name, nothing is sent.
     */
    private static void reportEvent(JSONObject params) {
        if(params == null) return;

        String tableName = null;
        JSONObject info = null;
        try {
            if(!params.isNull("tableName")) {
                Object tableNameValue = params.get("tableName");
                tableName = (String) tableNameValue;
            }
            if(!params.isNull("info")) {
                Object infoValue = params.get("info");
                info = (JSONObject) infoValue;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(TextUtils.isEmpty(tableName)) {
            return;
        }

        BaseTracerImpl baseTracerImpl = new BaseTracerImpl(tableName);
        // length() > 0 guarantees at least one key, which the do-while needs because it calls
        // next() before hasNext().
        if(info != null && info.length() > 0) {
            Iterator<String> it = info.keys();
            do {
                String key = it.next();
                if(!TextUtils.isEmpty(key)) {
                    try {
                        // getString turns non-string values into their text form.
                        baseTracerImpl.setString(key, info.getString(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } while(it.hasNext());
        }
        baseTracerImpl.report();
    }
}

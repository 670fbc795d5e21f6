/*
 * Shows a game page in a WebView and reports to the server when play of that game starts and ends.
 * start passes the url and game id as intent extras; onCreate reads them, sends an "add" report,
 * configures the WebView and loads the url only if it is http or https. The on-screen back view
 * and the hardware back key both step back through web history first, and only when no history is
 * left do they close the screen and send a "delete" report. onDestroy detaches and tears down the
 * WebView and then calls System.exit(0), which ends the whole app process.
 */
package com.cmcm.discovery.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.discovery.message.PlayNumReportMessage;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;

public class GameWebViewActivity extends BaseActivity {
    WebView webView;
    private TextView titleView;
    private String url;
    String gameId;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_web_view);
        RelativeLayout rlContainer = (RelativeLayout) findViewById(R.id.base_web_view_container);

        // Built from the application context and added in code, so onDestroy can remove it from
        // its container.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rlContainer.addView(webView);
        titleView = (TextView) findViewById(R.id.title);
        webView.setBackgroundColor(Color.parseColor("#2f2f36"));
        Intent intent = getIntent();
        // Without an intent, url and gameId stay null; isWebUrl rejects a null url, so nothing
        // loads, while the report still goes out with a null id.
        if (intent != null) {
            url = intent.getStringExtra("url");
            gameId = intent.getStringExtra("game_id");
        }

        // Sent every time the screen is created, before any page has loaded.
        reportPlayNum(gameId, "add");

        initWebView();
        if (isWebUrl(url)) {
            webView.loadUrl(url);
        }
        findViewById(R.id.back_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm;
                // A failure while hiding the keyboard is only printed, so the back step below
                // still runs.
                try {
                    imm = (InputMethodManager) getApplicationContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs the back step 200 ms later on the main thread; webView is checked again
                // because onDestroy may have set it to null by then.
                MainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null && webView.canGoBack()) {
                            webView.goBack();
                        } else if (!isFinishing()) {
                            finish();
                            reportPlayNum(gameId, "delete");
                        }
                    }
                }, 200);
            }
        });
    }

    private static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A null context is ignored and nothing starts.
     */
    public static void start(Context context, String url, String gameId) {
        if (context != null) {
            Intent intent = new Intent(context, GameWebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("game_id", gameId);
            context.startActivity(intent);
        }
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWebView() {
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true); // 设置支持javascript脚本
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setDomStorageEnabled(true);// 开启 DOM storage API 功能
        // 1024 * 1024 * 4 = 4,194,304 bytes, that is 4 MB.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 4);// 缓存大小上限
        webSettings.setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());// 设置缓存路径
        webSettings.setAllowFileAccess(false);// 设置不可访问文件
        webSettings.setAppCacheEnabled(true);// 支持APP缓存

        // The mixed content setting exists only from API 21; with NEVER_ALLOW, an https page
        // cannot load http resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isWebUrl(url)) {
                    view.loadUrl(url);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    /**
     * Sends the game id and the option ("add" or "delete") with an empty callback, so the outcome
     * of the report is not checked.
     */
    public final void reportPlayNum(String gameId, String play_option) {
        PlayNumReportMessage playNumReportMessage = new PlayNumReportMessage(gameId, play_option,
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int errorCode, Object data) {
                    }
                });

        HttpManager.getInstance().add(playNumReportMessage);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the WebView has history, back moves one page back and the key event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Reached for a back key with no history left, so "delete" is sent only then.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            reportPlayNum(gameId, "delete");
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            // The WebView is removed from its container before it is destroyed.
            parent.removeView(webView);

            webView.stopLoading();
            webView.loadUrl(null);//set webview blank
            webView.clearHistory();
            webView.removeAllViews();
            // pauseTimers pauses JavaScript timers for every WebView in the process, not only this
            // one.
            webView.pauseTimers();
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(false);
            webView.setTag(null);

            webView.destroy();
            // Setting the field to null is what the delayed back task checks before touching the
            // view.
            webView=null;
        }
        System.exit(0);
    }
}

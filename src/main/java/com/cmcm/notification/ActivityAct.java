/*
 * Opens a web page inside the app. Static helpers pack the URL and display options into an Intent,
 * and onCreate reads them back to set up the title bar, the close, share and bottom buttons, and
 * the WebView. The page's script reaches the app through an ActJavascriptInterface registered as
 * "android", and the app calls into the page with callJavascript. Back walks the WebView's history
 * before leaving. onDestroy tears the WebView down and clears the field that the buttons and
 * callJavascript check.
 */
package com.cmcm.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.webview.LivemeJSInterfaceUtil;

import java.util.HashMap;

/**
 * The in-app web page: loads the "url" extra in a WebView under a title bar with back, close and
 * share buttons. The extras choose what the bar shows.
 */
public class ActivityAct extends BaseActivity {

    public static final String FAQ_URL = "http://www.app.example/faq/index.html";

    /**
     * Extra keys written by the open helpers and read in onCreate. Boolean extras default to false
     * when absent, so each button shows unless a helper hides it.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_HIDE_TITLE_BAR = "hide_title_bar";
    public static final String EXTRA_TITLE = "title_text";
    public static final String EXTRA_HIDE_SHARE = "hide_share";
    public static final String EXTRA_HIDE_CLOSE = "hide_close";
    public static final String EXTRA_BOTTOM_BUTTON = "bottom_button";

    WebView webView;
    private String url;
    private TextView titleView;

    /**
     * Every open helper starts from this intent, so the URL and title-bar extras are always
     * present.
     */
    public static Intent newIntent(Context context, String url, boolean hideTitleBar) {
        Intent intent = new Intent(context, ActivityAct.class);
        putUrlExtras(intent, url);
        intent.putExtra(EXTRA_HIDE_TITLE_BAR, hideTitleBar);
        return intent;
    }

    public static void putUrlExtras(Intent intent, String url) {
        intent.putExtra(EXTRA_URL, url);
    }

    public static void openPage(Context context, String url, boolean hideTitleBar) {
        start(context, newIntent(context, url, hideTitleBar));
    }

    public static void openPageWithTitle(Context context, String url, String title) {
        Intent intent = newIntent(context, url, false);
        intent.putExtra(EXTRA_TITLE, title);
        start(context, intent);
    }

    public static void openUrl(Context context, String url, boolean hideTitleBar) {
        openPage(context, url, hideTitleBar);
    }

    public static void openUrl(Context context, String url, String title) {
        openPageWithTitle(context, url, title);
    }

    public static void openPageHideShare(Context context, String url, boolean hideTitleBar) {
        Intent intent = newIntent(context, url, hideTitleBar);
        intent.putExtra(EXTRA_HIDE_SHARE, true);
        start(context, intent);
    }

    public static void openPageHideClose(Context context, String url, String title) {
        Intent intent = newIntent(context, url, false);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_HIDE_CLOSE, true);
        start(context, intent);
    }

    /** The page with a button under it, labelled buttonText, that loads the page again. */
    public static void openPageWithBottomButton(Context context, String url, String buttonText) {
        Intent intent = newIntent(context, url, false);
        intent.putExtra(EXTRA_BOTTOM_BUTTON, buttonText);
        start(context, intent);
    }

    /**
     * A null context starts nothing. Outside an activity, for example from the application
     * context, Android needs FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    private static void start(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_activity);

        Intent intent = getIntent();
        url = intent.getStringExtra(EXTRA_URL);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String bottomText = intent.getStringExtra(EXTRA_BOTTOM_BUTTON);

        titleView = (TextView) findViewById(R.id.after_title_layout_title_textview);
        // With no title extra the text stays empty, and onPageFinished later fills it with the
        // page's own title.
        if (title != null) {
            titleView.setText(title);
        }
        if (intent.getBooleanExtra(EXTRA_HIDE_TITLE_BAR, false)) {
            findViewById(com.cm.crash.R.id.title).setVisibility(View.GONE);
        }
        // Goes through onBackPressed, so the arrow first steps back through the page history; the
        // close button below finishes the screen at once.
        findViewById(R.id.after_title_layout_return_bar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        View closeBtn = findViewById(R.id.close_btn);
        closeBtn.setVisibility(intent.getBooleanExtra(EXTRA_HIDE_CLOSE, false) ? View.GONE : View.VISIBLE);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        View shareBtn = findViewById(R.id.share_btn);
        shareBtn.setVisibility(intent.getBooleanExtra(EXTRA_HIDE_SHARE, false) ? View.GONE : View.VISIBLE);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                // Shares the page now shown, which may differ from the starting URL after links
                // were followed; before anything loads, it falls back to the url extra.
                send.putExtra(Intent.EXTRA_TEXT, webView != null && webView.getUrl() != null ? webView.getUrl() : url);
                startActivity(Intent.createChooser(send, titleView.getText()));
            }
        });
        TextView bottomBtn = (TextView) findViewById(R.id.bottom_btn);
        // isEmpty treats a null extra and an empty one alike, so both hide the button.
        if (TextUtils.isEmpty(bottomText)) {
            bottomBtn.setVisibility(View.GONE);
        } else {
            bottomBtn.setText(bottomText);
            bottomBtn.setVisibility(View.VISIBLE);
            bottomBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (webView != null) {
                        webView.loadUrl(url);
                    }
                }
            });
        }

        webView = (WebView) findViewById(R.id.webView);
        HashMap<String, Object> obj = new HashMap<>();
        // Registered as "android" before the first load, so the page's script can reach closePage
        // and sendData.
        obj.put("android", new ActJavascriptInterface(this, url));
        LivemeJSInterfaceUtil.setupWebView(webView, obj);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
                // Only an empty title is replaced, so a title passed in the intent wins over the
                // page's own.
                if (TextUtils.isEmpty(titleView.getText()) && view.getTitle() != null) {
                    titleView.setText(view.getTitle());
                }
            }
        });
        // Without a URL the WebView stays blank.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    /** Calls the page's callback function with the share target and the watermark flag. */
    public void callJavascript(String callback, String shareType, int watermark) {
        if (webView != null && !TextUtils.isEmpty(callback)) {
            // Builds a call such as javascript:onShare('fb',1) for callback onShare, shareType fb
            // and watermark 1: the share type is quoted as a string and the flag is passed as a
            // number.
            webView.loadUrl("javascript:" + callback + "('" + shareType + "'," + watermark + ")");
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared after destroy, so the bottom button and callJavascript then do nothing and
        // sharing falls back to the url extra.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * The "android" object the page's script calls: closePage ends the page, sendData hands data
     * to the OnJSCallBack.
     */
    public static class ActJavascriptInterface {

        private final Activity activity;
        private OnJSCallBack callBack;

        public ActJavascriptInterface(Activity activity, String url) {
            this.activity = activity;
        }

        public void setOnJSCallBack(OnJSCallBack callBack) {
            this.callBack = callBack;
        }

        /**
         * WebView calls bridge methods on its own background thread, so finishing the activity is
         * posted to the UI thread.
         */
        @JavascriptInterface
        public void closePage(String arg) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }

        @JavascriptInterface
        public void sendData(String data) {
            // Runs on that same background thread; nothing happens until setOnJSCallBack has been
            // called.
            if (callBack != null) {
                callBack.onDataReceived(data);
            }
        }

        public interface OnJSCallBack {
            void onDataReceived(String data);
        }
    }
}

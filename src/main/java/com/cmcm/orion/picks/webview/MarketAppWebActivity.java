/*
 * Shows a web page inside the app and hands app-store, chat-app and intent: links to other apps.
 * launch() puts the URL and title into an Intent. onCreate then checks that the extras can be
 * read, makes sure a cache database exists, binds the views, configures the WebView with two
 * clients and loads the page. The chrome client draws a smoothed progress bar and swaps in
 * full-screen custom views. The view client runs the spinner, records load errors and routes
 * redirects. The clients share state with the activity: progressState (reset on each redirect and
 * on each new intent), hasLoadError (read by onBackPressed) and the customView/scanView pair.
 */
package com.cmcm.orion.picks.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.orion.adsdk.R;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;

public class MarketAppWebActivity extends Activity {
    /**
     * Holds the last raw progress, the highest value shown and a finished flag. There is one
     * instance per launched URL; onNewIntent replaces it.
     */
    static final class ProgressState {
        final int  maxProgress = 100;   // 最大进度
        boolean    finished;   // 标志为是否加载已完成
        int        progress;   // 当前加载进度
        /**
         * Holds a scaled value, not a raw one. Raw 33 is shown as 39 (33 × 1.2 = 39.6, truncated),
         * and raw 35 is shown unscaled as 35. Without this field the bar would fall from 39 to 35;
         * with it the bar stays at 39 until the scaled value passes it.
         */
        int        peakProgress;   // 记录加载进度，避免加载过程卡住了，进度走回头路
    }
    FrameLayout rootParent;
    /**
     * The normal page content, a child of rootParent. It is removed while a full-screen custom
     * view is shown and added back when that view is hidden.
     */
    View                   scanView;

    /**
     * Non-null only while a full-screen custom view is attached to rootParent. It also blocks a
     * second view from being shown at the same time.
     */
    View                   customView;



    /** 链接 */
    private String url = "";
    /** post数据 */
    private String postData = "";
    /** 标题 */
    private String title = null;
    /** 加载失败标志 */
    boolean loadFailed = false;

    WebViewEx                 webView = null;
    TextView                  titleView = null;
    private TextView          urlView;

    /** 内置链接打开页面进度条 */
    ProgressBar progressBar = null;
    RotateAnimation   loadingAnimation;
    ImageView         loadingIcon;
    Context           activityContext;
    ProgressState progressState = new ProgressState();
    /**
     * Set in onReceivedError and cleared at every onPageStarted. While it is set, Back closes the
     * activity instead of going back in the WebView history.
     */
    boolean hasLoadError = false;
    /** 自定义view的回调，用于全屏播放 */
    WebChromeClient.CustomViewCallback customViewCallback = null;
    
    /** 读取启动Intent失败时置为false */
    private boolean securityPassed = true;

    /**
     * When true, network images are blocked at setup and unblocked in onPageFinished, so text
     * appears first.
     */
    boolean blockNetworkImages = false;

    /**
     * Extra key shared by launch and readIntentExtras. The URL uses the literal key "app_web_url".
     */
    public static String titleKey = "app_web_title";

    /**
     * 启动打开网页
     * 
     * @param context
     *            context
     * @param url
     *            链接
     * @param title
     *            标题
     */
    public static void launch(Context context, String url, String title) {
        final Intent intent = new Intent(context, MarketAppWebActivity.class);
        intent.putExtra("app_web_url", url);
        intent.putExtra(titleKey, title);
        // Needed so launch can be called with a Context that is not an Activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Goes back in WebView history only when there is history and the latest load did not
        // report an error. In every other case the default handling closes the activity.
        if (webView != null) {
            if (webView.canGoBack()) { 
                if (!hasLoadError) {
                    webView.goBack();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /** 缓存数据库不存在且无法创建时返回true */
    private static boolean createCacheDatabase(Context context){
        // This hand-built path is used only for the existence check; creation goes through
        // openOrCreateDatabase. The method returns true only when openOrCreateDatabase throws or
        // returns null. If the file already exists, or the database opens, it returns false.
        String db_file = "/data/data/" + context.getPackageName() + "/databases/webviewCache.db";
        File file = new File(db_file);
        if (!file.exists()) {
            SQLiteDatabase db = null;
            try {
                db = context.openOrCreateDatabase("webviewCache.db", Context.MODE_PRIVATE, null);
                if (db!=null) {
                    db.close();
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                if(db!=null){
                    db.close();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_web);
        // Reading any extra unparcels the whole extras bundle. If that throws, the activity closes
        // before touching any view. securityPassed then becomes false, which makes onNewIntent
        // ignore later intents.
        try {
            getIntent().getStringExtra("SecurityCheck");
        } catch (Exception e) {
            securityPassed = false;
            finish();
            return;
        }
        if(createCacheDatabase(this)){
            // finish() only schedules the close, so the setup and page load below still run.
            finish();
        }
        activityContext = this;
        // Must run before updateTitleViews and loadPage, which both read url and title.
        readIntentExtras();

        rootParent = (FrameLayout) findViewById(R.id.root_parent);
        scanView = findViewById(R.id.root_scan);
        progressBar = (ProgressBar) findViewById(R.id.progressbar_Horizontal);
        titleView = (TextView) findViewById(R.id.webview_title);
        urlView = ((TextView) findViewById(R.id.webview_url));
        webView = ((WebViewEx) findViewById(R.id.webview));
        loadingIcon = (ImageView) findViewById(R.id.loading_cicle);


        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // 设置文件的编码
        webSettings.setDefaultTextEncodingName("UTF-8");
        // Together with overview mode, this lays the page out at its declared width and zooms it
        // out to fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);

        if (blockNetworkImages) {
            webSettings.setBlockNetworkImage(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if(customView != null){
                    callback.onCustomViewHidden();
                }else {
                    rootParent.removeView(scanView);
                    rootParent.addView(view);
                    customView = view;
                    customViewCallback = callback;
                }
            }

            @Override
            public void onHideCustomView() {
                // Reverses onShowCustomView, then tells the WebView through the stored callback
                // that the full-screen view has gone.
                if(customView == null) {
                    return;
                }
                rootParent.removeView(customView);
                customView = null;
                rootParent.addView(scanView);
                customViewCallback.onCustomViewHidden();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Only a raw value above the last one is handled. The counter goes back to 0 only
                // in shouldOverrideUrlLoading and on a new launch, so a new page reached without
                // either is ignored until it passes the old value.
                if (progressState.progress < newProgress) {
                    progressState.progress = newProgress;

                    // A raw value below zero leaves progress at -1, so nothing on screen changes
                    // for it.
                    int progress = -1;
                    if (newProgress >= 0) {
                        // 前期加快显示进度
                        if (newProgress < progressState.maxProgress) {
                            // Early values are sped up and late ones slightly raised. Raw 20 shows
                            // 24, raw 40 shows 40 (unchanged), raw 80 shows 88, and raw 91 shows
                            // 100 (100.1 truncated).
                            if (newProgress <= 33) {
                                newProgress = (int)(newProgress * 1.2f);
                                if(newProgress > 40) {
                                    newProgress = 40;
                                }
                            } else if (newProgress > 50) {
                                newProgress = (int)(newProgress * 1.1f);
                            }
                        }
                        // Raw 95 scales to 104, which is clamped here to 100.
                        if (newProgress > progressState.maxProgress) {
                            newProgress = progressState.maxProgress;
                        }
                        if (progressState.peakProgress > newProgress) {
                            newProgress = progressState.peakProgress;
                        } else {
                            progressState.peakProgress = newProgress;
                        }
                        progress = newProgress;
                    }
                    if (progress >= 0) {
                        // Once the shown value passes 50, the page is made visible and the spinner
                        // is hidden, even if loading is not done.
                        if (progress > 50) {
                            // 加载进度大于50，就显示页面
                            webView.setVisibility(View.VISIBLE);
                            hideLoadingIcon();
                        }
                        progressBar.setProgress(progress);
                        // Reaching 100 hides the bar and pins both counters at 100. The check on
                        // raw progress then ignores every later callback, until a redirect or a
                        // new intent resets the state.
                        if (progress >= progressState.maxProgress) {
                            progressState.finished = true;
                            progressState.progress = progressState.maxProgress;
                            progressState.peakProgress = progressState.maxProgress;
                            progressBar.setVisibility(View.GONE);
                        } else if (!progressState.finished) {
                            // After finished is set, only a reset brings the bar back.
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        });
        // webview Client
        webView.setWebViewClient(new WebViewClient() {


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new 800 ms endless rotation is built for each page start. hideLoadingIcon
                // treats a null animation as "nothing started yet".
                loadingAnimation = new RotateAnimation(0, 359, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                loadingAnimation.setDuration(800);
                loadingAnimation.setRepeatMode(Animation.RESTART);
                loadingAnimation.setRepeatCount(Animation.INFINITE);
                loadingAnimation.setInterpolator(new LinearInterpolator());
                loadingIcon.startAnimation(loadingAnimation);
                loadingIcon.setVisibility(View.VISIBLE);
                hasLoadError = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // 页面加载失败
                loadFailed = true;
                isFinishing();
                // loadFailed is cleared again by the next loadPage call. hasLoadError is cleared
                // by the next onPageStarted.
                hasLoadError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (blockNetworkImages) {
                    // Lifts the image block applied in onCreate once the page has loaded.
                    webView.getSettings().setBlockNetworkImage(false);
                }
                hideLoadingIcon();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (handler != null) {
                    // Certificate errors are never accepted. clearSslPreferences in onCreate also
                    // discards any choice the WebView remembered earlier.
                    handler.cancel(); // 证书错误时取消加载
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 如果页面被重定向，需要重置进度值
                progressState.finished = false;
                // Redirects start a new page, so the counters drop to 0. Without this, the check
                // on raw progress would hide the new page's progress until it passed the old
                // value.
                progressState.progress = 0;
                progressState.peakProgress = 0;

                try {
                    if (!(TextUtils.isEmpty(url)) && url.startsWith("intent:")) {
                        // Adding BROWSABLE and clearing the component and selector means the
                        // parsed intent can only reach activities that accept browsable links, not
                        // one named inside the URL.
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        if (getPackageManager().resolveActivity(intent, 0) != null) {
                            startActivity(intent);
                            // 跳转应用市场时退出内置浏览器
                            finish();
                        } else {
                            // Used only when no activity resolves. Only a market: fallback is
                            // opened.
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            if (fallbackUrl != null && fallbackUrl.startsWith("market:")) {
                                com.cmcm.orion.utils.IntentUtils.openMarketUrl(fallbackUrl, MarketAppWebActivity.this, null);
                                // 跳转应用市场时退出内置浏览器
                                finish();
                            }
                        }
                        // Reached whether or not anything was launched, so the WebView never tries
                        // to load an intent: URL that parsed.
                        return true;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // isExternalScheme never matches "intent:", so such URLs that fail to parse above
                // fall through to the default handling.
                if (!TextUtils.isEmpty(url) 
                        && isExternalScheme(url)) {
                    return handleUrl(url);
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        // 移除系统注入的searchBoxJavaBridge_接口
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // On API 11 to 16 the platform adds this JavaScript interface to every WebView.
            // Removing it stops pages from calling it.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        
        View view = findViewById(R.id.browser_close);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        updateTitleViews();
        // WebView timers are shared across the whole process and may have been paused elsewhere.
        // Resuming them here lets scripts on this page run.
        webView.resumeTimers();
        webView.clearSslPreferences();
        loadPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Calls WebView.onResume through reflection, so it works whether or not the method is
            // public on the running platform version. Any failure is ignored and the page just
            // keeps running.
            Class<?> clss = Class.forName("android.webkit.WebView"); //NOSONAR
            Method onResume = clss.getMethod("onResume");
            onResume.invoke(webView);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            Class<?> clss = Class.forName("android.webkit.WebView"); //NOSONAR
            // Pauses the WebView's work while the activity is in the background, through the same
            // reflective call. Failures are ignored.
            Method onPause = clss.getMethod("onPause");
            onPause.invoke(webView);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is detached from its parent before destroy(). The field is then nulled,
            // so onBackPressed's null check falls back to the default behaviour.
            ViewGroup parentView = (ViewGroup) webView.getParent();
            if (parentView != null) {
                parentView.removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /** 读取intent参数 */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // url becomes null if the extra is missing. loadPage and updateTitleViews both skip null
        // or empty values.
        final String newUrl = intent.getStringExtra("app_web_url");
        title = intent.getStringExtra(titleKey);
        url = newUrl;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents are ignored if the first one could not be read or if this one throws while its
        // extras are read.
        if (!securityPassed) {
            return;
        }
        try {
            intent.getStringExtra("SecurityCheck");
        } catch (Exception e) {
            return;
        }
        setIntent(intent);
        readIntentExtras();
        // A fresh ProgressState keeps the counters pinned by the previous page from hiding the new
        // page's progress.
        progressState = new ProgressState();
        loadPage();
        updateTitleViews();
    }

    private void loadPage() {
        // With a null or empty URL nothing is loaded, and the previous page stays on screen.
        if (!TextUtils.isEmpty(url)) {
            loadFailed = false;
            // Sends a POST with postData as the body only when postData is non-empty. Otherwise
            // the URL is loaded with a plain GET.
            if (!TextUtils.isEmpty(postData)) {
                webView.postUrl(url, postData.getBytes());
            } else {
                webView.loadUrl(url);
            }
        }
    }

    private void updateTitleViews() {
        // A null title or URL leaves the view's current text in place.
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        if (urlView != null && url != null) {
            urlView.setText(url);
        }
    }

    /**
     * 判斷是否是外部應用的scheme
     */
    static boolean isExternalScheme(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (url.contains("weixin://")) {
            return true;
        }
        if (url.startsWith("market://")) {
            return true;
        }
        return false;
    }

    // 交给外部应用打开链接，返回true表示WebView不再加载该链接
    public final boolean handleUrl(String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException ex) {
            return false;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        if (intent.getDataString().startsWith("mms://")) {
            return false;
        }
        if (!(intent.getDataString().startsWith("rtsp://"))) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (url.startsWith("file://")) {
                    return false;
                }
                if (url.startsWith("ftp://")) {
                    return false;
                }
            }
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (url.startsWith("http://")) {
                    return false;
                }
                if (url.startsWith("https://")) {
                    return false;
                }
            }
            if (url.startsWith("market://")) {
                // 专门处理market scheme链接
                if (isPackageInstalled(getApplicationContext(), "com.android.vending")) {
                    Context applicationContext = getApplicationContext();
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    marketIntent.setClassName("com.android.vending", "com.google.android.finsky.activities.MainActivity");
                    marketIntent.setData(Uri.parse(url));
                    com.cmcm.orion.utils.IntentUtils.startActivity(applicationContext, marketIntent);
                }
            } else {
                try {
                    // With a request code of -1 no result is expected. This returns false when the
                    // only match is this activity itself, and the WebView then loads the URL.
                    if (!startActivityIfNeeded(intent, -1)) {
                        return false;
                    }
                } catch (ActivityNotFoundException e) {
                    return false;
                } catch (SecurityException e) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws when the package is absent. The catch turns that into false.
            if (context != null && context.getPackageManager().getPackageInfo(packageName, 0) != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
    final void hideLoadingIcon() {
        // Runs from the progress callback (above 50) and from onPageFinished, whichever comes
        // first. The icon is hidden once, and later calls do nothing until the next page start
        // shows it again.
        if(loadingAnimation != null && loadingIcon.getVisibility() == View.VISIBLE) {
            loadingIcon.clearAnimation();
            loadingIcon.setVisibility(View.GONE);
        }
    }


}

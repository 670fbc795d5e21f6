/*
 * Shows one of five fixed web documents in a WebView, with a matching title, chosen by an integer
 * type passed through start. The five URLs are static constants built once when the class loads.
 * Each joins the web host, a path and the area and language query string. onCreate sets up the
 * WebView, hides the ignore and done buttons, and loads the page for the type. onResume and
 * onPause pass the lifecycle on to the WebView.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;

import java.lang.reflect.Method;

/**
 * 关于页面
 */
public class AboutWebViewActivity extends BaseActivity{

    /**
     * Set in onCreate and used by onResume and onPause, so those two rely on onCreate having run
     * first.
     */
    private WebView webView;

    // 使用条款
    public static final String eulaUrl = ServerAddressUtils.WEB_HOST +
            "/protocol/eula.html?"+ Commons.getAreaLanguageParams();
    // 隐私协议
    public static final String privacyUrl = ServerAddressUtils.WEB_HOST +
            "/protocol/cheez/privacy.html?"+ Commons.getAreaLanguageParams();
    // 服务协议
    public static final String termsUrl = ServerAddressUtils.WEB_HOST +
            "/protocol/cheez/terms.html?"+Commons.getAreaLanguageParams();
    // 社区规定
    public static final String communityPolicyUrl = ServerAddressUtils.WEB_HOST +
            "/protocol/cheez/community_policy.html?"+Commons.getAreaLanguageParams();

    // 活动规则
    public static final String contestRulesUrl = ServerAddressUtils.WEB_HOST +
            "/protocol/general_contest_rules.html?"+Commons.getAreaLanguageParams();

    private TextView titleView;

    /**
     * Type codes as handled in onCreate: 1 terms, 2 EULA, 3 privacy, 4 community policy, 5 contest
     * rules. FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity context, such as the application
     * context.
     */
    public static void start(Context ctx, int type){
        Intent intent = new Intent(ctx, AboutWebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("WEB_TYPE", type);
        ctx.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_about_webview);

        webView = (WebView) findViewById(R.id.webView1);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());

        // 对WebView进行设置,使其支持JavaScript脚本
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // 1024 * 1024 * 4 = 4,194,304 bytes, stored under the app's cache directory.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 4);
        String appCacheDir = getApplicationContext().getCacheDir()
                .getAbsolutePath();
        webSettings.setAppCachePath(appCacheDir);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        findViewById(com.cm.crash.R.id.title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.title_tv);

        TextView ignoreTv = (TextView) findViewById(R.id.ignore);
        TextView doneTv = (TextView) findViewById(R.id.done);
        titleView.setVisibility(View.VISIBLE);
        ignoreTv.setVisibility(View.GONE);
        doneTv.setVisibility(View.GONE);

        // A missing extra reads as -1. That value, or any value outside 1 to 5, matches no case,
        // so no page loads and the title keeps whatever the layout gives it.
        switch (getIntent().getIntExtra("WEB_TYPE", -1)){
            case 1: {
                webView.loadUrl(termsUrl);
                titleView.setText(R.string.cash_notice_str);
                break;
            }
            case 2: {
                webView.loadUrl(eulaUrl);
                titleView.setText(R.string.text_eula);
                break;
            }
            case 3: {
                webView.loadUrl(privacyUrl);
                titleView.setText(R.string.text_privacy);
                break;
            }

            case 4: {
                webView.loadUrl(communityPolicyUrl);
                titleView.setText(R.string.community_policy);
                break;
            }

            case 5: {
                webView.loadUrl(contestRulesUrl);
                titleView.setText(R.string.general_contest_rule);
                break;
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // WebView.onResume is called through reflection and every Throwable is ignored, so a
        // failed lookup or call never stops the activity from resuming.
        try {
            Method method = webView.getClass().getMethod("onResume");
            method.invoke(webView);
        }catch (Throwable t){
        }
    }


    @Override
    public void onPause() {
        super.onPause();


        // Mirrors onResume: the WebView is paused through reflection, and any Throwable is
        // ignored.
        try {
            Method method = webView.getClass().getMethod("onPause");
            method.invoke(webView);
        }catch (Throwable t){
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished the activity, so this slide pair replaces
        // the default exit transition.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }
}

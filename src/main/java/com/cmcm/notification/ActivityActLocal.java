/*
 * Shows a page loaded from a local web folder, with the folder name and title passed in as intent
 * extras by start. onCreate reads those extras and wires the title bar. If a folder was given, it
 * then registers a feedback JavaScript interface on the WebView and loads index.html from that
 * folder. The back bar steps back through web history before leaving the screen, and onDestroy
 * tears down the WebView that the webView field holds.
 */
package com.cmcm.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.webview.LivemeJSInterfaceFeedback;
import com.cmcm.webview.LivemeJSInterfaceUtil;

import java.util.HashMap;

/**
 * 本地h5，加载指定目录下的index.html
 *
 */
public class ActivityActLocal extends BaseActivity{

    private boolean hideTitle = false;
    private String webFolderName;
    private TextView titleView;
    private String titleText = "";

    /**
     * A null context is ignored and nothing starts; the extra keys set here must match the ones
     * onCreate reads.
     */
    public static void start(Context context, String webFolderName, String title) {
        if (context != null) {
            Intent intent = new Intent(context, ActivityActLocal.class);
            intent.putExtra("web_folder_name", webFolderName);
            intent.putExtra("title_text", title);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_activity);

        Intent intent = getIntent();
        if (intent != null) {
            webFolderName = intent.getStringExtra("web_folder_name");
            titleText = intent.getStringExtra("title_text");
        }
        View title_view = findViewById(com.cm.crash.R.id.title);
        titleView = (TextView) findViewById(R.id.after_title_layout_title_textview);
        if (hideTitle) {
            title_view.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);
            findViewById(R.id.after_title_layout_return_bar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Hides any soft keyboard first; a failure here is only logged, so the
                        // back action still runs.
                        InputMethodManager inputMgr = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMgr.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After 200 ms, goes back one page if the WebView has history; otherwise the
                    // normal back handling runs, which also covers the case where no folder was
                    // given and webView stayed null.
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (webView != null && webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                onBackPressed();
                            }
                        }
                    }, 200);
                }
            });
            findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The close button keeps its finish listener but is hidden, so only the back bar is
            // offered.
            findViewById(R.id.close_btn).setVisibility(View.GONE);
        }

        // Without a folder name no page loads and webView stays null, which both the back bar and
        // onDestroy check for.
        if (TextUtils.isEmpty(webFolderName))
            return;

        webView = (WebView) findViewById(R.id.webView);

        HashMap<String, Object> obj = new HashMap<>();
        obj.put(LivemeJSInterfaceFeedback.getInterfaceName(), new LivemeJSInterfaceFeedback(webView, this));
        LivemeJSInterfaceUtil.setupWebView(webView, obj);
        LivemeJSInterfaceUtil.loadLocalWeb(webView, webFolderName, "index.html");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears children, tag and history before destroy, then drops the reference so later null
        // checks treat the WebView as gone.
        if (webView != null) {
            webView.removeAllViews();
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    WebView webView;

}

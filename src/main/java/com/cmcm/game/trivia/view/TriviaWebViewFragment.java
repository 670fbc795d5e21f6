/*
 * Shows one web page inside a fragment, with an optional title bar holding back and close buttons,
 * an optional feedback button and a share panel laid over the page. newInstance sets the settings
 * both as fields and as arguments, and onViewCreated reads them back from the arguments before
 * initWebView builds the WebView and the URL is loaded. Page scripts talk to the fragment through
 * the bridge object, which can close the fragment or set the title. Closing from the close button,
 * from back at the first history entry, from script or from a market link all goes through
 * closeFragment, which only clears isOpen and notifies the callback; onDestroy then tears the
 * WebView down.
 */
package com.cmcm.game.trivia.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.notification.ActivityAct;
import com.cmcm.notification.ActivityActLocal;
import com.cmcm.notification.JSShareFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.torrovex.money.util.Base64;
import com.torrovex.money.util.Base64DecoderException;

public class TriviaWebViewFragment extends BaseFra {
    protected WebView webView;
    JSShareFragment shareFragment;
    private String url;
    private boolean isOpen;
    private View touchMask;
    private FrameLayout webViewContainer;
    private ActivityAct.ActJavascriptInterface jsInterface;
    private String tag = "WebViewFragment";
    /**
     * Kept across onCreateView calls, so a second call returns the same inflated layout instead of
     * inflating it again.
     */
    private View rootView = null;
    private boolean hideTitleBar = false;
    private String titleText = "";
    private TextView titleView;
    /**
     * While true, the next touch on the mask closes the share panel and clears this flag instead
     * of passing the touch on.
     */
    boolean shareShown = false;
    private boolean hideCloseBar = false;
    /**
     * 0 shows no bottom button and 1 shows the feedback button; any other value also shows none.
     */
    private int bottomBtnType = 0;

    /**
     * May be null, in which case closeFragment only clears isOpen.
     */
    private WebViewFragmentEventCallback eventCallback = null;

    /**
     * The bundle uses the same keys that onViewCreated reads, so a fragment rebuilt by the system
     * from its arguments gets the same URL and title; the callback is not in the bundle, so such a
     * rebuilt fragment has none.
     */
    public static TriviaWebViewFragment newInstance(String url, String title, WebViewFragmentEventCallback callback) {
        TriviaWebViewFragment webViewFragment = new TriviaWebViewFragment();
        webViewFragment.url = url;
        webViewFragment.hideTitleBar = false;
        webViewFragment.titleText = title;
        webViewFragment.hideCloseBar = false;
        webViewFragment.bottomBtnType = 0;
        webViewFragment.eventCallback = callback;

        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putBoolean("hide_title_bar", false);
        bundle.putString("title_text", title);
        bundle.putBoolean("hide_close_bar", false);
        bundle.putInt("bottom_btn_type", 0);
        webViewFragment.setArguments(bundle);

        return webViewFragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = View.inflate(getActivity(), R.layout.layout_trivia_web_view, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Arguments override the fields; with no arguments the values set by newInstance, or the
        // defaults, stay.
        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("url");
            hideTitleBar = args.getBoolean("hide_title_bar", false);
            titleText = args.getString("title_text");
            hideCloseBar = args.getBoolean("hide_close_bar", false);
            bottomBtnType = args.getInt("bottom_btn_type", 0);
        }


        View titleBar = rootView.findViewById(com.cm.crash.R.id.title);
        titleView = (TextView) rootView.findViewById(R.id.webview_title_text);
        if (hideTitleBar) {
            titleBar.setVisibility(View.GONE);
        } else {
            titleView.setText(titleText);

            rootView.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The keyboard is hidden first; any failure here, such as a detached
                        // activity, is only logged, so the back step below still runs.
                        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The 200 ms delay lets the keyboard close first; the null check covers a
                    // WebView destroyed during the wait.
                    MainThreadHandler.postDelayed(new Runnable() {
                        public final void run() {
                            if (webView != null && webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                closeFragment();
                            }
                        }
                    }, 200);
                }
            });


            rootView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeFragment();
                }
            });

            // Read only when the title bar is shown; with the title bar hidden, hide_close_bar has
            // no effect.
            if (hideCloseBar) {
                rootView.findViewById(R.id.close_btn).setVisibility(View.GONE);
            }
        }

        // With no URL, the WebView, touch mask and share panel are never created, so webView stays
        // null, which the checks in handleBackPressed and onDestroy allow for.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        webViewContainer = (FrameLayout) rootView.findViewById(R.id.webViewContainer);
        initWebView();
        touchMask = rootView.findViewById(R.id.touch_mask);
        if (bottomBtnType != 0) {
            if (1 == bottomBtnType) {


                Button btn = (Button)rootView.findViewById(R.id.bottomBtn);
                if (btn != null) {
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Opens the local page keyed "feedbacklist", titled with the feedback
                            // setting string.
                            ActivityActLocal.start(getActivity(), "feedbacklist", getString(R.string.setting_feedback_title));
                        }
                    });

                }
            }
        }

        // The background colour is applied here and again after each same-host navigation in
        // shouldOverrideUrlLoading.
        webView.loadUrl(url);
        applyBackgroundColor();
        // The touch is consumed only when it closes the share panel; returning false lets every
        // other touch reach the views beneath.
        touchMask.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (shareShown) {
                    shareFragment.animateShareLayout(false);
                    shareShown = false;
                    return true;
                }
                return false;
            }
        });

        // Added as a child fragment in the layout_share container, so it follows this fragment's
        // lifecycle.
        shareFragment = new JSShareFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.layout_share, shareFragment).commit();
    }

    protected final void applyBackgroundColor() {
        webView.setBackgroundColor(Color.parseColor("#24165F"));
    }

    @JavascriptInterface
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initWebView() {
        // Any earlier WebView is removed from the container and destroyed before the new one takes
        // its place.
        if (webView != null) {
            webViewContainer.removeView(webView);
            webView.destroy();
        }
        webView = new WebView(getContext());
        ViewGroup.LayoutParams webLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webLayoutParams);
        webViewContainer.addView(webView);
        webView.requestFocus();
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);           //支持缩放
        webSettings.setBuiltInZoomControls(false);  //不显示webview缩放按钮
        webSettings.setJavaScriptEnabled(true);     //支持js
        webSettings.setTextSize(WebSettings.TextSize.NORMAL);
        webSettings.setDomStorageEnabled(true);
        // 4 * 1024 * 1024 = 4,194,304 bytes of application cache, kept in the app's cache
        // directory set just below.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 4);
        String appCachePath = getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);

        // The mixed-content setting exists only from Lollipop on; there, HTTP resources on HTTPS
        // pages are blocked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//noinspection all
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The bridge is subclassed so that closePage from page script closes this fragment; bridge
        // methods run on a WebView background thread, hence the post to the main thread.
        jsInterface = new ActivityAct.ActJavascriptInterface(getActivity(), "") {

            @Override
            @JavascriptInterface
            public void closePage(String arg) {
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closeFragment();
                    }
                });
            }

        };

        // Data from the page is Base64-decoded, read with the platform default charset and shown
        // as the title; empty data is ignored, and data that fails to decode is only logged,
        // leaving the title unchanged.
        jsInterface.setOnJSCallBack(new ActivityAct.ActJavascriptInterface.OnJSCallBack() {
            @Override
            public void onDataReceived(final String data) {
                if (TextUtils.isEmpty(data)) {
                    return;
                }

                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String realData = new String(Base64.decode(data));
                            titleView.setText(realData);
                        } catch (Base64DecoderException e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        });
        // Exposed to page script as the global object named android.
        webView.addJavascriptInterface(jsInterface, "android");
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                super.onPageStarted(webView, url, bitmap);
            }

            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }


            // Always returns true, so the WebView never follows a link by itself. Same-host
            // http(s) links are loaded here by hand, market links are handed to an ACTION_VIEW
            // activity and the fragment is closed, and every other link, including http links to
            // other hosts, goes to an ACTION_VIEW activity. If no activity can start, the
            // exception is swallowed. Empty URLs do nothing.
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (!TextUtils.isEmpty(url)) {
                    if (url.startsWith("http") && isSameHost(url)) {
                        webView.loadUrl(url);
                        applyBackgroundColor();
                    } else if (url.startsWith("market")) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            webView.getContext().startActivity(intent);
                            closeFragment();
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(url);
                            intent.setData(uri);
                            webView.getContext().startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }

                return true;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsAlert(webView, url, message, jsResult);
            }
        });

    }

    /**
     * Hosts are compared case-insensitively with the fragment's starting url, not the current
     * page, so navigation never moves the allowed host; a link with no host, such as an opaque
     * URI, never matches.
     */
    private boolean isSameHost(String link) {
        String host = Uri.parse(link).getHost();
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    public static interface WebViewFragmentEventCallback {
        public void onFragmentClosed();
    }

    /**
     * The WebView is taken out of its parent before it is destroyed; setting webView to null makes
     * later back presses report that nothing was handled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.removeAllViews();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Nothing is removed or popped here; without a callback, only isOpen changes.
     */
    public final void closeFragment() {
        isOpen = false;
        if (this.eventCallback != null) {
            eventCallback.onFragmentClosed();
        }
    }

    /**
     * Returns false when the press stepped back in page history, and true when there is no history
     * or no WebView, meaning the press was not consumed here.
     */
    public final boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            return true;
        }
        return false;
    }

}

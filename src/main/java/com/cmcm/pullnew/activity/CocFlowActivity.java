/*
 * Hosts a full-screen WebView that shows the page named by the "url" intent extra, under a title
 * bar whose text follows the page title. onCreate builds the view, configures settings and
 * clients, and loads the URL only if its scheme is http or https. Back handling, from the top-bar
 * button or the hardware key, walks the WebView history before closing the activity. onDestroy
 * detaches the WebView, tears it down and clears the field.
 */
package com.cmcm.pullnew.activity;

import android.app.Activity;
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
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;

public class CocFlowActivity extends BaseActivity {

	/**
	 * Created in onCreate and set to null in onDestroy; the back handlers check it for null
	 * because the delayed runnable can fire after onDestroy.
	 */
	WebView webView;

	TextView titleView;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_web_view);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.base_web_view_container);
		//webview代码,如果不使用xml布局的话
		webView = new WebView(getApplicationContext());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); //重点不能少,新建WebView布局要可见,要可以交互
		layout.addView(webView);



		titleView = (TextView) findViewById(R.id.coin_center_title);

		webView.setBackgroundColor(Color.parseColor("#2f2f36"));
		Intent it = getIntent();
		if(it != null) {
			// Stays null when the extra is missing; isWebUrl then rejects it and nothing is
			// loaded.
			url = it.getStringExtra("url");
		}


		webView.requestFocus();
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setTextSize(WebSettings.TextSize.NORMAL);
		webSettings.setDomStorageEnabled(true);
		// 1024*1024*4 = 4,194,304 bytes, a 4 MiB application cache kept under the app cache
		// directory set below.
		webSettings.setAppCacheMaxSize(1024*1024*4);
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(appCachePath);
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21 on, an https page may not load http subresources.
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		//自己的WebViewClient,不然就会跳到系统的浏览器中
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
				// Every navigation is consumed by returning true. URLs starting with "http", which
				// also covers "https", load in this same view. Any other scheme, or an empty URL,
				// is dropped.
				if(!TextUtils.isEmpty(url) && url.startsWith("http")) {
					view.loadUrl(url);
				}

				return true;
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {//覆盖WebChromeClient的onReceivedTitle方法
				super.onReceivedTitle(view, title);
				// Keeps the top bar in step with each page's document title.
				titleView.setText(title);
			}

		});
		if (isWebUrl(url)) {
			webView.loadUrl(url);
		}
		findViewById(R.id.topbar_back)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//点击返回上一层
						final Activity activity = CocFlowActivity.this;
						try {
							// Hides the soft keyboard first; a failure here is only logged, so the
							// back action still runs.
							InputMethodManager imm = (InputMethodManager) activity
									.getApplicationContext()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// After 200 ms, steps back in page history if there is any, otherwise
						// finishes the activity unless it is already finishing.
						MainThreadHandler.postDelayed(new Runnable() {
								public void run() {
									if(webView != null && webView.canGoBack()){
										webView.goBack();
									}
									else if(!activity.isFinishing()){
										activity.finish();
									}
								}
							}, 200);
					}
				});
	}

	private static boolean isWebUrl(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key pops WebView history first; only when no history is left does the default
		// handling close the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(webView != null){

			// The WebView is removed from its container before it is stopped and destroyed.
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);

			webView.stopLoading();
			webView.loadUrl(null);
			webView.clearHistory();
			webView.removeAllViews();
			webView.onPause();
			webView.clearCache(true);

			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(false);

			webView.setTag(null);
			webView.destroy();
			webView = null;
		}
	}
}

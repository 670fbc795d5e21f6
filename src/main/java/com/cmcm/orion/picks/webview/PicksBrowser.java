/*
 * Shows a web address in an in-app browser activity. open() starts it with the address in the
 * "URL" extra, and onCreate loads that address into the layout's web view and wires the back,
 * forward, refresh and close image buttons to onClick. After each page finishes, the client
 * listener matches the arrows' enabled state to the view's history. The lifecycle methods start
 * and stop cookie syncing along with web view resume and pause, blank the page when finishing, and
 * destroy the web view in onDestroy.
 */
package com.cmcm.orion.picks.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cmcm.orion.adsdk.R;

@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("deprecation")
public class PicksBrowser extends Activity implements View.OnClickListener{

	ImageView backButton;
	ImageView forwardButton;
	private ImageView refreshButton;
	private ImageView closeButton;
	BaseWebView webView;
	private LinearLayout panel;
	
	/**
	 * NEW_TASK is added so a context that is not an activity, such as an application context, can
	 * still start this browser.
	 */
	public static void open(Context context, String url) {
		
		Intent intent = new Intent(context, PicksBrowser.class);
		intent.putExtra("URL", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The result is set to OK before anything else, so a caller that used
		// startActivityForResult receives OK however the browser is closed.
		this.setResult(Activity.RESULT_OK); 
		
		// Window features must be requested before setContentView, so the progress feature is
		// requested and turned on ahead of the layout.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);
		
		setContentView(R.layout.cm_picks_browser);
		
		panel = (LinearLayout) findViewById(R.id.panel_ll);
		backButton = (ImageView) findViewById(R.id.browser_back);
		forwardButton = (ImageView) findViewById(R.id.browser_forward);
		closeButton=(ImageView) findViewById(R.id.browser_close);
		refreshButton=(ImageView) findViewById(R.id.browser_refresh);
		
		panel.setBackgroundDrawable(getResources().getDrawable(R.drawable.browser_background));
		backButton.setImageDrawable(getResources().getDrawable(R.drawable.browser_left_arrow));
		forwardButton.setImageDrawable(getResources().getDrawable(R.drawable.browser_right_arrow));
		closeButton.setImageDrawable(getResources().getDrawable(R.drawable.browser_close));
		refreshButton.setImageDrawable(getResources().getDrawable(R.drawable.browser_refresh));
		
		webView=(BaseWebView)findViewById(R.id.webview);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
	
		// Loads the address that open() stored under the "URL" key.
		webView.loadUrl(getIntent().getStringExtra("URL"));
		
		PicksWebViewClient webClient = new PicksWebViewClient(this);

		webClient.listener = new PicksWebViewClient.WebListener() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Image loading is unblocked each time a page starts, so images are fetched for
				// every page reached in this browser.
				webView.getSettings().setBlockNetworkImage(false);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// The history can change with each load, so the arrows are re-enabled or disabled
				// after every finished page; onClick still checks canGoBack and canGoForward
				// itself.
				if (webView.canGoBack()) {
					backButton.setEnabled(true);
				} else {
					backButton.setEnabled(false);
				}

				if (webView.canGoForward()) {
					forwardButton.setEnabled(true);
				} else {
					forwardButton.setEnabled(false);
				}

			}

			@Override
			public void shouldOverrideUrl(WebView view, String url) {
				// Each link the client reports is loaded into this same web view.
				view.loadUrl(url);

			}

			@Override
			public void onLoadResource(WebView view, String url) {

			}
		};
		
		webView.setWebViewClient(webClient);
		// Progress and title updates reach this chrome client, and both callbacks leave them
		// unused.
		WebChromeClient chromeClient = new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

			}

			@Override
			public void onReceivedTitle(WebView view, String title) {

			}

		};
		webView.setWebChromeClient(chromeClient);

		setupButton(backButton);
		setupButton(forwardButton);
		setupButton(refreshButton);
		setupButton(closeButton);

		// The cookie sync manager must be created before getInstance is used, and onPause and
		// onResume depend on this by calling getInstance.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

	}
	
	/**
	 * Null buttons are skipped, so a layout without one of the ids still gets the other buttons
	 * wired. The transparent background leaves only the drawable visible.
	 */
	private void setupButton(ImageView button) {

		if (button != null) {
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setOnClickListener(this);
		}

	}

	
	@Override
	public void onClick(View v) {
		// The clicked view is matched to a button by comparing hash codes. Back and forward do
		// nothing when the history has no entry in that direction.
		final int hashCode = v.hashCode();
		if (backButton.hashCode() == hashCode) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (forwardButton.hashCode() == hashCode) {
			if (webView.canGoForward()) {
				webView.goForward();
			}
		} else if(refreshButton.hashCode() == hashCode){
			webView.reload();
		} else if(closeButton.hashCode() == hashCode){
			finish();
		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		CookieSyncManager.getInstance().stopSync();

		WebView childView = webView ;
		
        // When the activity is finishing, the current load is stopped and the view is pointed at
        // an empty address before it is destroyed.
        if (isFinishing())
        {
        	childView.stopLoading();
        	childView.loadUrl("");
        }
 	 	// WebView.onPause is public from HONEYCOMB (API 11) on. Older releases reach it by name
 	 	// through WebViewCompat.callMethod, and any exception from that call is ignored.
 	 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
 	 		childView.onPause();
 		} else {
 			try{
 				WebViewCompat.callMethod(childView, "onPause");
 	   	     } catch (Exception e) {
	   	     } 	
 		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		CookieSyncManager.getInstance().startSync();
		
		WebView childView = webView ;
 	 	// Resumes the web view to mirror onPause, through the public call from HONEYCOMB on and
 	 	// through the call by name before that.
 	 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
 	 		childView.onResume();
 		} else {
 			try{
 				WebViewCompat.callMethod(childView, "onResume");
 	   	     } catch (Exception e) {
	   	     } 	
 		}
	}
	
	/**
	 * Removing every view from the decor view detaches the web view from the window before the
	 * activity finishes. onDestroy still destroys the web view afterwards.
	 */
	@Override
	public void finish() {
		
		((ViewGroup) getWindow().getDecorView()).removeAllViews();
		super.finish();
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The web view is destroyed after the superclass has run, and the field is then cleared.
		webView.destroy();
		webView = null ;
	}
}

package com.ralravel.zalo.zalosdk.oauth.register;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ralravel.zalo.zalosdk.core.helper.AppInfo;
import com.ralravel.zalo.zalosdk.core.helper.Base64;
import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class ZaloWebLoginFragment extends ZaloWebLoginBaseFragment {

    WebView webView;
    private String domain;
    /**
     * The same object as listener, narrowed to the extended interface in onAttach; null after
     * onDetach.
     */
    protected ZaloWebLoginFragmentListener fragmentListener;
    /**
     * URL-encoded Base64 of the zalert message, or null; onCreateView empties it after building
     * the URL, so a re-created view builds its URL without zalert.
     */
    private String zalertParam;
    ProgressBar progressBar;

    /**
     * The message is kept under the "zalert" argument, so it is still there when the fragment is
     * re-created and is read back in onCreate.
     */
    public static ZaloWebLoginFragment newInstance(String zalert) {
        ZaloWebLoginFragment _login_fragment = new ZaloWebLoginFragment();
        Bundle bd = new Bundle();
        bd.putString("zalert", zalert);
        _login_fragment.setArguments(bd);
        return _login_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // A missing "zalert" value makes setZalertMessage fail inside its try, which leaves
        // zalertParam null.
        setZalertMessage(getArguments().getString("zalert"));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(Utils.getResourceId(getContext(), "zalosdk_fragment_zalo_web_login", "layout"), container, false);

        Context context = this.getContext();
        this.webView = (WebView) v.findViewById(Utils.getResourceId(context, "zalosdk_login_webview", "id"));
        this.domain = "http://" + AppInfo.getPackageName(context);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.webView.getSettings().setAllowFileAccess(true);
        // With no cache and with the cache, history and cookies cleared,
        // each login starts without an earlier session.
        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setAppCacheEnabled(false);
        this.webView.clearCache(true);
        this.webView.clearHistory();
        FragmentActivity activity =  this.getActivity();
        // API 22 and later remove cookies with removeAllCookies and then flush; older versions
        // remove them between startSync and a final sync through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(activity);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
        {
            this.webView.getSettings().setAllowContentAccess(true);
        }

        LoginWebViewClient loginWebViewClient = new LoginWebViewClient(new WeakReference<>(this), this.domain);
        this.webView.setWebViewClient(loginWebViewClient);

        // The bridge appears to page script as the object zdk and holds fragmentListener only
        // weakly. It captures whatever onAttach set before the view was created. Its methods are
        // called on a WebView background thread, not the main thread.
        JSInteface jsInteface = new JSInteface(new WeakReference<>(this.fragmentListener));
        this.webView.addJavascriptInterface(jsInteface, "zdk");

        try {

            // Appends ZaloSDK to the default user agent with no separator, so "Mozilla/5.0 ..."
            // becomes "Mozilla/5.0 ...ZaloSDK"; an empty agent is replaced by ZaloSDK alone, and
            // any exception keeps the default.
            String mUserAgent = this.webView.getSettings().getUserAgentString();
            if (mUserAgent != null && !TextUtils.isEmpty(mUserAgent)) {
                mUserAgent += "ZaloSDK";
            } else {
                mUserAgent = "ZaloSDK";
            }
            this.webView.getSettings().setUserAgentString(mUserAgent);
        } catch (Exception localException) {
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ZaloWebLoginFragment.this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            ZaloWebLoginFragment.this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The task must start after webView is assigned, because onPostExecute loads the URL into
        // it.
        LoginUrlTask task = new LoginUrlTask();
        task.url = buildLoginUrl(context);
        if (!TextUtils.isEmpty(ZaloWebLoginFragment.this.zalertParam)) {
            // A non-empty zalert is cleared once buildLoginUrl has put it in the URL.
            ZaloWebLoginFragment.this.zalertParam = "";
        }
        task.execute();

        // progressBar is assigned after the task starts, but onPostExecute runs later on the main
        // thread, after this method returns, so the page callbacks that follow loadUrl find it
        // set.
        this.progressBar = (ProgressBar) v.findViewById(Utils.getResourceId(this.getContext(), "zalosdk_progress", "id"));
        this.progressBar.setVisibility(View.GONE);

        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return v;
    }


    /**
     * Query order: app_id, sign_key, pkg_name, orientation, zregister=true, ts, optional zalert,
     * lang. sign_key and pkg_name are URL-encoded here, while zalertParam arrives already encoded.
     * orientation is the Configuration value, for example 1 for portrait and 2 for landscape, and
     * ts is the current epoch milliseconds. If encoding throws, the part built so far is returned.
     */
    private String buildLoginUrl(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://oauth.zaloapp.com/v3/auth?app_id=");
        try {
            sb.append(ZaloSDK.getAppID());
            sb.append("&sign_key=");
            String keyhash = AppInfo.getApplicationHashKey(context);
            sb.append(URLEncoder.encode(keyhash, "UTF-8"));
            sb.append("&pkg_name=");
            sb.append(URLEncoder.encode(AppInfo.getPackageName(context), "UTF-8"));
            sb.append("&orientation=");
            sb.append(context.getResources().getConfiguration().orientation);
            sb.append("&zregister=" + true);
            sb.append("&ts=" + System.currentTimeMillis());
            if (!TextUtils.isEmpty(zalertParam)) {
                sb.append("&zalert=" + zalertParam);
            }
            sb.append("&lang=" + com.ralravel.zalo.zalosdk.payment.direct.Utils.getLanguage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * The text is converted to UTF-8 bytes, passed through Base64.encode, then URL-encoded. A null
     * message or any failure leaves zalertParam null, and the login URL then has no zalert
     * parameter.
     */
    public final void setZalertMessage(String message) {
        try {
            byte[] data = message.getBytes("UTF-8");
            String base64_string = Base64.encode(data);
            zalertParam = URLEncoder.encode(base64_string, "UTF-8");
        } catch (Exception e) {
            zalertParam = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume sets the title from the txt_title_login_zalo string and then forwards
        // onRegister to the host.
        setTitle(getString(Utils.getResourceId(getActivity(), "txt_title_login_zalo", "string")));
        onRegisterPressed();
    }

    @Override
    public void onAttach(Context context) {
        // The base onAttach has already stored the host in listener. A null listener casts without
        // error and leaves fragmentListener null; a host with only the base interface fails the
        // cast, and only an error is logged.
        super.onAttach(context);
        try {
            fragmentListener = (ZaloWebLoginFragmentListener) listener;
        } catch (ClassCastException e) {
            Log.logError(context.getClass().getSimpleName() + " must implement " + ZaloWebLoginFragmentListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.fragmentListener = null;
    }

    /**
     * Only methods marked JavascriptInterface are callable from page script; each does nothing
     * once the weakly held listener is gone or was null.
     */
    public static class JSInteface {

        private WeakReference<ZaloWebLoginFragmentListener> listenerRef;

        public JSInteface(WeakReference<ZaloWebLoginFragmentListener> listenerRef) {
            this.listenerRef = listenerRef;
        }

        @JavascriptInterface
        public void register() {
            if (listenerRef.get() != null) {
                listenerRef.get().onRegisterRequested();
            }
        }

        @JavascriptInterface
        public void forgotPassword(String url) {
            if (listenerRef.get() != null) {
                listenerRef.get().onForgotPassword(url);
            }
        }
    }
    
    public static interface ZaloWebLoginFragmentListener extends ZaloWebLoginBaseFragmentListener {
        void onForgotPassword(String message);

        void onRegisterRequested();
    }

    /**
     * Raw AsyncTask: the request runs on a background thread and onPostExecute on the main thread;
     * url must be set before execute.
     */
    final class LoginUrlTask extends AsyncTask {

        String url;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The value from getResponseCode() is treated as an Integer by onPostExecute.
            return new HttpClientRequest(HttpClientRequest.Type.GET, url).getResponseCode();
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A 203 status is reported as error code 203 with uid 0, empty strings and backAction
            // false, and the page is not loaded. Any other status, for example 200, loads the same
            // URL into the WebView, which then requests it again.
            if (((Integer) result).intValue() == 203) {
                notifyLoginResult(203, 0L, "", 0, "", false);
            } else {
                webView.loadUrl(this.url);
            }
        }
    }

    /**
     * Holds the fragment weakly, so callbacks that arrive after the fragment is collected skip
     * their progress and result work.
     */
    final static class LoginWebViewClient extends WebViewClient {
        private String domain;
        private WeakReference<ZaloWebLoginFragment> fragmentRef;

        public LoginWebViewClient(WeakReference<ZaloWebLoginFragment> fragmentRef, String domain) {
            this.fragmentRef = fragmentRef;
            this.domain = domain;
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (this.fragmentRef.get() != null){
                this.fragmentRef.get().progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (this.fragmentRef.get() != null){
                this.fragmentRef.get().progressBar.setVisibility(View.VISIBLE);
            }
            // Below API 11, a redirect to the domain is caught here when the page starts; on newer
            // versions this method passes every URL to the base class.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) && isDomainUrl(url)) {
                handleRedirect(url);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error hides the progress bar and reports error code -1 with uid 0 and empty
            // values.
            super.onReceivedError(view, errorCode, description, failingUrl);
            if (this.fragmentRef.get() != null){
                this.fragmentRef.get().progressBar.setVisibility(View.GONE);
            }
            if (this.fragmentRef.get() != null){
                fragmentRef.get().notifyLoginResult(-1, 0L, "", 0, "", false);
            }
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the domain URL itself; every other URL
            // gets the default handling.
            if (handleRedirect(url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        // Handles a redirect to the app's domain and reports the login result parsed from its query.
        private boolean handleRedirect(String url) {
            if (!isDomainUrl(url)) {
                return false;
            }
            // Cookies are cleared again as soon as the login flow reaches the redirect.
            CookieManager.getInstance().removeAllCookie();
            Uri uri = Uri.parse(url);

            long uid = 0L;
            String code = "";
            int  error_code = 0;
            int  zprotect = 0;
            String displayName = "";
            try {
                // An error parameter wins: ?error=5 reports 5 with uid 0 and empty code. Otherwise
                // ?uid=123&code=abc&display_name=A gives uid 123, code abc and zprotect 0. A
                // missing or non-numeric uid or error throws, the catch keeps the defaults (error
                // 0, uid 0, empty strings), and that result is still reported.
                if (uri.getQueryParameter("error") != null) {
                    error_code = Integer.parseInt(uri.getQueryParameter("error"));
                } else {
                    uid = Long.parseLong(uri.getQueryParameter("uid"));
                    code = uri.getQueryParameter("code");
                    displayName = uri.getQueryParameter("display_name");
                    String str_zprotect = uri.getQueryParameter("zprotect");
                    if(null != str_zprotect) {
                        zprotect = Integer.parseInt(str_zprotect);
                    }else {
                        zprotect = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fragmentRef.get() != null){
                fragmentRef.get().notifyLoginResult(error_code, uid, code, zprotect, displayName, false);
            }
            return true;
        }

        private boolean isDomainUrl(String url) {
            if (url == null || this.domain == null) {
                return false;
            }
            Uri target = Uri.parse(url);
            Uri expected = Uri.parse(this.domain);
            String host = target.getHost();
            return expected.getScheme() != null && expected.getScheme().equalsIgnoreCase(target.getScheme())
                    && host != null && host.equalsIgnoreCase(expected.getHost())
                    && target.getUserInfo() == null && target.getPort() == expected.getPort();
        }
    }
}

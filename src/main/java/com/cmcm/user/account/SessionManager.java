/*
 * Keeps the session token in memory and in ConfigManager under "_tk", reacts to server status
 * codes, and provides the base request class for signed requests that carry common headers.
 * BaseSessionHttpMsg2.build assembles the URL, headers and body from subclass hooks. It then
 * installs a listener that parses the JSON reply, passes its status through handleStatus and
 * reports an int result to an AsyncActionCallback. handleStatus either accepts a status or, for
 * several codes, opens the login or forbidden screen and clears account state. requestSession
 * queues an InitSessionHttpMsg, whose constructor builds it before it is handed to HttpManager.
 */
package com.cmcm.user.account;

import android.text.TextUtils;

import com.cm.common.http.HttpException;
import com.cm.common.http.HttpManager;
import com.cm.common.http.HttpMsg;
import com.cm.common.util.MD5Util;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.event.TokenErrorEvent;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.shorts.utils.StatHttpMsg;
import com.cmcm.shorts.utils.UrlGetBuilder;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.model.LoginManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.AccountUtil;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * token 管理类，处理token相关逻辑
 */
public class SessionManager {
    /**
     * Created eagerly when the class loads, which also runs the token field initializer below, so
     * ConfigManager must be usable the first time SessionManager is touched.
     */
    private static SessionManager instance = new SessionManager();
    /**
     * Starts as the persisted value, or empty when nothing has been saved under "_tk".
     */
    private String token = ConfigManager.getInstance().getString("_tk", "");

    public static SessionManager getInstance() {
        return instance;
    }

    //返回true说明登录为有效状态
    public static boolean handleStatus(int status, String content) {
        // Only the accepted codes set this to true; the re-login, forbidden and unlisted codes
        // leave it false, which the response listener treats as a failure (result 2).
        boolean isHandled = false;
        switch (status) {
            // token 无效
            case 402: {
                // 跳转到登录界面
                AccountInfo currAccountBak = AccountManager.getInstance().getCurrentAccount().copy();
                // The account is copied before clearAccountState runs so the login screen still
                // receives the old account details; the order of these calls matters.
                LoginMainActivity.startWithAccount(BloodEyeApplication.getInstance(), 66, currAccountBak);
                EventBus.getDefault().post(new TokenErrorEvent());
                AccountUtil.clearAccountState();
                break;
            }

            // 需要重新登录
            case 201: {
                AccountInfo currAccountBak = AccountManager.getInstance().getCurrentAccount().copy();
                LoginMainActivity.startWithAccount(BloodEyeApplication.getInstance(), 18, currAccountBak);
                AccountUtil.clearAccountState();
                break;
            }
            // Accepted here, but the listener later rewrites the result of any 404 reply to 4.
            case 404: {
                isHandled = true;
                break;
            }
            case 431:
            case 432:
            case 433:
            case 1001:
            case 1002:
            case 1003:
            case 1005:
            case 223:
            case 221:
            case 1004:
            case 1011:
            case 1012:
            case 1014:
            case 1009:
            case 1008:
            case 1006:
            case 1007:
            case 200:
            case 403:
            case 2005:
            case 2006:
            case 3001:
            case 405:
            case 407:
            case 4001:
            case 4002:
            case 4003:
            case 222:
            case 224:
            case 50001:
            case 50002:
            case 50003:
            case 50004:
                // Statuses in this list are let through to the subclass's onRawResultContent; the
                // status alone decides nothing else here.
                isHandled = true;
                break;
            case 410:
                // Same copy-then-clear order as the other re-login cases, with its own entry code
                // for the login screen.
                AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount().copy();
                LoginMainActivity.startWithAccount(BloodEyeApplication.getInstance(), 514, accountInfo);
                AccountUtil.clearAccountState();
                break;
            // 用户被禁用
            case 444: {
                UserForbidBO forbidBO = new UserForbidBO();
                // A missing "data" object or unparsable content is caught below, so the forbidden
                // screen still opens with whatever fields were filled; absent keys inside data
                // give empty strings or zero.
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONObject data = jsonObject.getJSONObject("data");
                    forbidBO.uid = data.optString("uid");
                    forbidBO.nickName = data.optString("nickname");
                    forbidBO.lastTime = data.optLong("lasttime");
                    forbidBO.type = data.optInt("type");
                    forbidBO.desctype = data.optInt("desctype");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LoginMainActivity.startForForbidden(BloodEyeApplication.getInstance(), forbidBO);
                AccountUtil.clearAccountState();
                break;
            }
            // Unknown statuses fall through with false, so an unexpected code fails the request
            // without any side effect here.
            default:
                break;
        }
        return isHandled;
    }

    public final void requestSession() {
        // The constructor of InitSessionHttpMsg already calls build, so the message is queued
        // fully formed with a no-op callback, and its result is discarded.
        HttpManager.getInstance().add(new InitSessionHttpMsg());
    }

    public static class BaseSessionHttpMsg extends HttpMsg {
    }

    /**
     * Updates memory and persists at once, so the value survives restarts and is what the field
     * initializer loads next time.
     */
    public final void setToken(String tk) {
        this.token = tk;
        ConfigManager.getInstance().saveString("_tk", token);
    }

    public final String getToken() {
        // When the token is empty, the stored "_tk" is read again with the current empty value as
        // the default, so an empty result means nothing is stored.
        if (TextUtils.isEmpty(this.token)) {
            this.token = ConfigManager.getInstance().getString("_tk", token);
        }
        return token;
    }

    /**
     * Template for session requests: subclasses supply the URL, GET map, POST text and a parser
     * that returns an int result, and call build once before the message is sent. The method,
     * signature and status-check flags must be set before build, since build reads them.
     */
    public abstract static class BaseSessionHttpMsg2 extends StatHttpMsg {
        /**
         * Every listener path dereferences this, so setCallback must run before a response can
         * arrive.
         */
        protected AsyncActionCallback mCb;
        protected long mBeginTime;
        protected boolean mDEBUG = false;
        protected Object mResultObj;
        /**
         * True means POST with a form-encoded body; userGETMethod switches to plain GET.
         */
        protected boolean mUsePostMethod = true;
        /**
         * When set, build adds an MD5 "sig" computed over all request parameters plus
         * UrlGetBuilder.appKey.
         */
        protected boolean mAddSignature = false;

        /**
         * When true, the status is still read but handleStatus is skipped, so no screen is opened
         * and no status causes failure.
         */
        private boolean mDisMissCheck;

        public void setCallback(AsyncActionCallback cb) {
            // A null callback is replaced with a no-op so later onResult calls have a target.
            if (cb != null) {
                mCb = cb;
            } else {
                mCb = new AsyncActionCallback() {
                    @Override
                    public void onResult(int resultCode, Object attachedData) {
                        //donothing
                    }
                };
            }
        }
        protected abstract String getPostTextParam();

        protected abstract Map<String, String> getGetTextParam();

        protected abstract String getBaseUrl();

        protected abstract int onRawResultContent(String respData);

        public void onError(HttpException exception) {
        }

        protected void log(String s) {
            if (mDEBUG) {
                StringBuilder buf = new StringBuilder();
                buf.append("tag=").append(hashCode()).append(", ").append(s);
            }
        }

        protected void show(String s) {
        }
        protected void userGETMethod() {
            mUsePostMethod = false;
        }

        protected void addSignature() {
            mAddSignature = true;
        }
        public BaseSessionHttpMsg2() {
            super(false);
        }
        public BaseSessionHttpMsg2(boolean isTest) {
            super(isTest);
        }
        /**
         * Always returns true; an empty base URL throws only in debug mode, otherwise building
         * continues from an empty base string.
         */
        protected boolean build() {
            String urlStr = getBaseUrl();

            if (mDEBUG) {
                mBeginTime = System.currentTimeMillis();
                log("build " + urlStr + " at " + this.getClass().getSimpleName());
            }

            if (TextUtils.isEmpty(urlStr)) {
                if (mDEBUG) {
                    throw new NullPointerException("bad getBaseUrl");
                } else {
                    urlStr = "";
                }
            }
            UrlGetBuilder getBuilder = new UrlGetBuilder(urlStr);

            // Subclass parameters are added before the common ones from Commons; how a repeated
            // key is resolved depends on UrlGetBuilder.addParam.
            fillGetParam(getBuilder, getGetTextParam());
            fillGetParam(getBuilder, Commons.getCommonParams());

            // Device id, timestamp and device info travel as headers, not in the URL.
            addSessionHeader();

            urlStr = getBuilder.toString();
            setUrl(urlStr);

            String paramJson = null;
            if (mUsePostMethod) {
                setMethod(Method.POST);

                // The body is the session query string, then the subclass text after "&"; for
                // example "a=1" and "b=2" give "a=1&b=2". A null or empty subclass text leaves the
                // session data unchanged.
                paramJson = getPostSessionData();
                String postTxt=getPostTextParam();

                if(!TextUtils.isEmpty(postTxt)){
                    paramJson = paramJson + "&" + postTxt;
                }
                if(mAddSignature){
                    // The POST signature covers body and URL parameters together: both go into one
                    // map, with URL values overwriting body values of the same key, and sig is the
                    // MD5 of the sign string followed by appKey.
                    HashMap<String,String> params = SignatureGen.parseQueryString(paramJson);
                    params.putAll(getBuilder.params);
                    paramJson += "&sig=" + MD5Util.getMd5(UrlGetBuilder.buildSignString(params) + UrlGetBuilder.appKey);
                }

                if (mDEBUG) {
                    String tag = LoginManager.TAG;
                    new StringBuilder(" this = ").append(this);
                    new StringBuilder(" textParam == ").append(paramJson).append(" \r\n getBaseUrl() == ")
                            .append(getBaseUrl());
                }
                setReqTextData(paramJson);
            } else {
                setMethod(Method.GET);

                if(mAddSignature){
                    // This is the builder's own map, so putting sig into it changes the builder,
                    // and the URL is rebuilt to include it.
                    HashMap<String,String> params = getBuilder.params;
                    String sig= MD5Util.getMd5(UrlGetBuilder.buildSignString(params)+UrlGetBuilder.appKey);
                    params.put("sig",sig);
                    setUrl(getBuilder.toString());
                }
            }
            // Callback result codes: 2 for any failure, 4 when the status is 404, otherwise
            // whatever onRawResultContent returns.
            setListener(new HttpMsg.AbstractHttpMsgListener() {
                @Override
                public void onResponse(int httpStatusCode,
                                                HashMap<String, String> headers, int len,
                                                String respData) {
                    // Set first so that failure callbacks still hand back the raw response text.
                    mResultObj = respData;
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(respData);
                        // Stays 200 when checking is off or when reading "status" throws, for
                        // example on a missing key, so such replies go straight to the subclass
                        // parser.
                        int errorCode = 200;
                        if (mneedCheck) {
                            try {
                                errorCode = jsonObject.getInt("status");
                                // Short-circuit: with mDisMissCheck set, handleStatus and its
                                // screen and account side effects are skipped entirely.
                                if (!mDisMissCheck && !SessionManager.handleStatus(errorCode, respData)) {
                                    if (mDEBUG) {
                                        log(getBaseUrl() + " failed onResponse.interval  status= " + errorCode);
                                        log(" onResponse.interval respData = " + respData);
                                    }
                                    showSessionFailed(respData);
                                    mCb.onResult(2, mResultObj);
                                    return;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (mDEBUG) {
                            log(getBaseUrl() + " onResponse.interval: " + (System.currentTimeMillis() - mBeginTime) / 1000.0 + "s" + "  status= " + errorCode);
                            log(" onResponse.interval respData = " + respData);
                        }
                        setResultObject(respData);
                        int result = onRawResultContent(respData);

                        // Trace: status 404 passes handleStatus, the parser runs, then its result
                        // is replaced by 4.
                        if (errorCode == 404) {
                            result = 4;
                        }


                        if (result == 2) {
                            showSessionFailed(respData);
                        }
                        mCb.onResult(result, mResultObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showSessionFailed(respData);
                        mCb.onResult(2, mResultObj);
                    }
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onStart() {
                    if (mDEBUG) {
                        log(getBaseUrl() + " beforeSend.interval: " + (System.currentTimeMillis() - mBeginTime) / 1000.0 + "s");
                    }
                }

                @Override
                public void onReadContent() {
                    if (mDEBUG) {
                        log(getBaseUrl() + " afterSend.interval: " + (System.currentTimeMillis() - mBeginTime) / 1000.0 + "s");
                    }
                }

                @Override
                public void onConnected() {
                    if (mDEBUG) {
                        log(getBaseUrl() + " afterConnect.interval: " + (System.currentTimeMillis() - mBeginTime) / 1000.0 + "s");
                    }
                }

                @Override
                public void onHttpError(final HttpException e) {
                    if (mDEBUG) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("BaseSessionHttpMsg2.onError ");
                        sb.append(this.toString())
                                .append(", ").append(e.toString());
                    }
                    // Transport errors go to the overridable onError hook first, then the callback
                    // gets 2 with the exception message.
                    BaseSessionHttpMsg2.this.onError(e);
                    mCb.onResult(2, e.getMessage());
                }

                @Override
                public void onError(final Exception e) {
                    // These errors skip the onError hook and only notify the callback.
                    mCb.onResult(2, e.getMessage());
                }
            });
            return true;
        }

        protected void fillGetParam(UrlGetBuilder builder, Map<String, String> mapGetData) {
            // A null or empty map adds nothing.
            if (mapGetData != null && mapGetData.size() > 0) {
                for (String key : mapGetData.keySet()) {
                    builder.addParam(key, mapGetData.get(key));
                }
            }
        }

   
        protected void setResultObject(Object mResultObj) {
            this.mResultObj = mResultObj;
        }

        /**
         * Called once per build, so each request gets a fresh timestamp header.
         */
        protected void addSessionHeader() {
            Map<String, String> headers = buildCommonParams();
            addHeaders(headers);
        }

        /**
         * 设置是否需要判断返回的status，默认需要判断；特殊情况，不需要判断的设置为false；
         */
        protected boolean mneedCheck = true;

        /**
         * Turning this off keeps errorCode at 200, so neither handleStatus nor the 404 remap
         * applies.
         */
        protected void setNeedCheckStatus(boolean need) {
            mneedCheck = need;
        }

        protected void disMissCheck(boolean disMissCheck) {
            this.mDisMissCheck = disMissCheck;
        }


        /**
         * Default body prefix for POST; subclasses may override it to change what is sent and
         * signed.
         */
        protected String getPostSessionData() {
            return AppUtil.buildQueryString();
        }

        private void showSessionFailed(String respData) {
        }
    }

    /**
     * Header map: "d" from Commons.getAndroidIdMd5, "t" the current time in milliseconds as a
     * string, "xd" from Commons.getDeviceInfo.
     */
    public static Map<String, String> buildCommonParams() {

        Map<String, String> params = new HashMap<String, String>();
        params.put("d",Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
        params.put("t",""+ System.currentTimeMillis());
        params.put("xd",Commons.getDeviceInfo());
        return params;
    }

    /**
     * Non-static inner class, so it can only be created through a SessionManager instance, as
     * requestSession does.
     */
    final class InitSessionHttpMsg extends BaseSessionHttpMsg2 {
        public InitSessionHttpMsg() {
            super(false);
            setCallback(null);
            build();
        }

        @Override
        protected final String getPostTextParam() {
            return null;
        }

        @Override
        protected final String getBaseUrl() {
            return ServerAddressUtils.SESSION_URL;
        }

        @Override
        protected final Map<String, String> getGetTextParam() {
            return null;
        }


        @Override
        protected final int onRawResultContent(String respData) {
            // Any reply that gets past the status check counts as result 1; the content is not
            // inspected.
            int result = 1;

            return result;
        }
    }

    private SessionManager() {
    }
}

package com.cmcm.user.login.presenter.util;

import android.content.Context;
import android.text.TextUtils;

import com.cm.common.common.BaseUtils;
import com.cm.crash.Commons;
import com.cm.crash.ServiceConfigManager;
import com.cm.crash.SystemUtils;
import com.cmcm.BloodEyeApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the login SDK calls need and what a log-in leaves behind: the sid pairs the login server
 * issues for logging in, registering and third-party log-in, the client's id, version and channel,
 * the captcha the server last asked for, and the session (sid and sso_token) of the logged-in
 * user, kept across restarts.
 */
public class LoginDataHelper {

    private static final String PREF_SESSION = "login_session_data";

    private static LoginDataHelper mInstance;

    private LoginInitSid initSid;
    private String sessionData;
    private LoginInfo loginInfo;
    private String checkCodeUrl;

    /** The sid pairs the login server issued to this client. */
    public static class LoginInitSid {
        public String loginSid;
        public String loginSidKey;
        public String registerSid;
        public String registerSidKey;
        public String thirdPartySid;
        public String thirdPartySidKey;
    }

    /** The session of the logged-in user. */
    public static class LoginInfo {
        public String sid;
        public String ssoToken;
    }

    private LoginDataHelper() {
        setSessionData(ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getStringPref(PREF_SESSION, ""));
    }

    public static synchronized LoginDataHelper getInstance() {
        if (mInstance == null) {
            mInstance = new LoginDataHelper();
        }
        return mInstance;
    }

    /** True until the sid pairs have been fetched, and again after a failed SDK call. */
    public synchronized boolean needRefreshSid() {
        return initSid == null;
    }

    /**
     * Sets the sid pairs. The code shows no source for them: no SDK call hands them out, and
     * ServiceConfigManager.getLoginSid() (pref "com.cm.show.LOGIN_SID_INIT") is written nowhere and
     * holds one string of unknown form. So the pairs are empty, and the SDK calls go out with them.
     */
    public static void refreshSid() {
        synchronized (getInstance()) {
            getInstance().initSid = new LoginInitSid();
        }
    }

    public synchronized LoginInitSid getLoginInitSid() {
        return initSid;
    }

    /** Drops the sid pairs after an SDK error, so the next call fetches them again. */
    public synchronized void resetSid() {
        initSid = null;
    }

    /** Forgets the sid pairs and the captcha, as after a log-out. */
    public synchronized void reset() {
        initSid = null;
        checkCodeUrl = null;
    }

    /**
     * Keeps the session JSON ({"sid", "sso_token"}) of a log-in; an empty or unreadable one clears
     * the session.
     */
    public synchronized void setSessionData(String json) {
        LoginInfo info = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                info = new LoginInfo();
                info.sid = object.optString("sid");
                info.ssoToken = object.optString("sso_token");
            } catch (JSONException e) {
                info = null;
            }
        }
        loginInfo = info;
        sessionData = info != null ? json : null;
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref(PREF_SESSION,
                sessionData != null ? sessionData : "");
    }

    public synchronized String getSessionData() {
        return sessionData;
    }

    public synchronized LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /** Keeps the captcha the server asked for in the answer to a log-in of the given type. */
    public static void saveCaptcha(String captcha, int step) {
        synchronized (getInstance()) {
            getInstance().checkCodeUrl = captcha;
        }
    }

    public synchronized String getCheckCodeUrl() {
        return checkCodeUrl;
    }

    public static String getClientId() {
        return SystemUtils.getAndroidId(BloodEyeApplication.getInstance());
    }

    public static String getApkVersion() {
        String version = BaseUtils.getVersionName(BloodEyeApplication.getInstance());
        return version != null ? version : "";
    }

    public static String getClientVersion() {
        return getApkVersion();
    }

    public static String getVersion() {
        return getApkVersion();
    }

    public static String getClientChannel() {
        return Commons.getChannelIdString();
    }

    /** The client's version and channel, as the SDK calls send them beside the client id. */
    public static String getExtraInfo() {
        JSONObject extra = new JSONObject();
        try {
            extra.put("apkversion", getApkVersion());
            extra.put("channel", getClientChannel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extra.toString();
    }
}

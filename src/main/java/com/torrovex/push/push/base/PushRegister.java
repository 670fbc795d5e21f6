/*
 * Base class for a push channel's registration. It holds the token, report type, SSO state and
 * timing that subclasses read. It also supplies four download observers that turn a finished
 * request into calls on the abstract doRegister, doUnregister, doTokenRequest and doSsoRegister
 * hooks. Set the context first, because the device-parameter methods and the PushConfigManager
 * lookups use it. The base startRegister and startSsoRegister only record state, and the observers
 * later read reportType, tokenUrl and ssoToken from those shared fields, so they must be set
 * before a request completes. saveDeviceParams writes a snapshot of eight device parameters, and
 * checkDeviceChanged compares the current values with it.
 */
package com.torrovex.push.push.base;

import android.content.Context;
import android.os.Build;

import com.cmcm.GlobalEnv;
import com.torrovex.push.http.Download;
import com.torrovex.push.push.CMPushLog;
import com.torrovex.push.push.DeviceParams;
import com.torrovex.push.push.PushConfigManager;

public abstract class PushRegister {
    protected String pushToken;
    protected Context context = null;
    /**
     * Starts as TYPE_Reg through getDefault. startRegister keeps the old value when passed null,
     * but startSsoRegister overwrites it even with null.
     */
    protected ReportType reportType = ReportType.getDefault();
    protected String channelId;
    protected String registrationInfo;
    protected int pushType;
    protected String ssoToken;
    protected String tokenUrl;
    /**
     * Seconds since the epoch, set by startRegister; it stays 0 until the first call.
     */
    protected long registerTime = 0;
    /**
     * Seconds since the epoch, set by startSsoRegister.
     */
    protected long ssoTimestamp;

    public enum ReportType {
        TYPE_Reg(1),
        TYPE_UNREG(2);

        private int mValue = 0;

        ReportType(int nVal) {
            mValue = nVal;
        }

        /**
         * Used to initialise reportType, so a register that is never given a type reports as a
         * registration.
         */
        public static ReportType getDefault(){
            return TYPE_Reg;
        }
    }

    public void setContext(Context c){
        context = c;
    }

    public final Context getContext(){
        return context;
    }

    // 保存本地设备参数,供 checkDeviceChanged 比较
    protected final void saveDeviceParams() {
        // When no PushConfigManager is available, the whole snapshot is skipped.
        PushConfigManager c = PushConfigManager.getInstance(context);
        if (c == null) {
            return;
        }

        // 保存本地channel_push_topic
        String channel = DeviceParams.getChannel(context);
        // Null values are skipped, so the key keeps whatever was saved before; the same holds for
        // every parameter below.
        if (channel != null) {
            c.putString("channel_push_topic", channel);
        }
        // 保存本地apk_version_cm_push_topic
        String app_version = DeviceParams.getAppVersionCode(context);
        if (app_version != null) {
            c.putString("apk_version_cm_push_topic", app_version);
        }
        // 保存本地language_push_topic
        String language = DeviceParams.getLanguage3(context);
        if (language != null) {
            c.putString("language_push_topic", language);
        }
        // 保存本地country_push_topic
        String country = GlobalEnv.getCountryCode();
        if (country != null) {
            c.putString("country_push_topic", country);
        }
        // 保存本地country_language_push_topic
        String country_language = DeviceParams.getLocaleCountryLanguage(context);
        if (country_language != null) {
            c.putString("country_language_push_topic", country_language);
        }
        // 保存本地mcc_push_topic
        String mcc = DeviceParams.getMcc(context);
        if (mcc != null) {
            c.putString("mcc_push_topic", mcc);
        }
        // 保存本地mnc_push_topic
        String mnc = DeviceParams.getMnc(context);
        if (mnc != null) {
            c.putString("mnc_push_topic", mnc);
        }
        // 保存本地manufacture_push_topic
        String manufacture = Build.MANUFACTURER;
        if (manufacture != null) {
            c.putString("manufacture_push_topic", manufacture);
        }
    }

    /**
     * Hooks called by the observers when a request finishes: registerObserver picks doRegister or
     * doUnregister, tokenObserver calls doTokenRequest and ssoObserver calls doSsoRegister, each
     * with the shared fields.
     */
    protected abstract void doRegister(ReportType rt);
    protected abstract void doUnregister(ReportType rt);
    protected abstract void doTokenRequest(String tokenUrl);
    protected abstract void doSsoRegister(ReportType rt, String tokenUrl, String ssoToken);

    public abstract boolean isActive();
    public abstract void stop();
    public abstract String getToken();

    /**
     * Records the report type, token and start time and always returns true; a null rt leaves the
     * previous reportType in place.
     */
    public boolean startRegister(final ReportType rt, String pushToken, int type) {
        if (rt != null) {
            this.reportType = rt;
        }
        this.pushToken = pushToken;
        // Whole seconds by integer division: for example, 5,999 ms gives 5.
        registerTime = System.currentTimeMillis() / 1000;
        return true;
    }

    /**
     * Stores the token in registrationInfo, not in pushToken, together with the push type, and
     * always returns true.
     */
    public boolean setPushInfo(String pushToken, int type) {
        registrationInfo = pushToken;
        pushType = type;
        return true;
    }

    /**
     * Records the SSO request state that ssoObserver later passes to doSsoRegister; always returns
     * true.
     */
    public boolean startSsoRegister(ReportType rt, String tokenUrl,
                                           String ssoToken) {
        this.reportType = rt;
        this.tokenUrl = tokenUrl;
        this.ssoToken = ssoToken;
        // Seconds, truncated by integer division like registerTime.
        this.ssoTimestamp = System.currentTimeMillis() / 1000;
        return true;
    }

    // 返回第一个发生变化的设备参数对应的事件码,均未变化时返回-1
    public int checkDeviceChanged() {
        // Checks run in a fixed order: channel, app version, language, country, country-language,
        // MCC, MNC, manufacturer. The first difference returns the matching code from 20004
        // through 20011, so if both the channel and the MCC changed, only 20004 is returned.
        PushConfigManager c = PushConfigManager.getInstance(context);
        // With no config store there is nothing to compare against, so no change is reported.
        if (c == null) {
            return -1;
        }

        String channel = c.getString("channel_push_topic", "");
        String cur_channel = DeviceParams.getChannel(context);
        // A null current value skips the check, which matches saveDeviceParams never storing
        // nulls.
        if (cur_channel != null) {
            // The comparison ignores case: a stored value of ABC and a current value of abc count
            // as unchanged.
            if (!channel.equalsIgnoreCase(cur_channel)) {
                CMPushLog.getInstance().initPushService();
                return 20004;
            }
        }

        String app_version = c.getString("apk_version_cm_push_topic", "");
        String cur_app_version = DeviceParams.getAppVersionCode(context);
        if (cur_app_version != null) {
            if (!app_version.equalsIgnoreCase(cur_app_version)) {
                CMPushLog.getInstance().initPushService();
                return 20005;
            }
        }

        String language = c.getString("language_push_topic", "");
        String cur_language = DeviceParams.getLanguage3(context);
        if (cur_language != null) {
            if (!language.equalsIgnoreCase(cur_language)) {
                CMPushLog.getInstance().initPushService();
                return 20006;
            }
        }

        String country = c.getString("country_push_topic", "");
        // Country comes from GlobalEnv rather than DeviceParams, the same source saveDeviceParams
        // uses.
        String cur_country = GlobalEnv.getCountryCode();
        if (cur_country != null) {
            if (!country.equalsIgnoreCase(cur_country)) {
                CMPushLog.getInstance().initPushService();
                return 20007;
            }
        }

        String country_language = c.getString("country_language_push_topic",
                "");
        String cur_country_language = DeviceParams
                .getLocaleCountryLanguage(context);
        if (cur_country_language != null) {
            if (!country_language.equalsIgnoreCase(cur_country_language)) {
                CMPushLog.getInstance().initPushService();
                return 20008;
            }
        }

        String mcc = c.getString("mcc_push_topic", "");
        String cur_mcc = DeviceParams.getMcc(context);
        if (cur_mcc != null) {
            if (!mcc.equalsIgnoreCase(cur_mcc)) {
                CMPushLog.getInstance().initPushService();
                return 20009;
            }
        }

        String mnc = c.getString("mnc_push_topic", "");
        String cur_mnc = DeviceParams.getMnc(context);
        if (cur_mnc != null) {
            if (!mnc.equalsIgnoreCase(cur_mnc)) {
                CMPushLog.getInstance().initPushService();
                return 20010;
            }
        }

        String manufacture = c.getString("manufacture_push_topic", "");
        String cur_manufacture = Build.MANUFACTURER;
        if (cur_manufacture != null) {
            if (!manufacture.equalsIgnoreCase(cur_manufacture)) {
                CMPushLog.getInstance().initPushService();
                return 20011;
            }
        }
        // Reached only when every non-null current value matches its stored one.
        return -1;
    }

    /**
     * Observer for the register request; on completion it registers or unregisters using the
     * current reportType.
     */
    protected Download.DownloadObserver registerObserver = new Download.DownloadObserver(){

        @Override
        public final void onStateChanged(int nType, int nParam1, Object strParam2) {

            // Any exception from logging or from the hooks is caught and printed, so it does not
            // escape the download callback.
            try {
                CMPushLog.getInstance().initPushService();

                if (nParam1 != 1000) {
                    String error = "";
                    if (strParam2 != null && strParam2 instanceof String) {
                        error = (String) strParam2;
                    }
                    CMPushLog.getInstance().initPushService();
                }

                switch (nType) {
                    case 1:
                        CMPushLog.getInstance().initPushService();
                        break;
                    case 2:
                        break;
                    case 3:
                        // With nType 3, an nParam1 of 1000 leads to doRegister and any other value
                        // leads to doUnregister; nType 1 only logs, and other types are ignored.
                        if (nParam1 == 1000) {
                            CMPushLog.getInstance().initPushService();

                            doRegister(reportType);
                        } else {
                            CMPushLog.getInstance().initPushService();

                            doUnregister(reportType);
                        }
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Unlike the other observers, this one does no logging and reacts only to nType 3 with nParam1
     * 1000. It passes the tokenUrl field, which startSsoRegister sets, so that field must be
     * filled beforehand.
     */
    protected Download.DownloadObserver tokenObserver = new Download.DownloadObserver() {

        @Override
        public final void onStateChanged(int nType, int nParam1, Object strParam2) {

            switch (nType) {
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    if (nParam1 == 1000) {

                        // Only the hook call is guarded here; an exception is printed and dropped.
                        try {
                            doTokenRequest(tokenUrl);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Observer for the SSO request: nType 3 with nParam1 1000 calls doSsoRegister with the fields
     * recorded by startSsoRegister, and any other result only logs.
     */
    protected Download.DownloadObserver ssoObserver = new Download.DownloadObserver() {

        @Override
        public final void onStateChanged(int nType, int nParam1, Object strParam2) {

            try {
                CMPushLog.getInstance().initPushService();

                if (nParam1 != 1000) {
                    String error = "";
                    if (strParam2 != null && strParam2 instanceof String) {
                        error = (String) strParam2;
                    }
                    CMPushLog.getInstance().initPushService();
                }
                switch (nType) {
                    case 1:
                        CMPushLog.getInstance().initPushService();
                        break;
                    case 2:
                        break;
                    case 3:
                        if (nParam1 == 1000) {
                            CMPushLog.getInstance().initPushService();
                            doSsoRegister(reportType, tokenUrl, ssoToken);
                        } else {
                            CMPushLog.getInstance().initPushService();
                        }
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Observer for the unregister request; it calls no hook and changes no fields, only logging
     * for each state.
     */
    protected Download.DownloadObserver unregisterObserver = new Download.DownloadObserver() {

        @Override
        public final void onStateChanged(int nType, int nParam1, Object strParam2) {

            try {
                CMPushLog.getInstance().initPushService();

                if (nParam1 != 1000) {
                    String error = "";
                    if (strParam2 != null && strParam2 instanceof String) {
                        error = (String) strParam2;
                    }
                    CMPushLog.getInstance().initPushService();
                }
                switch (nType) {
                    case 1:
                        CMPushLog.getInstance().initPushService();
                        break;
                    case 2:
                        break;
                    case 3:
                        if (nParam1 == 1000) {
                            CMPushLog.getInstance().initPushService();
                        } else {
                            CMPushLog.getInstance().initPushService();
                        }
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
}

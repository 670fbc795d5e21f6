/*
 * Supplies the InfoC reporting base with app-specific data: storage, timing values kept in
 * InfocSP, MD5 helpers, native loading and the key/value maps sent with reports. init() must run
 * first, because it stores the application in the static field that the instance methods read; it
 * also installs this class as the base instance and installs a server controller that answers
 * queries at once. getPublicData() gathers device, locale, channel, account and product fields.
 * getReportData() adds a first-report flag, network type, time, login and profile fields, and
 * running-process flags. The four primary/secondary value getters are not provided and throw.
 */
package com.app.infoc;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cm.crash.Md5Util;
import com.cm.kinfoc.base.InfocCommonBase;
import com.cm.kinfoc.base.InfocServerControllerBase;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.util.NetworkMonitor;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

/**
 * InfoC通用实现类
 *
 */
public class InfoCommonImpl extends InfocCommonBase {

    /**
     * Null until init() runs, so init() is a precondition for every member that reads it.
     */
    private static Application application = null;

    /**
     * 初始化
     */
    public static void init(){
        application = BloodEyeApplication.getInstance();
        InfocCommonBase.instance = new InfoCommonImpl();
        // 服务器控制器直接回调，不区分类型
        InfocServerControllerBase
                .setInstance(new InfocServerControllerBase() {
                    @Override
                    public final void queryControllerType(IResultCallback resultCallback) {
                        CONTROLLERTYPE controlType = CONTROLLERTYPE.UNKNOWTYPE;
                        resultCallback.onResult();
                    }
                });
    }

    /**
     * Throws RuntimeException("No Impl"), so the return statements that follow calls to it are
     * never reached.
     */
    private static void notImplemented() {
        throw new RuntimeException("No Impl");
    }

    @Override
    public final Application getApplication() {
        return application;
    }

    @Override
    public final long getLastBatchReportTime() {
        // Stored in InfocSP under "infoc_last_batch_report_time", the same key that
        // setLastBatchReportTime writes.
        return InfocSP.getInstance(application).getLong("infoc_last_batch_report_time");
    }

    @Override
    public final void setLastBatchReportTime(long time) {
        InfocSP.getInstance(application)
                .putLong2("infoc_last_batch_report_time", time);
    }

    @Override
    public final File getStorageDir() { return application.getFilesDir(); }

    @Override
    public final String getFileMd5(File file) {
        return Md5Util.fileMd5(file);
    }

    @Override
    public final String getStreamMd5(InputStream is) {
        return Md5Util.streamMd5(is);
    }

    @Override
    public final boolean loadNativeLibrary() {
        return InfocJniLoad.loadNativeLibrary();
    }

    @Override
    public final int getVersionCode() {
        Context context = application;
        int versionCode = 0;
        try {
            // versionCode stays 0 when the lookup fails with NameNotFoundException.
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    @Override
    public final long getLastReportServerTime() {
        return InfocSP.getInstance(application)
                .getLong("infoc_time_last_rpt_srv");
    }

    @Override
    public final void setLastReportServerTime(long time) {
        InfocSP.getInstance(application).putLong2("infoc_time_last_rpt_srv", time);
    }

    @Override
    public final double getPrimaryDoubleValue() {
        notImplemented();
        return 0;
    }

    @Override
    public final int getRandomPercent() {
        // A uniform value from 0 to 99.
        return new Random().nextInt(100);
    }

    @Override
    public final int getRandomReportInterval() {
        // nextInt(7200) + 10800 gives a value from 10800 to 17999 inclusive.
        return new Random().nextInt(60*60*2)+3600*3;
    }

    @Override
    public final double getSecondaryDoubleValue() {
        notImplemented();
        return 0;
    }

    @Override
    public final int getPrimaryIntValue() {
        notImplemented();
        return 0;
    }

    @Override
    public final int getSecondaryIntValue() {
        notImplemented();
        return 0;
    }

    @Override
    public final Map<String, String> getPublicData() {
        Context context = application;
        Map<String, String> map = new HashMap<String, String>();
        Configuration config = context.getResources().getConfiguration();
        // Screen size is read from the application singleton's metrics and formatted below as
        // width x height, e.g. "1080x1920".
        DisplayMetrics displayMetrics = BloodEyeApplication.getInstance().getResources().getDisplayMetrics();
        String mcc = "" + config.mcc;
        String mnc = "" + config.mnc;
        String xaid = getAndroidId();
        String brand = Build.BRAND;
        String model = Build.MODEL;
        String cl = config.locale.getLanguage();
        map.put("mcc", mcc);
        map.put("mnc", mnc);
        map.put("xaid", xaid);
        map.put("brand", brand);
        map.put("model", model);
        map.put("cl", cl);
        map.put("channel", "" + ChannelUtils.getChannelId());
        map.put("display", displayMetrics.widthPixels + "x" +
                displayMetrics.heightPixels) ;
        map.put("serial", Build.SERIAL.replaceAll("&", "")) ;
        map.put("osver", Build.VERSION.RELEASE);
        map.put("apilevel", "" + Build.VERSION.SDK_INT);
        map.put("ver", "" + Commons.getVersionName(application));
        map.put("vercode", "" + getVersionCode());
        // 时区按小时计，偏移12
        long tmzone = TimeZone.getDefault().getRawOffset() / (1000L * 60 * 60) + 12L;
        map.put("tmzone", String.valueOf(tmzone));
        map.put("channel2", InfocSP.getInstance(BloodEyeApplication.getInstance().getApplicationContext()).getChannel2());
        String countryCode = null;
        AccountInfo account = AccountManager.getInstance().getCurrentAccount();
        if (null != account){
            countryCode = account.countryCode;
        }
        // A missing account and an empty country code both report "-1".
        if(TextUtils.isEmpty(countryCode)) {
            map.put("country0", "-1");
        }else {
            map.put("country0", countryCode);
        }
        map.put("country1", GlobalEnv.getCountryCode());
        map.put("afid", "1");
        //如果用户登录，logintype=1, userid=用户id
        //如果用户没有登录，logintype=2, userid=xaid
        if (AccountManager.getInstance().isLoggedIn()){
            map.put("logintype", "1");
            map.put("userid", AccountManager.getInstance().getUid());
        }
        else {
            map.put("logintype", "2");
            map.put("userid", xaid);
        }
        // prodid is "1" for the shorts build and "0" otherwise.
        if (CommonConflict.isShortsApp){
            map.put("prodid", "1");
        }else{
            map.put("prodid", "0");
        }
        map.put("liveid", "0");//直播版ID,默认填0。
        return map;
    }

    /**
     * Reads the static application, so init() must have run.
     */
    public static String getAndroidId(){
        return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public final Map<String, String> getReportData() {
        Map<String, String> map = new HashMap<String, String>();
        //i:是否是应用的第一次上报信息
        boolean isfirst = InfocSP.getInstance(application)
                .getInt("infoc_rpt_fist_srv", 0) == 0;
        // Written before the map is built, so every later call reports "0", even if this report is
        // never sent.
        InfocSP.getInstance(application).putInt2("infoc_rpt_fist_srv", 1);
        map.put("i", isfirst ? "1" : "0");
        map.put("data", "" + getNetworkType());

        map.put("uptime2", "" + System.currentTimeMillis());
        if (AccountManager.getInstance().isLoggedIn()){
            map.put("logintype2", "1");
            map.put("userid2", AccountManager.getInstance().getUid());
            AccountInfo info = AccountManager.getInstance().getCurrentAccount();
            if(null != info){
                String sex = info.gender;
                int tmp = -1;
                // Two steps map the stored gender values "0", "1" and "-1" to sex "1", "2" and
                // "3"; any other value leaves tmp at -1 and adds no sex key.
                switch (sex){
                    case "0":
                        tmp = 0;
                        break;
                    case "1":
                        tmp = 1;
                        break;
                    case "-1":
                        tmp = 2;
                        break;
                }
                switch (tmp){
                    case 0:
                        map.put("sex", "1");
                        break;
                    case 1:
                        map.put("sex", "2");
                        break;
                    case 2:
                        map.put("sex", "3");
                        break;
                    default:
                        break;
                }
                map.put("birthday", AccountManager.getInstance().getCurrentAccount().birthday);
                map.put("follow", "" + AccountManager.getInstance().getCurrentAccount().following);
                map.put("following", "" + AccountManager.getInstance().getCurrentAccount().follower);
            }
            else{
                // A logged-in state with no account object falls back to the same blank profile as
                // a logged-out user.
                map.put("sex", "");
                map.put("birthday", "");
                map.put("follow", "0");
                map.put("following", "0");
            }
        }
        else{
            map.put("logintype2", "2");
            // Logged-out users are keyed by Android ID, matching the userid field in
            // getPublicData().
            map.put("userid2", getAndroidId());
            map.put("sex", "");
            map.put("birthday", "");
            map.put("follow", "0");
            map.put("following", "0");
        }
        CompetProductInfo cpm = CompetProductInfo.getInstance();
        int cpm_i = 0;
        // The two flag sets are OR-ed into one integer, so a bit set by either one appears in
        // "cpm".
        cpm_i |= cpm.getRunningServiceFlags();
        cpm_i |= cpm.getRunningProcessFlags();
        map.put("cpm", String.valueOf(cpm_i));
        return  map;
    }

    /**
     * Codes are 1 for Wi-Fi, 4 for fast mobile data, 5 for other mobile data and 3 for neither;
     * Wi-Fi is checked first and wins.
     */
    public static int getNetworkType(){
        if(NetworkMonitor.wifiNetwork()){
            return 1;
        }else if(NetworkMonitor.mobileNetwork()){
            if(NetworkMonitor.isFastNetDataNetWork()){
                return 4;
            }else{
                return 5;
            }
        }else{
            return 3;
        }
    }
}

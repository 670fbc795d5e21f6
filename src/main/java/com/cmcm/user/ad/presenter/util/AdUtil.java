/*
 * Keeps a per-account, per-type daily ad-watch quota as timestamp slots stored through
 * ServiceConfigManager, and runs the server handshake for starting and ending a rewarded watch.
 * startWatchAd reads an app salt from manifest metadata and sends the start request. On success it
 * stores the returned session id and an MD5 token in the singleton. endWatchAd sends those two
 * values back, so it relies on an earlier successful startWatchAd on the same instance. Both
 * report 1 with the result on success and 2 with null on failure.
 */
package com.cmcm.user.ad.presenter.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.cm.common.http.HttpManager;
import com.cm.common.util.MD5Util;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmim.utils.Base64Utils;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.ad.model.AdWatchMessage;
import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.cmcm.user.ad.presenter.bo.StartAdBO;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdUtil {

    private String sessionId;
    private String token;
    private String appSalt;

    static final class InstanceHolder {
        public static AdUtil instance = new AdUtil();
    }

    public static AdUtil getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Check user's ad watch quota
     *
     * @param adType ad type string
     * @param doMake do record action or not
     * @return true if a watch slot is available, otherwise false
     */
    public static boolean checkAdQuota(String adType, boolean doMake) {
        // The number of slots comes from cloud config for the orion and unity types and is 3 for
        // the local type. Any other type, or a config value of 0, keeps count at 0, and the method
        // returns false.
        int count = 0;

        if ("type_orion_".equals(adType)) {
            count = CloudConfigExtra.getIntValue(2, "ad", "ad_count", 0);
        }

        if ("type_unity_".equals(adType)) {
            count = CloudConfigExtra.getIntValue(2, "Unity_AD_replay", "Unity_AD_replay", 0);
        }

        if ("type_loacal_".equals(adType)) {
            count = 3;
        }

        if (count > 0) {
            String accountId = AccountManager.getInstance().getUid();

            List<Long> timeList = new ArrayList<>();
            // The unsorted copy in timeList lets the code find the slot index of the oldest
            // timestamp after timeListOld is sorted.
            List<Long> timeListOld = new ArrayList<>();
            // Each slot holds the time of a past watch, and 0 means the slot was never used. The
            // first empty slot grants a watch; with doMake it is stamped with the current time.
            // Example: count 3 and slots [t1, 0, 0] grant slot 1.
            for (int i = 0; i < count; i++) {
                timeList.add(i, ServiceConfigManager
                        .getInstance(BloodEyeApplication.getInstance())
                        .getAdVideoReplayTimestamp(adType, accountId, i));
                timeListOld.add(i, ServiceConfigManager
                        .getInstance(BloodEyeApplication.getInstance())
                        .getAdVideoReplayTimestamp(adType, accountId, i));

                if (timeList.get(i) == 0) {
                    if (doMake) {
                        ServiceConfigManager
                                .getInstance(BloodEyeApplication.getInstance())
                                .setAdVideoReplayTimestamp(adType, accountId, i, System.currentTimeMillis());
                    }
                    new StringBuilder("type = ").append(adType).append(", i = ").append(i).append(", count = ").append(count);
                    return true;
                }
            }

            Collections.sort(timeListOld);
            if (!timeListOld.isEmpty()) {
                long minTime = timeListOld.get(0);
                // indexOf returns the first slot with that timestamp, so equal timestamps resolve
                // to the lowest index.
                int index = timeList.indexOf(minTime);
                long currentTime = System.currentTimeMillis();

                // 距最早一次观看已满一天
                if (currentTime - minTime >= 86400000L) {
                    if (doMake) {
                        ServiceConfigManager
                                .getInstance(BloodEyeApplication.getInstance())
                                .setAdVideoReplayTimestamp(adType, accountId, index, System.currentTimeMillis());
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the salt from the application's manifest meta-data. If the package is not found,
     * appSalt keeps its previous value.
     */
    private void loadAppSalt() {
        ApplicationInfo appInfo = null;
        try {
            appInfo = BloodEyeApplication.getInstance().getPackageManager()
                    .getApplicationInfo(BloodEyeApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        appSalt = appInfo.metaData.getString("com.cm.show.ApplicationSalt");
    }

    public final void startWatchAd(final AsyncActionCallback listener) {
        loadAppSalt();

        final AdWatchMessage.StartWatchAdMsg msg = new AdWatchMessage.StartWatchAdMsg(
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(int code, Object result) {
                        if (code == 1) {
                            // Success needs a StartAdBO result and a non-empty salt. Anything else
                            // is reported to the caller as code 2.
                            if (result != null && result instanceof StartAdBO && !appSalt.isEmpty()) {
                                StartAdBO watchVideoModel = (StartAdBO) result;
                                sessionId = watchVideoModel.adToken;
                                try {
                                    // The token is the MD5 of uid + Base64(UTF-8 device info) +
                                    // session id + salt. If encoding fails, token keeps its
                                    // previous value and success is still reported.
                                    token = MD5Util.getMd5(AccountManager.getInstance().getUid() +
                                            Base64Utils.encode(Commons.getDeviceInfo().getBytes("UTF-8")) +
                                            sessionId + appSalt);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                listener.onResult(1, watchVideoModel);
                            } else {
                                listener.onResult(2, null);
                            }
                        } else if (code == 2) {
                            listener.onResult(2, null);
                        }
                    }
                });
        // The request is queued on HttpManager, and its result arrives later in the callback
        // above.
        HttpManager.getInstance().add(msg);
    }

    public final void endWatchAd(final AsyncActionCallback listener) {
        // Sends the session id and token from the last successful start. Both are still null if no
        // start has succeeded on this instance.
        AdWatchMessage.EndWatchAdMsg msg = new AdWatchMessage.EndWatchAdMsg(sessionId, token,
                new AsyncActionCallback() {
                    @Override
                    public final void onResult(int code, Object result) {
                        // A code of 1 with a result that is not an EndAdBO, or any code other than
                        // 1 or 2, notifies the listener of nothing.
                        if (code == 1 && result instanceof EndAdBO) {
                            listener.onResult(1, result);
                        } else if (code == 2) {
                            listener.onResult(2, null);
                        }
                    }
                });
        HttpManager.getInstance().add(msg);
    }
}

/*
 * Sets up the Orion ad SDK with the application context and a fixed app id. It also installs a
 * report proxy that turns brand video card events into tracer reports named shorts_orion_replay.
 * OrionSdk.d() is always called before init, and OrionSdk.e() only when CommonConflict.hasConflict
 * is set.
 */
package com.cmcm.user.ad.presenter.util;

import android.text.TextUtils;

import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.orion.adsdk.Const;
import com.cmcm.orion.adsdk.OrionSdk;
import com.cmcm.orion.adsdk.ReportProxy;
import com.cmcm.shorts.utils.CommonConflict;

import java.util.Map;

public class OrionInitUtil {
    private static String orionAppId = "YOUR_ORION_APP_ID";
    public static void initOrionSdk() {
        OrionSdk.d();
        if (CommonConflict.hasConflict){
            OrionSdk.e();
        }
        OrionSdk.init(BloodEyeApplication.getInstance().getApplicationContext(), orionAppId, "");
        OrionSdk.setReportProxy(new ReportProxy() {
            @Override
            public final void doBrandVideoCardReport(Const.Event event, Map<String, String> map) {
                new StringBuilder("doBrandVideoCardReport: event = ").append(event).append("; extras = ").append(map);
                // Nothing is reported when either the event or its extras map is missing.
                if (event != null && map != null) {
                    try {
                        String posId = map.get("posid");
                        String loadTime = map.get("loadTime");
                        String videoLength = map.get("video_length");
                        // An empty or absent posid, loadTime or video_length becomes 0. A value
                        // that is not an integer makes Integer.valueOf throw, and the empty catch
                        // then drops the whole report without a trace.
                        new BaseTracerCacheImpl("shorts_orion_replay")
                                .put("event", event.name())
                                .put("posid", Integer.valueOf(TextUtils.isEmpty(posId) ? "0" : posId).intValue())
                                .put("adtypename", map.get("adTypeName"))
                                .put("loadtime", Integer.valueOf(TextUtils.isEmpty(loadTime) ? "0" : loadTime).intValue())
                                .put("errorcode", map.get("errorcode"))
                                .put("error_message", map.get("error_message"))
                                .put("video_length", Integer.valueOf(TextUtils.isEmpty(videoLength) ? "0" : videoLength).intValue())
                                .put("video_url", map.get("video_url"))
                                .report();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }
}

/*
 * Sends in-app events to the AppsFlyer SDK and acts on its install conversion data. The static
 * helpers send fixed-name events with the application context. trackPurchase needs productInfo set
 * on the shared instance first, so it can map a commodity id to a revenue tier. When conversion
 * data arrives and the stored new-user install type is -2, the campaign fields are saved as a
 * channel string and sent to the server. The server's reply stores an install type and material
 * id, and the outcome is reported as a channel action.
 */
package com.cmcm.util;

import android.text.TextUtils;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracer;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.message.NewUserGuideMaterialMessage;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.money.util.Commodity;
import com.torrovex.money.util.ProductInfo;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerHelper implements AppsFlyerConversionListener {

    /**
     * Created lazily by getInstance(). productInfo and installCount live on this one shared
     * instance.
     */
    private static AppsFlyerHelper instance;

    public static final AppsFlyerHelper getInstance() {
        if (instance == null) {
            instance = new AppsFlyerHelper();
        }
        return instance;
    }


    public static void trackLoginSuccess() {
        AppsFlyerLib.getInstance().trackEvent(BloodEyeApplication.getInstance().getApplicationContext(), "login_success", null);
    }

    /**
     * Only levels 2, 15 and 18 produce an event; every other level sends nothing.
     */
    public static void trackLevelUp(long level) {
        String eventName = null;
        if (level == 2) {
            eventName = "Levelup_2";
        } else if (level == 15) {
            eventName = "Levelup_15";
        } else if (level == 18) {
            eventName = "Levelup_18";
        }
        if (!TextUtils.isEmpty(eventName)) {
            AppsFlyerLib.getInstance().trackEvent(BloodEyeApplication.getInstance().getApplicationContext(), eventName, null);
        }
    }

    /**
     * Must be assigned before trackPurchase is called. The order of its commodity list decides
     * which revenue tier a purchase reports.
     */
    public ProductInfo productInfo;

    /**
     * Returns silently if either id is empty, if productInfo or its list is absent or empty, or if
     * no commodity matches. The first commodity whose productId equals commodityId gives the
     * index; null entries are skipped.
     */
    public final void trackPurchase(String commodityId, String transId) {
        if (TextUtils.isEmpty(commodityId)) {
            return;
        }
        if (TextUtils.isEmpty(transId)) {
            return;
        }
        if (productInfo == null || productInfo.commodities == null) {
            return;
        }
        if (productInfo.commodities.size() <= 0) {
            return;
        }
        final String transid = transId;
        int index = -1;
        for (int i = 0; i < productInfo.commodities.size(); i++) {
            Commodity commodity = productInfo.commodities.get(i);
            if (commodity != null && TextUtils.equals(commodityId, commodity.productId)) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return;
        }

        // 按商品在列表中的位置上报对应档位的收入
        if (index < revenueTiers.length) {
            // Example: a match at index 2 sends the event "Purchase3" with af_revenue 89.91 and
            // the transid. A match at index 5 or later sends nothing, because only five tiers
            // exist.
            final float revenue = revenueTiers[index];
            String name = "Purchase" + (index + 1);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue", revenue);
            eventValue.put("transid", transid);
            AppsFlyerLib.getInstance().trackEvent(BloodEyeApplication.getInstance().getApplicationContext(), name, eventValue);
        }
    }

    /**
     * Holds one revenue value per position in productInfo.commodities, indexed by trackPurchase.
     */
    private static final float revenueTiers[] = {8.91f, 44.91f, 89.91f, 449.91f, 899.91f};

    public static void trackAudience() {
        AppsFlyerLib.getInstance().trackEvent(BloodEyeApplication.getInstance().getApplicationContext(), "Audience", null);
    }

    public static void trackOpenDay2() {
        AppsFlyerLib.getInstance().trackEvent(BloodEyeApplication.getInstance().getApplicationContext(), "OpenDay2", null);
    }

    /**
     * Counts the channel requests queued by onInstallConversionDataLoaded. The guard returns only
     * after the count exceeds 1, so each instance queues at most two requests.
     */
    private int installCount = 0;

    @Override
    public final void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        for (String attrName : conversionData.keySet()) {
            new StringBuilder("onInstallConversionDataLoaded    attribute: ").append(attrName).append(" = ").append(conversionData.get(attrName));
        }
        String campaign = conversionData.get("campaign");
        String fbCampaignName = conversionData.get("fb_campaign_name");
        String mediaSource = conversionData.get("media_source");
        int type = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).getNewUserInstallType();
        // Proceeds only when the stored install type is -2 and campaign, fb_campaign_name and
        // media_source are all non-empty. Example: values c1, f1 and m1 build the channel
        // "campaign:c1,fb_campaign_name:f1,media_source:m1".
        if (type == -2) {
            if (installCount > 1) return;
            if (!TextUtils.isEmpty(campaign) && !TextUtils.isEmpty(fbCampaignName) && !TextUtils.isEmpty(mediaSource)) {
                StringBuilder sb = new StringBuilder();
                sb.append("campaign:" + campaign + ',');
                sb.append("fb_campaign_name:" + fbCampaignName + ',');
                sb.append("media_source:" + mediaSource);
                String channel = sb.toString();
                ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("new_user_channel", channel);
                NewUserGuideMaterialMessage message = new NewUserGuideMaterialMessage(channel, new AsyncActionCallback() {
                    // A flag of 1 with a NewUserGuideInfo stores its type and materialId and
                    // reports action 1. Any other result reports action 2 with types -1 and an
                    // empty extend.
                    @Override
                    public void onResult(int flag, Object arg) {
                        BaseTracer tracer;
                        if (flag == 1 && arg instanceof NewUserGuideMaterialMessage.NewUserGuideInfo) {
                            NewUserGuideMaterialMessage.NewUserGuideInfo info = (NewUserGuideMaterialMessage.NewUserGuideInfo) arg;
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("new_user_install_type", String.valueOf(info.type));
                            ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("NEW_USER_MATERIAL_ID", info.materialId);
                            tracer = new BaseTracerImpl("shorts_channel_action").set("action", 1).set("types", info.type).set("extend", info.materialId);
                        } else {
                            tracer = new BaseTracerImpl("shorts_channel_action").set("action", 2).set("types", -1).set("extend", "");
                        }
                        tracer.report();
                    }
                });
                HttpManager.getInstance().add(message);
                // Incremented only after a request is queued, so conversion data with a missing
                // field does not use up an attempt.
                installCount++;
            }
        }
    }

    /**
     * Failures are ignored; nothing is stored or reported.
     */
    @Override
    public void onInstallConversionFailure(String errorMessage) {

    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        new StringBuilder("  onAppOpenAttribution   thread: ").append(Thread.currentThread());
        for (String attrName : attributionData.keySet()) {
            new StringBuilder("onAppOpenAttribution    attribute: ").append(attrName).append(" = ").append(attributionData.get(attrName));
        }
    }

    @Override
    public void onAttributionFailure(String errorMessage) {

    }

}

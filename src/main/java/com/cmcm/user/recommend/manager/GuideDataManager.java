/*
 * Lazily created singleton that reads preferences through ServiceConfigManager to decide how
 * Facebook and contacts guides are presented. fetchFeatureBindStatus queues a
 * FeatureBindStatusMsg, and the Result it yields feeds getFbAndContactShowType. That method
 * combines bind flags, displayNum, per-source refresh counters and a new-user test into a show
 * type from 0 to 3. trackShowType maps the same Result and show type onto tracer reports.
 * isWithinNewUserWindow depends only on the public cachedDays and currentTime fields and the
 * current account, and it never sets those fields itself.
 */
package com.cmcm.user.recommend.manager;

import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.guide.message.ReverseRelationMessage;
import com.cmcm.user.recommend.model.FeatureBindStatusMsg;

//fetches guide-related data and works out which guides to show
public class GuideDataManager {
    private static GuideDataManager instance;
    public ServiceConfigManager configManager;
    /**
     * -1 means no cached day count, which sends isWithinNewUserWindow to the registration-time
     * comparison instead.
     */
    public int cachedDays = -1;
    public long currentTime = 0;
    private GuideDataManager() {
        configManager = ServiceConfigManager.getInstance(BloodEyeApplication.getInstance());
    }

    /**
     * Checks again under the class lock before creating, so a thread that waited on the lock
     * reuses the instance made by the first thread.
     */
    public static GuideDataManager getInstance() {
        if (instance == null) {
            synchronized (GuideDataManager.class) {
                if (instance == null) {
                    instance = new GuideDataManager();
                }
            }
        }

        return instance;
    }

    public final boolean isAuthorizeAllowed() {

        boolean isAuthorizeAllowed = configManager.getBooleanPref("recommend_authorize_allow", false);
        return isAuthorizeAllowed;
    }

    public static void fetchFeatureBindStatus(AsyncActionCallback callback) {
        HttpManager.getInstance().add(new FeatureBindStatusMsg(callback));
    }
    public static void fetchReverseRelation(AsyncActionCallback callback) {
        HttpManager.getInstance().add(new ReverseRelationMessage(callback, 1));
    }

    private int getLoginHomeTimes() {
        int times = configManager.getIntPref("login_home_times", 0);
        return times;
    }

    /**
     * Returns 0 for a null result or a user who is not new. For new users it starts at 2. Facebook
     * only gives 1 when the fb refresh count exceeds displayNum, and 3 otherwise. Contacts only
     * gives 3 when the contact count is at most displayNum, and stays 2 otherwise. Both bound
     * gives 3 when neither count exceeds displayNum. Neither bound gives 3.
     */
    public final int getFbAndContactShowType(FeatureBindStatusMsg.Result result) {
        if (result == null) {
            return 0;
        }
        int showType = 2;
        if(isNewUser(result)){
            // only Facebook bound
            if(result.isFbBind && !result.isContactsBind){
                if((configManager.getIntPref("feature_refresh_count_fb" , 0) > result
                        .displayNum)){
                    showType = 1;
                }
                else{
                    showType = 3;
                }
            }
            // only contacts bound
            else if(!result.isFbBind && result.isContactsBind ){
                if((configManager.getIntPref("feature_refresh_count_contact" , 0) <= result
                        .displayNum)){
                    showType = 3;
                }

            }
            // both bound and at least one refresh count above the display number
            else if((result.isFbBind || result.isContactsBind) &&
                    ((configManager.getIntPref("feature_refresh_count_contact" , 0) > result.displayNum) ||
                    (configManager.getIntPref("feature_refresh_count_fb" , 0) > result.displayNum))){
                // Here both sources are bound and at least one count exceeds displayNum. With
                // displayNum 4, contact 2 and fb 5 give 1, contact 6 and fb 5 give 0, and contact
                // 6 with fb 3 leaves 2.
                if((configManager.getIntPref("feature_refresh_count_contact" , 0) <= result.displayNum)){
                    showType = 1;
                }
                else if((configManager.getIntPref("feature_refresh_count_fb" , 0) > result.displayNum)){
                    showType = 0;
                }
            }
            else{
                showType = 3;
            }
        }
        else{
            showType = 0;
        }
        String log = "GuideDataManager :: getFBAndContactShowType() params: "
                + " showType = [" + showType + "]"
                + " isNewUser = [" + isNewUser(result) + "]"
                + " FB_refresh_count = [" + configManager.getIntPref("feature_refresh_count_fb" , 0) +  "]"
                + " contact_refresh_count = [" + configManager.getIntPref("feature_refresh_count_contact" , 0) +  "]"
                + " isFBBind = [" + result.isFbBind + "]"
                + " isContactsBind = [" + result.isContactsBind + "]";
        return showType;
    }
    /**
     * A user is new after at most 7 registered days, or after at most 60 days with
     * login_home_times at or below 7. So registerDay 30 with 5 home logins is new, while 30 with 8
     * is not.
     */
    private boolean isNewUser(FeatureBindStatusMsg.Result result) {
        if(result.registerDay <= 7 || (result.registerDay <= 60 && getLoginHomeTimes() <= 7)){
            return true;
        }
        else{
            return false;
        }
    }
    /**
     * Objects other than a FeatureBindStatusMsg.Result are ignored. relateType is 4 when both are
     * bound, 3 for neither, 1 for Facebook only and 2 for contacts only. Show type 2 reports
     * limitstype 1, type 1 reports limitstype 2, type 3 reports both, and type 0 reports nothing.
     */
    public final void trackShowType(Object o, byte strategy) {
        if(o instanceof FeatureBindStatusMsg.Result){
            FeatureBindStatusMsg.Result re = (FeatureBindStatusMsg.Result)o;
            byte relateType = (byte)4;

            boolean isFB = re.isFbBind;
            boolean isContact = re.isContactsBind;
            if(isFB && isContact){
                relateType = (byte)4;
            }
            else if((!isFB)&&(!isContact)){
                relateType = (byte)3;
            }
            else if(isFB){
                relateType = (byte)1;
            }
            else{
                relateType = (byte)2;
            }
            int showType = getFbAndContactShowType(re);
            if(showType == 2){
                reportRelation(strategy, relateType,(byte)1);
            }
            else if(showType == 1){
                reportRelation(strategy, relateType,(byte)2);
            }
            else if(showType == 3){
                reportRelation(strategy, relateType,(byte)1);
                reportRelation(strategy, relateType,(byte)2);
            }

        }
    }
    /**
     * Sends one shorts_followsuggest_relation event: the strategy byte from trackShowType is
     * logged as action and the relate type as limits, each widened to short.
     */
    private static void reportRelation(byte action,byte limits,byte limitsType){

        new BaseTracerImpl("shorts_followsuggest_relation")
                .set("limits", (short) limits)
                .set("limitstype", (short) limitsType)
                .set("action", (short) action)
                .report();
    }
    /**
     * A cached day count other than -1 decides alone and gives true for 7 or less. Otherwise it
     * checks whether regTime plus 604800 is greater than currentTime. Any exception while reading
     * the account or converting regTime gives false.
     */
    public final boolean isWithinNewUserWindow() {
        boolean result = false;
        try {
            if (cachedDays != -1) {
                if (cachedDays <= 7) {
                    result = true;
                }
            } else if (Long.valueOf(AccountManager.getInstance().getCurrentAccount().regTime) + 604800 > currentTime) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

}

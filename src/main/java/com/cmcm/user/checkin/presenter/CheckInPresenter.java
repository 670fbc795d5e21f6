/*
 * Offers the check-in operations through one shared instance. Each request method wraps the
 * caller's callback inside a new message's callback, queues the message on HttpManager, then calls
 * the caller with 3. On reply, code 1 passes on the reply text parsed into a StatusBO, an
 * experience SparseArray or a CheckInBO, and code 2 passes on null. The parsers read the "data"
 * object and return null for empty text, a missing object, bad JSON or out-of-range values, so
 * code 1 may carry null. A successful check-in also posts CheckInStatus.SUCCESS on the default
 * EventBus.
 */
package com.cmcm.user.checkin.presenter;

import android.text.TextUtils;
import android.util.SparseArray;

import com.alterel.base.crash.MyCrashHandler;
import com.cm.common.http.HttpManager;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.checkin.model.CheckInMessage;
import com.cmcm.user.checkin.presenter.bo.CheckInBO;
import com.cmcm.user.checkin.presenter.bo.GiftBO;
import com.cmcm.user.checkin.presenter.bo.StatusBO;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInPresenter {
    /**
     * 签到的回调接口
     */
    public interface OnCheckInListener {
        /**
         * 签到结果回调
         * @param isSucc 是否成功
         */
        void onCheckInResult(boolean isSucc,StatusBO bo,SparseArray<String> exps);
    }

    /**
     * 签到状态
     */
    public enum CheckInStatus {
        SUCCESS,
        FAILURE,
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once.
     */
    private static final class SingletonHolder {
        private static final CheckInPresenter instance = new CheckInPresenter();
    }

    public static CheckInPresenter getInstance() {
        return SingletonHolder.instance;
    }

    private CheckInPresenter(){

    }

    /**
     * 获取签到状态
     */
    public final void requestStatus(final AsyncActionCallback callback) {
        CheckInMessage.StatusMsg msg = new CheckInMessage.StatusMsg(new AsyncActionCallback(){
            @Override
            public void onResult(int resultCode, Object result) {
                if(resultCode == 1){
                    // The result is cast to String and parsed; parseStatus can return null, and
                    // the caller still receives code 1 with it.
                    StatusBO bo = parseStatus((String) result);
                    callback.onResult(1,bo);
                }else if(resultCode == 2){
                    callback.onResult(2,null);
                }
            }
        });
        HttpManager.getInstance().add(msg);
        // Code 3 is sent right after queueing, whatever the reply turns out to be.
        callback.onResult(3, null);
    }

    /**
     * 获取签到经验列表
     */
    public final void requestExp(final AsyncActionCallback callback){
        CheckInMessage.ExpMsg msg = new CheckInMessage.ExpMsg(new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object result) {
                if(resultCode == 1){
                    // A null list comes back with code 1 when parseExpList rejects the reply.
                    SparseArray<String> bo = parseExpList((String) result);
                    callback.onResult(1,bo);
                }else if(resultCode == 2){
                    callback.onResult(2,null);
                }
            }
        });
        HttpManager.getInstance().add(msg);
        callback.onResult(3, null);
    }

    /**
     * 签到
     */
    public final void checkIn(final AsyncActionCallback callback){
        CheckInMessage.CheckInMsg msg = new CheckInMessage.CheckInMsg(new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object result) {
                if(resultCode == 1) {
                    // Posted before parsing and before the caller's callback, so subscribers hear
                    // SUCCESS even if parseCheckIn returns null.
                    EventBus.getDefault().post(CheckInStatus.SUCCESS);
                    CheckInBO checkInBO = parseCheckIn((String) result);
                    callback.onResult(1, checkInBO);
                }else if(resultCode == 2) {
                    callback.onResult(2, null);
                }
            }
        });
        HttpManager.getInstance().add(msg);
        callback.onResult(3, null);
    }

    public final static void saveCheckInDate(){
        Calendar calendar = Calendar.getInstance();
        // Year and day of year are joined with no separator or padding, so day 5 adds "5" and day
        // 45 adds "45" after the year digits.
        String date = "" + calendar.get(Calendar.YEAR) + calendar.get(Calendar.DAY_OF_YEAR);
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setStringPref("latest_check_in_date",date);
    }

    /**
     * 解析签到状态返回信息
     */
    private static StatusBO parseStatus(String rst){
        if(TextUtils.isEmpty(rst))return null;
        try {
            JSONObject obj = new JSONObject(rst);
            JSONObject bobj = obj.optJSONObject("data");
            if(bobj == null)return null;
            StatusBO bo = new StatusBO();
            bo.checkedIn = bobj.optInt("isigned");
            bo.continuousDays = bobj.optInt("count");
            // JSON keys differ from field names: isigned, count and isgift fill checkedIn,
            // continuousDays and maxDays. Missing keys read as 0.
            bo.maxDays = bobj.optInt("isgift");
            JSONArray glist = bobj.optJSONArray("giftlist");
            if(glist != null){
                List<GiftBO> gifts = new ArrayList<GiftBO>();
                JSONObject jsong = null;
                for(int i=0;i<glist.length();i++){
                    // JSONArray.get throws JSONException for a null slot, which ends the whole
                    // parse with null. A non-object entry makes the cast throw ClassCastException,
                    // which this method does not catch.
                    jsong = (JSONObject) glist.get(i);
                    if(jsong != null) {
                        GiftBO g = new GiftBO();
                        g.giftName = jsong.optString("type");
                        g.giftType = jsong.optInt("amount");
                        g.giftCount = jsong.optInt("count");
                        g.expireTime = jsong.optLong("signgiftime");
                        gifts.add(g);
                    }
                }
                bo.gifts = gifts;
            }
            // continuousDays must lie in 0..7 inclusive. For example, a count of 8 is reported to
            // the crash handler with the full reply, and null is returned, discarding the gifts
            // parsed above.
            if(bo.continuousDays >= 0 && bo.continuousDays <= 7){
                return bo;
            }else{
                Exception e = new Exception("server return : " + obj.toString());
                MyCrashHandler.getInstance().handleCaught(e);
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析经验列表
     */
    private static SparseArray<String> parseExpList(String rst){
        if(TextUtils.isEmpty(rst))return null;
        try {
            JSONObject obj = new JSONObject(rst);
            JSONObject bobj = obj.optJSONObject("data");
            if(bobj == null)return null;
            String expStr = bobj.optString("explist");
            SparseArray<String> exps = new SparseArray<String>(7);
            // A missing "explist" reads as "", which splits into one empty piece and fails the
            // length check. Exactly seven comma-separated items are required.
            String[] requestExps = expStr.split(",");
            if(requestExps == null || requestExps.length != 7){
                return null;
            }
            for(int i=0;i < requestExps.length;i++){
                String[] ele = requestExps[i].split(":");
                // Items must be in order with 1-based keys: "1:a,2:b,...,7:g" passes, while
                // "2:b,1:a,..." fails at the first item and is reported.
                if(!TextUtils.equals(ele[0],"" + (i+1))){
                    Exception e = new Exception("server return : " + obj.toString());
                    MyCrashHandler.getInstance().handleCaught(e);
                    return null;
                }
                // An item without exactly one colon, such as "3:x:y", is skipped, so the size
                // check below then rejects the list. parseInt cannot fail here, because ele[0]
                // already equals i+1.
                if(ele != null && ele.length == 2){
                    exps.put(Integer.parseInt(ele[0]),ele[1]);
                }
            }
            // Only a full seven-entry array, keyed 1 through 7, is returned.
            if(exps.size() == 7)return exps;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 解析签到信息
     */
    private static CheckInBO parseCheckIn(String rst){
        if(TextUtils.isEmpty(rst))return null;
        try {
            JSONObject obj = new JSONObject(rst);
            JSONObject bobj = obj.optJSONObject("data");
            if(bobj == null)return null;
            CheckInBO bo = new CheckInBO();
            bo.checkedIn = bobj.optInt("isigned");
            bo.continuousDays = bobj.optInt("count");
            // isgift, addstar, star and islimit fill rewardDay, coinReward, bonusType and
            // limitReached; missing keys give 0.
            bo.rewardDay = bobj.optInt("isgift");
            bo.coinReward = bobj.optInt("addstar");
            bo.bonusType = bobj.optInt("star");
            bo.limitReached = bobj.optInt("islimit");
            return bo;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Checks whether double rewards are on and builds a TaskDoublePrize with the invited-friends list.
 * onRawResultContent reads status as a string and converts it to a number. On 200 it parses the
 * raw text again, reads data and friend_list, sets the TaskDoublePrize as the result and returns
 * 1. Any other status sets the status string itself as the result and returns 2, so callers must
 * check the result's type against the return code.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteFriendInfoBean;
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.TaskDoublePrize;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 判断是否双倍奖励中
 *
 */
public class TaskDoubleCheckMsg extends SessionManager.BaseSessionHttpMsg2 {

    public TaskDoubleCheckMsg(final AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.taskDoubleCheckUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject json = new JSONObject(rawResult);
                // getString throws when status is absent and Integer.valueOf throws on non-numeric
                // text; both reach the outer catch, returning 2 with no result set.
                String status = json.getString("status");
                if (Integer.valueOf(status) == 200) {

                    TaskDoublePrize taskDoublePrize = null;
                    // Every field here uses a get method, so one missing key in data, friend_list
                    // or any friend entry throws; the inner catch leaves taskDoublePrize null,
                    // which is still set as the result with a return of 1.
                    try {
                        JSONObject jsonObject = new JSONObject(rawResult);
                        JSONObject dataObject = jsonObject.getJSONObject("data");

                        String isDoble = dataObject.getString("is_double");
                        String reword_rate = dataObject.getString("reword_rate");
                        String progress_rate = dataObject.getString("progress_rate");
                        String nickName = dataObject.getString("nickname");
                        // day_left must be an int value, unlike the other fields, which are read
                        // as strings.
                        int day_left = dataObject.getInt("day_left");

                        JSONObject friendList = dataObject.getJSONObject("friend_list");
                        // count is the server's total, not the array length, so it can differ from
                        // the number of friend entries built.
                        String count = friendList.getString("total");

                        JSONArray listObject = friendList.getJSONArray("list");
                        // An empty list array yields null as the friend list rather than an empty
                        // list.
                        if(listObject!= null && listObject.length()> 0) {
                            ArrayList<InviteFriendInfoBean> inviteFriendInfoBeanArrayList = new ArrayList<>();
                            for (int i = 0; i < listObject.length(); i++) {
                                JSONObject json_data = listObject.getJSONObject(i);
                                String uid = json_data.getString("uid");
                                String nickname = json_data.getString("nickname");
                                String face = json_data.getString("face");
                                // Each entry needs uid, nickname and face; the second constructor
                                // argument is always passed as a fixed empty string.
                                InviteFriendInfoBean inviteFriendInfoBean = new InviteFriendInfoBean(uid, "", nickname, face);
                                inviteFriendInfoBeanArrayList.add(inviteFriendInfoBean);
                            }

                            taskDoublePrize = new TaskDoublePrize(isDoble, reword_rate, progress_rate, count, nickName, day_left, inviteFriendInfoBeanArrayList);
                        }else{
                            taskDoublePrize = new TaskDoublePrize(isDoble, reword_rate, progress_rate, count, nickName, day_left, null);
                        }
                    } catch (Exception e) {
                        taskDoublePrize = null;
                    }

                    setResultObject(taskDoublePrize);
                    return 1;
                }else{
                    // For a non-200 reply the raw status text, for example "500", becomes the
                    // result and the method falls through to 2.
                    setResultObject(status);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}

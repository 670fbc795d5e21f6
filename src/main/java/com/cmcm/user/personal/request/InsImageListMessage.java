/*
 * Fetches one page of a user's image feed and turns it into a Result that holds an expire value
 * and a list of InsDetailsBo, each with its like history. Status 200 returns 1, storing null when
 * data is {} and the parsed Result otherwise. Status 3001 returns 9, and any other status or a
 * JSON error returns 2. The parse walks the imgs array and, for each image, its history array,
 * mapping every history entry to an AnchorFriend.
 */
package com.cmcm.user.personal.request;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.personal.bo.InsDetailsBo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsImageListMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String userId;
    private int page;

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.insImageListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String,String>  stringHashMap = new HashMap<String, String>();
        stringHashMap.put("userid", userId);
        // page is sent as its decimal string.
        stringHashMap.put("page", page + "");
        return stringHashMap;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String rawResultContent) {

        try {
            JSONObject json = new JSONObject(rawResultContent);
            int status = json.optInt("status"); // error status
            if(status==200){
                // data is read as text first, so an empty object {} stores a null result instead
                // of being parsed.
                final String strData = json.getString("data");
                if (strData.equals("{}")) {
                    this.setResultObject(null);
                } else {
                    Result result = new Result();
                    JSONObject dataJson = json.optJSONObject("data");
                    int expire = dataJson.optInt("expire");

                    // getJSONArray throws when imgs is missing, so the whole page fails with 2
                    // instead of returning a partial list.
                    JSONArray jarray = dataJson.getJSONArray("imgs");
                    List<InsDetailsBo> insDetailsBoList = new ArrayList<InsDetailsBo>();

                    for (int arrayIndex = 0; arrayIndex < jarray.length(); ++arrayIndex) {
                        JSONObject object = jarray.getJSONObject(arrayIndex);
                        InsDetailsBo insDetailsBo = new InsDetailsBo();
                        insDetailsBo.id = object.optString("id");
                        insDetailsBo.imgUrl = object.optString("url");
                        // Only an islike value of 1 counts as liked; 0, any other value or a
                        // missing key gives false.
                        insDetailsBo.isLike = object.optInt("islike") == 1;
                        insDetailsBo.numberOfLiker = object.optInt("number");
                        insDetailsBo.postTime = object.optLong("pubtime");
                        // getJSONArray throws when an image has no history array, which fails the
                        // whole response with 2.
                        JSONArray anchorFriendArray = object.getJSONArray("history");
                        List<AccountActionUtil.AnchorFriend> anchorFriendList = new ArrayList<AccountActionUtil.AnchorFriend>();
                        if (anchorFriendArray !=null) {
                            for (int friendIndex = 0; friendIndex < anchorFriendArray.length(); friendIndex++) {
                                JSONObject ainfoObject = anchorFriendArray.getJSONObject(friendIndex);
                                AccountActionUtil.AnchorFriend anchorFriend = new AccountActionUtil.AnchorFriend();
                                anchorFriend.time = ainfoObject.optLong("time");
                                AccountInfo ai = new AccountInfo();
                                ai.uid = ainfoObject.optString("uid");
                                ai.nickName = ainfoObject.optString("nickname");
                                if(ai.nickName == null){
                                    AccountInfo.noop();
                                }
                                ai.headImgUrl = ainfoObject.optString("face");
                                ai.is_verified = ainfoObject.optInt("is_verified");
                                anchorFriend.ainfo = ai;
                                anchorFriendList.add(anchorFriend);
                            }
                        }
                        insDetailsBo.anchorFriends = anchorFriendList;
                        insDetailsBoList.add(insDetailsBo);
                    }
                    // expire and the details are filled only after every image has parsed, so a
                    // failure partway through stores nothing.
                    result.expire = expire;
                    // The Result constructor has already created details, so addAll fills that
                    // fresh list.
                    result.details.addAll(insDetailsBoList);
                    this.setResultObject(result);
                }
                return 1;
            } else if (status == 3001) {
                // 3001 gets its own return code, 9, separate from the general failure code 2.
                return 9;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * details starts as an empty list, so a new Result can be filled without a null check.
     */
    public static class Result {
        public int expire;
        public List<InsDetailsBo> details;

        public Result() {
            details = new ArrayList<InsDetailsBo>();
        }
    }
}

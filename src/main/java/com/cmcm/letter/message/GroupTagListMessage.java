/*
 * Downloads the two-level list of group tags and turns it into GroupTagExpandableInfo items, each
 * holding one top tag and its child tags. The request signs only the signed-in uid. On a 200
 * reply, each entry of data.tags becomes one item, and the whole list is set as the result object.
 */
package com.cmcm.letter.message;

import android.text.TextUtils;

import com.cmcm.letter.view.BO.GroupTagInfo;
import com.cmcm.letter.view.chat.GroupTagLocalConfig;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群标签列表
 */
public class GroupTagListMessage extends SessionManager.BaseSessionHttpMsg2 {

    public GroupTagListMessage(AsyncActionCallback asyncActionCallback) {
        super(false);
        setCallback(asyncActionCallback);
        addSignature();
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GROUP_TAG_LIST_URL;
    }

    @Override
    public Map<String,String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String,String> paramMap = new HashMap<String, String>();
        paramMap.put("uid", AccountManager.getInstance().getUid());
        return SignatureGen.sign(paramMap);
    }

    @Override
    public int onRawResultContent(String result) {
        if(!TextUtils.isEmpty(result)){
            try {
                JSONObject jsonObject = new JSONObject(result);
                int resultCode = jsonObject.optInt("status");
                if(resultCode == 200){ //200
                    List<GroupTagLocalConfig.GroupTagExpandableInfo> groupTagExpandableInfoList = new ArrayList<>();

                    JSONArray parentArray = jsonObject.getJSONObject("data").optJSONArray("tags");
                    for(int i = 0; i < parentArray.length(); i++){
                        JSONObject jsonObject1 = parentArray.optJSONObject(i);
                        // Entries that are not JSON objects are skipped, so the result can be
                        // shorter than the server's array.
                        if(jsonObject1 == null){
                            continue;
                        }
                        GroupTagLocalConfig.GroupTagExpandableInfo groupTagExpandableInfo = new GroupTagLocalConfig.GroupTagExpandableInfo();
                        // optJSONObject hands fromJson a null when level1 is missing or is not an
                        // object.
                        groupTagExpandableInfo.info = GroupTagInfo.fromJson(jsonObject1.optJSONObject("level1"));
                        JSONArray childArray = jsonObject1.optJSONArray("level2");
                        // children is never null: it stays empty when level2 is absent. For
                        // example, an entry with a level1 object and a level2 array of two objects
                        // yields one item with two children.
                        groupTagExpandableInfo.children = new ArrayList<GroupTagInfo>();
                        if(childArray != null){
                            for(int j = 0; j < childArray.length(); j++){
                                groupTagExpandableInfo.children.add(GroupTagInfo.fromJson(childArray.optJSONObject(j)));
                            }
                        }
                        groupTagExpandableInfoList.add(groupTagExpandableInfo);
                    }
                    // This is set even when every entry was skipped, so a 200 reply can deliver an
                    // empty list with result 1.
                    setResultObject(groupTagExpandableInfoList);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}

/*
 * Holds a level-up notice parsed from a JSON array whose first element is an object, and decides
 * whether the notice should be shown. Fields missing from the JSON fall back to defaults in parse.
 */
package com.torrovex.cmvideo.chat.activity;

import android.text.TextUtils;

import com.cmcm.user.account.AccountManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpMsgBean {

    public String type;
    public String text; //升级内容
    public String extend;
    public String url;
    public int sysMsgType = 0;		//1系统消息
    public int whyLvUp = 1;
    public int isShow = 0;				//是否展示 1展示 0 不展示
    public int level = 0;					//升级时的等级
    public long curExp = 0;			//当前经验值
    public long nextExp = 0;			//当前等级和下一个等级的经验
    public long levelStartExp = 0;		//当前等级的起始经验

    /**
     * Returns null for null or empty input, malformed JSON or an empty array, and only the first
     * element is read.
     */
    public static LevelUpMsgBean parse(String jsonStr) {
        LevelUpMsgBean data = null;
        if (TextUtils.isEmpty(jsonStr)) {
            return data;
        }

        JSONArray array;
        JSONObject obj = null;
        try {
            array = new JSONArray(jsonStr);
            obj = (JSONObject) array.get(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (obj != null) {
            data = new LevelUpMsgBean();
            data.text = obj.optString("text", "");
            data.extend = obj.optString("extend", "");
            // The JSON keys differ from the field names (whylvup, isshow, cur_exp and others). A
            // missing level or experience value defaults to 1, not to the field's initial 0.
            data.type = obj.optString("type", "2");
            data.url = obj.optString("url", "");

            data.sysMsgType = obj.optInt("sysMsgType", 0);
            data.whyLvUp = obj.optInt("whylvup", 1);
            data.isShow = obj.optInt("isshow", 0);
            data.level = obj.optInt("level", 1);
            data.curExp = obj.optLong("cur_exp", 1);
            data.nextExp = obj.optInt("next_exp", 1);
            data.levelStartExp = obj.optInt("level_start_exp", 1);
        }

        return data;
    }


    public final boolean isLevelUpVisible () {
        // True only when the notice is flagged to show and its level is above the current
        // account's. Example: level 10 against account level 9 gives true, while 10 against 10
        // gives false. A current account must exist.
        return isShow == 1 && level > AccountManager.getInstance().getCurrentAccount().mUserLevel;
    }

    public final boolean isSystemMessage () {
        return sysMsgType == 1;
    }
}

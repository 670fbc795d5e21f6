/*
 * Requests one page of videos for a battle and turns the JSON reply into bean lists. The
 * constructor stores the query, derives the sort order from the battle type, registers the
 * callback and then calls build(). getGetTextParam serves the six key-value pairs as query
 * parameters, and getPostTextParam serves the same pairs, signed through SignatureGen, as the POST
 * body. onRawResultContent reads the reply and, depending on fetchUserOption, stores either one
 * flat list for the chosen option or a two-element list holding the a and b option lists.
 */
package com.cmcm.battle.message;

import android.text.TextUtils;

import com.cmcm.battle.message.bean.BattleVideoBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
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

public class BattleVideoMsg extends SessionManager.BaseSessionHttpMsg2 {

    /**
     * count per page
     */
    private int pageSize;
    /**
     * user id
     */
    private String userId;
    /**
     * Battle id, sent as the tid parameter.
     */
    private String tid;
    /**
     * battle type
     */
    private String battleType;
    /**
     * page index
     */
    private int page;
    /**
     * 排序方式 根据battleType的前两位赋值
     */
    private String order;

    /**
     * 是否获取用户选择的option的数据, false为都要获取, true为只获取选择的option的数据
     */
    private boolean fetchUserOption;
    /**
     * 用户选择了哪一个option id
     */
    private String optionId;

    public BattleVideoMsg(String userId, String tid, String battleType, int page, boolean fetchUserOption, String optionId, AsyncActionCallback callback) {
        super(true);
        this.userId = userId;
        this.tid = tid;
        this.battleType = battleType;
        this.page = page;
        // Page size is fixed at 20; callers can only choose the page index.
        this.pageSize = 20;
        this.fetchUserOption = fetchUserOption;
        this.optionId = optionId;

        // Only the first two characters of battleType choose the order: "4412" gives prefix "44"
        // and so "hot", "4512" gives "new", and a null or empty type leaves the prefix empty,
        // which also gives "new".
        String typePrefix = "";
        if (!TextUtils.isEmpty(battleType)) {
            typePrefix = battleType.substring(0, 2);
        }
        order = "44".equals(typePrefix) || "46".equals(typePrefix) ? "hot" : "new";

        setCallback(callback);
        // Called last, after every field and the callback are set, so anything build() reads
        // through the parameter getters sees the final values.
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.battleVideoUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> param = new HashMap<>();
        param.put("tid", tid);
        // Concatenating with "" turns a null userId into the text "null" rather than a null map
        // value.
        param.put("uid", userId + "");
        param.put("page", page + "");
        param.put("pagesize", pageSize + "");
        param.put("order", order);
        param.put("option_id", optionId);
        return param;
    }

    @Override
    public String getPostTextParam() {
        // Holds the same keys and values as the GET map; keep the two in step when adding a
        // parameter, since this copy is what SignatureGen.sign receives.
        HashMap<String, String> param = new HashMap<>();
        param.put("tid", tid);
        param.put("uid", userId + "");
        param.put("page", page + "");
        param.put("pagesize", pageSize + "");
        param.put("order", order);
        param.put("option_id", optionId);
        return SignatureGen.sign(param);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject object = new JSONObject(resultContent);
                int status = object.optInt("status");
                if (status == 200) {
                    JSONObject data = object.optJSONObject("data");
                    // A 200 reply without a data object still counts as success, with a null
                    // result object.
                    if (data == null) {
                        setResultObject(null);
                        return 1;
                    }
                    // to get user picked option's videos
                    if (fetchUserOption) {
                        // 用户选择了option后的数据获取
                        String userOption = data.optString("userOption");
                        // The userOption value names the key inside list that holds the picked
                        // option's videos; when userOption is missing it reads as an empty string,
                        // which matches no array unless list has an empty-string key, and
                        // parseVideoList then yields an empty list.
                        JSONObject list = data.optJSONObject("list");
                        if (list == null) {
                            // An absent list still gives an empty list, so callers can iterate
                            // without a null check.
                            setResultObject(new ArrayList<BattleVideoBean>());
                        } else {
                            setResultObject(parseVideoList(list.optJSONArray(userOption)));
                        }
                        return 1;
                    }
                    // 未选择option时的数据列表, 数组0为option a的视频列表, 数组1为option b的视频列表
                    List<List<BattleVideoBean>> videoList = new ArrayList<>();
                    // 后台给过来的数据为null时给空list
                    JSONObject list = data.optJSONObject("list");
                    // Two empty lists keep the layout callers read, index 0 for option a and index
                    // 1 for option b.
                    if (list == null) {
                        videoList.add(new ArrayList<BattleVideoBean>());
                        videoList.add(new ArrayList<BattleVideoBean>());
                    } else {
                        List<BattleVideoBean> aList = parseVideoList(list.optJSONArray("a"));
                        videoList.add(aList);
                        List<BattleVideoBean> bList = parseVideoList(list.optJSONArray("b"));
                        videoList.add(bList);
                    }
                    setResultObject(videoList);

                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    /**
     * Builds a new list from the array, skipping elements that are not JSON objects and beans
     * whose parse returns null; a null array gives an empty list, never null.
     */
    private static List<BattleVideoBean> parseVideoList(JSONArray jsonArray) {
        List<BattleVideoBean> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    BattleVideoBean bean = BattleVideoBean.parse(jsonObject);
                    if (bean != null) {
                        list.add(bean);
                    }
                }
            }
        }
        return list;
    }
}

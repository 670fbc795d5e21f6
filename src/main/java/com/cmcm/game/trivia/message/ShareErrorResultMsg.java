/*
 * Reports share details for a trivia answer to the share-error-result endpoint through
 * BaseTriviaMessage, which adds the encrypted autograph and signs the body. The constructor passes
 * sync=true, stores every argument, registers the callback and calls build last. The reply is
 * parsed into a ShareAnswerErrorResultBean.
 */
package com.cmcm.game.trivia.message;

import com.cmcm.game.trivia.data.ShareAnswerErrorResultBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareErrorResultMsg extends BaseTriviaMessage {

    private String type;
    private String source;
    private String qid;
    private String prize;
    private String inviteCode;
    private String money;
    private String vid;
    private int moneyUnit;

    public ShareErrorResultMsg(String type, String source, String qid, String prize, String inviteCode,
            String money, String vid, int moneyUnit, AsyncActionCallback callback
    ) {
        super(true);
        this.type = type;
        this.source = source;
        this.qid = qid;
        this.prize = prize;
        this.inviteCode = inviteCode;
        this.money = money;
        this.vid = vid;
        this.moneyUnit = moneyUnit;
        this.setCallback(callback);
        // build is called after every field and the callback are set, so anything it reads from
        // them is already assigned.
        this.build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SHARE_ERROR_RESULT_URL;
    }

    @Override
    protected final HashMap<String, String> getExtraParams() {
        Map<String, String> map = new HashMap<>();
        map.put("type", this.type);
        map.put("source", this.source);
        map.put("qid", this.qid);
        map.put("prize", this.prize);
        map.put("uid", AccountManager.getInstance().getUid());
        map.put("invite_code", this.inviteCode);
        map.put("money", this.money);
        map.put("vid", this.vid);
        map.put("money_unit", this.moneyUnit + "");

        return (HashMap<String, String>) map;
    }

    @Override
    public int onRawResultContent(String content) {

        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.optInt("status") == 200) {
                JSONObject node = jsonObject.optJSONObject("data");
                ShareAnswerErrorResultBean resultBean = new ShareAnswerErrorResultBean();
                if (node != null) {
                    resultBean.errorCode = node.optString("share_url");
                    resultBean.errorMessage = node.optString("img_gen");
                }
                setResultObject(resultBean);
                return 1;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }
}

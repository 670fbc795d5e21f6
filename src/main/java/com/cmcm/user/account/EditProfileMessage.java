/*
 * Sends the edited profile held in an AccountInfo as a signed POST body and reports success only
 * when the reply's status field is 200. The constructor joins the interests into one
 * comma-separated string before calling build(), so that text is ready when getPostTextParam reads
 * it together with the account fields. onRawResultContent then parses the reply into code 1 or 2.
 */
package com.cmcm.user.account;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileMessage extends SessionManager.BaseSessionHttpMsg2 {

    private AccountInfo accountInfo;
    /**
     * Interests joined with commas and no trailing comma; it stays empty for an empty list, so an
     * empty interest value is posted.
     */
    private String interestText = "";

    public EditProfileMessage(AccountInfo accountInfo, AsyncActionCallback callback) {
        super(false);
        this.setCallback(callback);
        this.accountInfo = accountInfo;

        // mInterestsList must not be null, since size() is called on it. For items a, b, c the
        // loop builds "a,b,c", adding a comma after every item but the last.
        for (int i = 0; i < accountInfo.mInterestsList.size(); i++) {
            interestText += accountInfo.mInterestsList.get(i);
            if (i != accountInfo.mInterestsList.size() -1) {
                interestText += ",";
            }
        }

        build();
    }

    @Override
    protected Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    protected String getPostTextParam() {
        HashMap<String, String> postParmMap = new HashMap<String, String>();
        postParmMap.put("nickname", accountInfo.nickName);
        postParmMap.put("sex", accountInfo.gender);
        postParmMap.put("birthday", accountInfo.birthday);
        postParmMap.put("usign", accountInfo.sign);
        postParmMap.put("work", accountInfo.work);
        postParmMap.put("school", accountInfo.school);
        postParmMap.put("usign", accountInfo.sign);
        postParmMap.put("interest", interestText);

        // Each show_ flag inverts its hide field: a hidden value posts 0 and a shown one posts 1.
        postParmMap.put("show_birthday", String.valueOf(accountInfo.isHideBirthday ? 0 : 1));
        postParmMap.put("show_interest", String.valueOf(accountInfo.isHideInterest ? 0 : 1));
        postParmMap.put("show_work", String.valueOf(accountInfo.isHideWork ? 0 : 1));
        postParmMap.put("show_school", String.valueOf(accountInfo.isHideSchool ? 0 : 1));
        postParmMap.put("show_distance", String.valueOf(accountInfo.isHideLocation ? 0 : 1));

        return SignatureGen.sign(postParmMap);
    }

    @Override
    protected int onRawResultContent(String result) {
        if (!TextUtils.isEmpty(result)) {
            JSONObject resultJson = null;
            try {
                resultJson = new JSONObject(result);
                int code = resultJson.optInt("status");
                if (code == 200) {
                    setResultObject(null);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Empty text, invalid JSON and any status other than 200 all end here with code 2.
        return 2;
    }

    @Override
    protected String getBaseUrl() {
        return ServerAddressUtils.editProfileUrl;
    }
}

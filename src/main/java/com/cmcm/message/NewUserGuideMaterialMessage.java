/*
 * Posts a signed request carrying a channel to the new-user-guide material endpoint. The reply's
 * data object is parsed into a NewUserGuideInfo with a type and a material id. The constructor
 * stores the channel and callback before build, and getPostTextParam reads that channel.
 */
package com.cmcm.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewUserGuideMaterialMessage
  extends SessionManager.BaseSessionHttpMsg2
{
  private String channel;

  public NewUserGuideMaterialMessage(String channel, AsyncActionCallback callback)
  {
    super(true);
    this.channel = channel;
    setCallback(callback);
    build();
  }

  public String getBaseUrl()
  {
    return ServerAddressUtils.NEW_USER_GUIDE_MATERIAL_URL;
  }

  public Map<String, String> getGetTextParam()
  {
    return null;
  }

  public String getPostTextParam()
  {
    HashMap<String, String> params = new HashMap<>();
    params.put("channel", this.channel);
    return SignatureGen.sign(params);
  }

  public int onRawResultContent(String result)
  {
    // Returns 1, with the info set as the result object, when the data parses. An empty body, bad
    // JSON or a missing data object all end in 2. With data missing, optJSONObject gives null and
    // the next line throws.
    if (!TextUtils.isEmpty(result))
    {
      try
      {
        NewUserGuideInfo info = new NewUserGuideInfo();
        JSONObject data = new JSONObject(result).optJSONObject("data");
        info.type = data.optInt("type");
        info.materialId = data.optString("material_id");
        setResultObject(info);
        return 1;
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return 2;
  }

  public static class NewUserGuideInfo
  {
    public String materialId;
    public int type;
  }
}

/*
 * Sends three notification-setting requests through the shared HttpManager: turn a host's messages
 * on, turn them off, and fetch the current on/off flags. Each static entry method builds a
 * BaseSessionHttpMsg2 subclass and adds it to HttpManager. Each constructor stores its arguments,
 * attaches the caller's callback and then calls build(). The on and off requests send a signed
 * POST body built from their fields plus AppUtil.getDeviceInfo(), while the status request sends
 * only hostid as a GET parameter. Each onRawResultContent parses the JSON reply, returns 1 for
 * success or 2 for failure, and hands any parsed result to setResultObject.
 */
package com.cmcm.notification;

import com.cm.common.http.HttpManager;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifiManagerUtils
{

    /**
     * 用户消息接收开启
     */
    public static void setUserMessageOn(String hostId, int type, String roomId, AsyncActionCallback asyncactioncallback)
    {
        SetUserMessageOn msg = new SetUserMessageOn(hostId, type, roomId, asyncactioncallback);
        HttpManager.getInstance().add(msg);

    }

    public static class SetUserMessageOn extends SessionManager.BaseSessionHttpMsg2
    {

        private String hostId;
        private String messageType;
        private String roomId;

        public SetUserMessageOn(String hostId, int type, String roomId, AsyncActionCallback asyncActionCallback)
        {
            super(false);
            this.hostId = hostId;
            // The int type is kept as its decimal string, so the checks below compare against "2"
            // and "3" as strings.
            this.messageType = String.valueOf(type);
            this.roomId = roomId;
            // setCallback and build() run last, after every field that the request overrides read
            // has been assigned.
            setCallback(asyncActionCallback);
            build();
        }

        @Override
        public String getBaseUrl()
        {
            return ServerAddressUtils.URL_SET_USER_MESSAGE_ON;
        }

        @Override
        public String getPostTextParam()
        {
            HashMap<String, String> map = new HashMap<String, String>();

            map.put("hostid", hostId);
            map.put("type", messageType);
            // A room id is sent only for type 2; for any other type roomId is ignored and may be
            // null.
            if (messageType.equals("2"))
            {
                map.put("rid", roomId);
            }
            // Device info is merged after the request keys, so a device-info entry named hostid,
            // type or rid would overwrite them before the map is signed.
            map.putAll(AppUtil.getDeviceInfo());
            return SignatureGen.sign(map);
        }

        @Override
        public Map<String, String> getGetTextParam()
        {
            // No query parameters; everything goes in the signed POST body.
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult)
        {
            try
            {
                JSONObject jobj = new JSONObject(rawResult);

                int status = jobj.getInt("status");
                if (status == 200)
                {
                    JSONObject object = jobj.getJSONObject("data");
                    // On success the result object is the string at data.code; a 200 reply that
                    // lacks data or code throws JSONException and ends in the failure return.
                    setResultObject(object.getString("code"));
                    return 1;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }  
            // Returns 2 when the JSON fails to parse or carries a status other than
            // 200.
            return 2;
        }
    }

    /**
     * 用户消息接收关闭
     */
    public static void setUserMessageOff(String hostId, int type, String roomId, int startTime, int endTime, AsyncActionCallback asyncactioncallback)
    {
        SetUserMessageOff msg = new SetUserMessageOff(hostId, type, roomId, startTime, endTime, asyncactioncallback);
        HttpManager.getInstance().add(msg);
    }

    public static class SetUserMessageOff extends SessionManager.BaseSessionHttpMsg2
    {
        private String hostId;
        private String messageType;
        private String roomId;
        private int startTime;
        private int endTime;

        public SetUserMessageOff(String hostId, int type, String roomId, int startTime, int endTime, AsyncActionCallback asyncActionCallback)
        {
            super(false);
            this.hostId = hostId;
            this.roomId = roomId;
            this.messageType = String.valueOf(type);
            this.startTime = startTime;
            this.endTime = endTime;
            setCallback(asyncActionCallback);
            build();
        }

        @Override
        public String getBaseUrl()
        {
            return ServerAddressUtils.URL_SET_USER_MESSAGE_OFF;
        }
        
        @Override
        public String getPostTextParam()
        {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("hostid", hostId);
            map.put("type", messageType);
            // 计算当前时区
            int timeZone = Calendar.getInstance().get(Calendar.ZONE_OFFSET) / (1000 * 60 * 60);
            int daylight = Calendar.getInstance().get(Calendar.DST_OFFSET) / (1000 * 60 * 60);
            // Both offsets are whole hours, truncated by integer division (a +5:30 zone gives 5),
            // and are subtracted only for type 3. For example, in UTC+8 without daylight saving,
            // startTime 22 is sent as 14 and startTime 3 as -5, with no wrap into 0..23.
            if (messageType.equals("3"))
            {
                map.put("statstime", String.valueOf(startTime - timeZone - daylight));
                map.put("endtime", String.valueOf(endTime - timeZone - daylight));
            }
            // As in SetUserMessageOn, rid is sent only for type 2.
            if (messageType.equals("2"))
            {
                map.put("rid", roomId);
            }
            map.putAll(AppUtil.getDeviceInfo());
            return SignatureGen.sign(map);
        }

        @Override
        public Map<String, String> getGetTextParam()
        {
            return null;
        }

        @Override
        public int onRawResultContent(String rawResult)
        {
            try
            {
                JSONObject jobj = new JSONObject(rawResult);
                int status = jobj.getInt("status");
                if (status == 200)
                {
                    JSONObject object = jobj.getJSONObject("data");
                    setResultObject(object.getString("code"));
                    return 1;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            // Returns 2 on failure, as SetUserMessageOn does.
            return 2;
        }
    }

    /**
     * 获取所有Push状态
     */
    public static void getAllPushStatus(String hostId, AsyncActionCallback asyncactioncallback)
    {
        GetAllPushStatusMsg msg = new GetAllPushStatusMsg(hostId, asyncactioncallback);
        HttpManager.getInstance().add(msg);
    }

    public static class GetAllPushStatusMsg extends SessionManager.BaseSessionHttpMsg2
    {
        private String hostId;
        /**
         * Codes 0, 1 and 2; 1 and 2 are the values onRawResultContent returns.
         */
        public static int resultUnset = 0;
        public static int resultSuccess = 0 + 1;
        public static int resultFailure = resultSuccess + 1;

        public GetAllPushStatusMsg(String uid, AsyncActionCallback asyncActionCallback)
        {
            super(false);
            this.hostId = uid;
            setCallback(asyncActionCallback);
            build();
        }

        @Override
        public String getBaseUrl()
        {
            return ServerAddressUtils.URL_GET_ALL_PUSH_STATUS;
        }

        @Override
        public String getPostTextParam()
        {
            // This request uses only the GET parameters below, so there is no POST body.
            return null;
        }

        @Override
        public Map<String, String> getGetTextParam()
        {
            Map<String, String> param = new HashMap<String, String>();
            param.put("hostid", hostId);
            return param;
        }

        @Override
        public int onRawResultContent(String rawResult)
        {
            try
            {
                JSONObject json = new JSONObject(rawResult);
                // optInt and optJSONObject do not throw on missing keys: a missing status reads as
                // 0 and so takes the failure return, and missing flags default to 0.
                int status = json.optInt("status");
                if (status == 200)
                {
                    JSONObject object = json.optJSONObject("data");
                    // A 200 reply without a data object still returns 1 but never calls
                    // setResultObject, so success is reported with no NotifiSettingBO set.
                    if (object != null)
                    {
                        NotifiSettingBO data = new NotifiSettingBO();
                        data.followOff = object.optInt("followoff");
                        data.userOff = object.optInt("useroff");
                        data.greetOff = object.optInt("greetoff");
                        data.pushOff = object.optInt("pushoff");
                        setResultObject(data);
                        return 1;
                    }
                    else
                        return 1;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return 2;
        }

    }
}

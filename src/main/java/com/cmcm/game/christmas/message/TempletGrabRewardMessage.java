/*
 * Wraps a reward-grab POST request in an RxJava Observable. grabReward builds the message, and
 * each subscription sets a callback and queues the message with HttpManager. The callback turns
 * result code 1 with a RewardResult into onNext followed by onCompleted, and turns anything else
 * into onError. The body is the idx, the video id, the type and the device info, passed through
 * SignatureGen.sign. onRawResultContent hands the text to parseResult and reports 1 for a parsed
 * result or 2 for null.
 */
package com.cmcm.game.christmas.message;

import com.cm.common.http.HttpManager;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;

public class TempletGrabRewardMessage extends SessionManager.BaseSessionHttpMsg2 {

    public static final String CLASS_NAME = TempletGrabRewardMessage.class
            .getCanonicalName();

    /**
     * The message is created once per grabReward call, outside the OnSubscribe, so two
     * subscriptions to one Observable share the same message and the second replaces its callback.
     */
    public static Observable<RewardResult> grabReward(String idx, String videoId, int type) {
        final TempletGrabRewardMessage message = new TempletGrabRewardMessage(idx, videoId, type);

        return Observable.create(new Observable.OnSubscribe<RewardResult>() {
            @Override
            public void call(final Subscriber<? super RewardResult> subscriber) {
                // The callback is attached before HttpManager.add, so it is already in place when
                // the queued request completes.
                message.setCallback(new AsyncActionCallback() {
                    @Override
                    public void onResult(int resultCode,
                                         Object resultObject) {
                        if (resultCode == 1) {
                            if (resultObject instanceof RewardResult) {
                                subscriber.onNext((RewardResult) resultObject);
                                subscriber.onCompleted();
                            } else {
                                subscriber.onError(new IllegalArgumentException("GrabRewardMessage's response can's cast to RewardResult!"));
                            }
                        } else {
                            subscriber.onError(new IllegalArgumentException("Parse GrabRewardMessage's response error!"));
                        }
                    }
                });
                HttpManager.getInstance().add(message);
            }
        });
    }

    private String idx;
    private String videoId;
    private int type;

    /**
     * The constructor is private, so requests are made only through grabReward, which supplies the
     * callback.
     */
    private TempletGrabRewardMessage(String idx, String videoId, int type) {
        super(false);

        this.idx = idx;
        this.videoId = videoId;
        this.type = type;

        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GRAB_REWARD_URL;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("idx", idx);
        params.put("videoid", videoId);
        params.put("type", String.valueOf(type));
        // Device info is merged after the request fields, so a device entry keyed idx, videoid or
        // type would overwrite that field before signing.
        params.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String content) {
        RewardResult result = parseResult(content);

        if (result == null) {
            setResultObject(null);
            return 2;
        } else {
            setResultObject(result);
            return 1;
        }
    }

    /**
     * Returns null when the JSON is invalid, "data" is missing, or a required field is absent.
     */
    private static RewardResult parseResult(String content) {
        RewardResult result = null;
        try {
            JSONObject jsonObject = new JSONObject(content).getJSONObject("data");

            RewardResult parsed = new RewardResult();
            parsed.grabType = jsonObject.optInt("grabType", 0);
            // grabValue and type use getInt, so a missing value throws and makes the whole parse
            // return null.
            parsed.grabValue = jsonObject.getInt("grabValue");
            parsed.type = jsonObject.getInt("type");
            // When absent, grabType defaults to 0 and totalValue defaults to 1.
            parsed.totalValue = jsonObject.optInt("totalValue", 1);
            result = parsed;

        } catch (JSONException ignore) {
        }

        return result;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // There are no query parameters, because all data travels in the signed POST body.
        return null;
    }

    public static class RewardResult {

        public int grabType;

        public int grabValue;

        public int type;

        public int totalValue;

    }

}

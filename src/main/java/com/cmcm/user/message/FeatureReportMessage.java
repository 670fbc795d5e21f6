package com.cmcm.user.message;

import android.text.TextUtils;

import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports how an upload went (VidInfo.reportFeature, on completion and on error): the video id,
 * the result code and message, the upload service and the sizes and times of the video and cover.
 * Nothing reads the answer, so it only tells success or failure.
 */
public class FeatureReportMessage extends SessionManager.BaseSessionHttpMsg2 {
    private final HashMap<String, String> params = new HashMap<>();

    public FeatureReportMessage(VidInfo info) {
        super(true);
        params.put("vid", info.vid);
        params.put("type", info.getUploadType());
        params.put("code", info.code);
        params.put("msg", info.msg);
        params.put("platform", VidInfo.getPlatformName());
        params.put("vidsize", String.valueOf(info.vidFileSize));
        params.put("coversize", String.valueOf(info.coverFileSize));
        params.put("duration", String.valueOf(info.duration));
        params.put("width", String.valueOf(info.width));
        params.put("height", String.valueOf(info.height));
        params.put("totaltime", String.valueOf(info.totalTime));
        params.put("vidtime", String.valueOf(info.uploadVidTime));
        params.put("covertime", String.valueOf(info.uploadCoverTime));
        setCallback(null);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SERVER + "/feature/report";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                if (new JSONObject(rawResult).optInt("status") == 200) {
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 2;
    }
}

/*
 * Builds a signed POST request for one page of textboard stickers. The JSON reply is parsed into a
 * PublishStickerBean, returning 1 with the bean as the result only when status is 200, and 2
 * otherwise.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.bean.gson.PublishStickerBean;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class WaterMarkMessage extends SessionManager.BaseSessionHttpMsg2 {
    private int page;
    private int pageSize;

    public WaterMarkMessage(int page, int pageSize, AsyncActionCallback callback) {
        super(true);
        this.page = page;
        this.pageSize = pageSize;
        setCallback(callback);
        build();
    }

    @Override
    public String getPostTextParam() {
        // The signed string from SignatureGen.sign is the whole POST body, carrying type, page and
        // pagesize as strings.
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "textboard");
        params.put("page", String.valueOf(page));
        params.put("pagesize", String.valueOf(pageSize));
        return SignatureGen.sign(params);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.waterMarkListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        // Malformed JSON returns 2 without setting a result, and a null bean, as Gson gives for an
        // empty body, also returns 2.
        PublishStickerBean stickerBean;
        try {
            stickerBean = new Gson().
                    fromJson(content, PublishStickerBean.class);
        } catch (JsonSyntaxException e) {
            return 2;
        }
        if (stickerBean != null && stickerBean.status == 200) {
            setResultObject(stickerBean);
            return 1;
        } else {
            return 2;
        }
    }
}

/*
 * Reports batched watch counts for short videos: vids, counts and the source page are merged with
 * device info and signed into one POST body; no callback is set and any reply is accepted.
 */
package com.cmcm.shortvideo.model;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

/**
 * 小视频--上传记录观看数
 */

public class ShortVidWatchMsg extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Values sent as the from field, one for each calling page.
     */
    public final static String FROM_DETAIL_PAGE = "detail"; // 详情页
    public final static String FROM_PERSONAL_PAGE = "myprofile"; //个人中心页
    public final static String FROM_ANCHOR_PAGE = "otherprofile"; //主播页
    public final static String FROM_FOLLOW_PAGE = "follow"; //关注页
    private String mVids;
    private String mNumbers;
    private String mFrom;

    /**
     * @param vids 上报的vid字符串
     * @param numbers 对应纪录的观看数
     * @param from 区分是哪个页面上来的,参见FROM_常量
     */
    public ShortVidWatchMsg(String vids, String numbers, String from) {
        super(false);
        mVids = vids;
        mNumbers = numbers;
        mFrom = from;
        setCallback(null);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.SHORT_VID_WATCH_URL;
    }

    @Override
    public String getPostTextParam() {
        // 生成sign
        HashMap<String, String> parameterMap = new HashMap<String, String>();
        parameterMap.put("vids", mVids);
        parameterMap.put("numbers", mNumbers);
        parameterMap.put("from", mFrom);
        // Device info is added after the three fields, so a device key with the same name replaces
        // one of them; the signed string from SignatureGen is the whole body.
        parameterMap.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(parameterMap);

    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String result) {
        // The raw reply is stored and 1 returned whatever it contains, with no status check.
        setResultObject(result);
        return 1;
    }
}

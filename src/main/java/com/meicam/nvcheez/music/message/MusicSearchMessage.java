/*
 * Paged music search request. ListBaseMessage runs it with the api, callback, params and extra
 * map. This class supplies musicSearchUrl and builds a MusicBean from each JSON item.
 */
package com.meicam.nvcheez.music.message;

import com.cmcm.letter.message.ListBaseMessage;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.meicam.nvcheez.music.bean.MusicBean;

import java.util.Map;

import org.json.JSONObject;

public class MusicSearchMessage extends ListBaseMessage<MusicBean> {
    public MusicSearchMessage(int api, AsyncActionCallback callback, Map params, Map extra) {
        super(api, callback, params,extra);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.musicSearchUrl;
    }

    @Override
    protected MusicBean buildBean(JSONObject jsonObject) {
        return MusicBean.parse(jsonObject);
    }
}

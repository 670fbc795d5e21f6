/*
 * Paged request for music tracks in a category. ListBaseMessage runs the request with the api,
 * callback and params it is given. This class supplies musicListUrl and turns each JSON item into
 * a MusicBean.
 */
package com.meicam.nvcheez.music.message;

import com.cmcm.letter.message.ListBaseMessage;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.meicam.nvcheez.music.bean.MusicBean;

import java.util.Map;

import org.json.JSONObject;

public class MusicListMessage extends ListBaseMessage<MusicBean> {
    public MusicListMessage(int api, AsyncActionCallback callback, Map params) {
        // No extra map is passed, unlike the search message.
        super(api, callback, params,null);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.musicListUrl;
    }

    @Override
    protected MusicBean buildBean(JSONObject jsonObject) {
        return MusicBean.parse(jsonObject);
    }
}

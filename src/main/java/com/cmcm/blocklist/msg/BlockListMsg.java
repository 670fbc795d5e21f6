/*
 * Requests one page of the blocked-user list for a uid and page index, and turns each JSON item
 * into a BlockListBean. It supplies only the endpoint and the item parser to the inherited list
 * message.
 */
package com.cmcm.blocklist.msg;

import android.os.Parcelable;

import com.cmcm.letter.message.ListBaseMessage;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.google.gson.Gson;

import org.json.JSONObject;

public class BlockListMsg extends ListBaseMessage{
    public BlockListMsg(String uid, int index, AsyncActionCallback callback) {
        super(uid, index, callback);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.BLOCK_LIST_URL;
    }

    @Override
    public Parcelable buildBean(JSONObject json) {
        BlockListBean blockListBean = new Gson().fromJson(json.toString(), BlockListBean.class);
        // Every item on this list is blocked, so the flag is forced to true whatever the JSON
        // carried or omitted.
        blockListBean.block = true;
        return blockListBean;
    }
}

/*
 * Shows the free private message notice as a fixed layout. Nothing from the message is bound into
 * it. The view is still tagged with its item, so the adapter can attach a long-click listener and
 * call bind like any other row.
 */
package com.cmcm.privatemessage.adapter.chatitem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.cmcm.shorts.R;

import java.util.List;

/**
 * 免费私信
 */
public class FreeTalkAltItem extends BaseItem {

    FreeTalkAltItem(Context context) {
        super(context);
    }

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_chat_free_talk_alt, parent, false);
        view.setTag(R.id.item_id, this);
        return new FreeTalkAltItemHolder(view);
    }

    /**
     * The layout is static, so binding ignores position and data and leaves the holder as
     * inflated.
     */
    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<PrivateChatMsg> data) {
        //no data
    }

    /**
     * No view references are kept because binding never looks anything up.
     */
    public static class FreeTalkAltItemHolder extends RecyclerView.ViewHolder {
        FreeTalkAltItemHolder(View item) {
            super(item);
        }
    }
}

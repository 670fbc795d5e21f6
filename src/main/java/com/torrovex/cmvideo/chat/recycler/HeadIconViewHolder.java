/*
 * Holds the avatar, rank badge and root view of one head icon row. container is the whole item
 * view, whose width the adapter sets to show or collapse the row.
 */
package com.torrovex.cmvideo.chat.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.cm.imageloader.AsyncCircleImageView;
import com.cmcm.shorts.R;

public class HeadIconViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public AsyncCircleImageView icon;
    public ImageView rankImage;

    public View container;

    private HeadIconAdapter.HeadIconViewHolderCallBack callback;

    public HeadIconViewHolder(View itemView, HeadIconAdapter.HeadIconViewHolderCallBack callback) {
        super(itemView);
        this.callback = callback;
        this.icon = (AsyncCircleImageView) itemView.findViewById(R.id.chat_icon_xx);
        // When the row is bound, the adapter's onBindViewHolder replaces this listener with its
        // own.
        this.icon.setOnClickListener(this);

        this.rankImage = (ImageView) itemView.findViewById(R.id.rank_img);
        this.container = itemView;
    }

    @Override
    public void onClick(View v) {

    }
}

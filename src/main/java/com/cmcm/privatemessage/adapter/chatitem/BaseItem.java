/*
 * Base for every chat row type. A subclass inflates its layout in createViewHolder and fills that
 * holder from the message list in bindViewHolder. PrivateChatAdapter supplies the long-press and
 * video-tap listeners through the final setters. parseVideoContent gives subclasses one shared
 * Gson decode of a video message's JSON.
 */
package com.cmcm.privatemessage.adapter.chatitem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.dialog.VideoForwardDialog;
import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.List;

/**
 * 操作界面元素的基类
 */
public abstract class BaseItem {
    protected Context context;
    public BaseItem(Context context) {
        this.context = context;
    }

    public interface LongClickListener {
        void onTextLongClick(TextView content);
    }

    public interface VideoClickListener {
        void onVideoClick(ImageView videoCover);
    }

    /** A video message's content, or null when it is empty or not a VideoContent's JSON. */
    protected static VideoForwardDialog.VideoContent parseVideoContent(String content) {
        try {
            // Gson reports malformed JSON as JsonParseException or a subclass of it, and that is
            // the only exception caught here.
            return new Gson().fromJson(content, VideoForwardDialog.VideoContent.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * Both listeners stay null until set, so subclasses check them before calling.
     */
    protected LongClickListener longClickListener;
    protected VideoClickListener videoClickListener;
    public final void setLongClickListener(LongClickListener listener) {
        this.longClickListener = listener;
    }
    public final void setVideoClickListener(VideoClickListener videoClickListener) {
        this.videoClickListener = videoClickListener;
    }
    public abstract RecyclerView.ViewHolder createViewHolder(ViewGroup parent);
    public abstract void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<PrivateChatMsg> data);
}

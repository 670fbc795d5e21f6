package com.cmcm.letter.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.letter.view.BO.MsgBO;
import com.cmcm.letter.view.BO.MsgData;
import com.cmcm.shorts.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The conversations of one message-centre page (official senders or strangers): avatar, name, last
 * message, its time and the unread count. A tap opens the chat, a long press deletes it.
 */
public class MsgAdapter extends RecyclerView.Adapter<MsgAdapter.Holder> {

    public enum PAGE_TYPE {
        SYS,
        UN_FOL
    }

    /** Where a tap leads. */
    public enum JUMP_TO {
        TO_SYS,
        TO_NOT_FOLLOW
    }

    public interface OnMessageClickListener {
        void onDeleteClick(View view, int position);

        void onJumpClick(JUMP_TO type, int position);
    }

    private final Context context;
    private final MsgData data;
    private final PAGE_TYPE pageType;
    private final OnMessageClickListener listener;

    public MsgAdapter(Context context, MsgData data, PAGE_TYPE pageType, OnMessageClickListener listener) {
        this.context = context;
        this.data = data;
        this.pageType = pageType;
        this.listener = listener;
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView lastMsg;
        final TextView time;
        final TextView unread;

        Holder(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(R.id.msg_item_avatar);
            name = (TextView) view.findViewById(R.id.msg_item_name);
            lastMsg = (TextView) view.findViewById(R.id.msg_item_last_msg);
            time = (TextView) view.findViewById(R.id.msg_item_time);
            unread = (TextView) view.findViewById(R.id.msg_item_unread);
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.msg_item_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        MsgBO bo = data.getMsgAt(position);
        holder.name.setText(bo.userInfo.userNickName);
        holder.lastMsg.setText(bo.userInfo.lastMsg);
        holder.time.setText(bo.userInfo.lastMsgTime > 0
                ? DateUtils.getRelativeTimeSpanString(bo.userInfo.lastMsgTime) : "");
        holder.unread.setVisibility(bo.unreadCount > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(bo.unreadCount));
        holder.avatar.setImageResource(R.drawable.default_icon);
        if (bo.userInfo.icon != null && !bo.userInfo.icon.isEmpty()) {
            ImageLoader.getInstance().displayImage(bo.userInfo.icon, holder.avatar);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onJumpClick(pageType == PAGE_TYPE.SYS ? JUMP_TO.TO_SYS : JUMP_TO.TO_NOT_FOLLOW,
                            holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) {
                    listener.onDeleteClick(v, holder.getAdapterPosition());
                }
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }
}

/*
 * Draws a message received from the peer: avatar with verification badge, text, an optional coc
 * amount badge and an optional time line. Avatar, verified flag, uid and keyboard listener come
 * from fields the adapter sets before each bind. Content, coc values, showTime and onLineTime come
 * from the message at position. Tapping the avatar opens AnchorAct for the uid and posts a report
 * event. Long-pressing the text hands it to the long-click listener, and tapping it asks the
 * keyboard listener for the keyboard.
 */
package com.cmcm.privatemessage.adapter.chatitem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcm.letter.util.DateUtil;
import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.cmcm.privatemessage.presenter.PrivateChatPresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.view.RoundImageView;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 收到的文本消息
 */
public class ReceiveTextItem extends BaseItem {
    ReceiveTextItem(Context context) {
        super(context);
    }

    public String avatarUrl;
    public boolean verified;
    public String uid;
    public SendTextItem.KeyBoardListener keyBoardListener;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_chat_receive_text, parent, false);
        view.setTag(R.id.item_id, this);
        return new ReceiveTextHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<PrivateChatMsg> data) {
        // Leaves the holder as it was when the position is past the end of the list, for example
        // when a bind arrives after messages shrank.
        if (position >= data.size()) {
            return;
        }
        if (viewHolder instanceof ReceiveTextHolder) {
            final ReceiveTextHolder holder = (ReceiveTextHolder) viewHolder;

            String avatarUrl = this.avatarUrl;
            holder.avatarView.loadImage(avatarUrl, R.drawable.default_icon);
            boolean verified = this.verified;
            int verifyType = verified ? 21 : -1;
            holder.avatarView.setVirefiedType(verifyType);

            String content = data.get(position).content;
            holder.contentText.setText(content);

            int cocType = data.get(position).cocType;
            int cocStatus = data.get(position).cocStatus;
            String cocCount = data.get(position).coc;
            // An empty or "0" count hides the badge, and cocType 2 also hides it. Otherwise type 1
            // shows chat_coc_send and any other type shows chat_coc_received. cocStatus 1 replaces
            // that with chat_coc_expired and dims the badge to half alpha. Example: coc "50",
            // cocType 1, cocStatus 1 gives a visible badge reading expired at alpha 0.5 with "50"
            // as the count.
            if (TextUtils.isEmpty(cocCount) || "0".equalsIgnoreCase(cocCount)) {
                holder.setCocVisibility(View.GONE);
            } else {
                if (cocType == 2) {
                    holder.setCocVisibility(View.GONE);
                } else {
                    holder.setCocVisibility(View.VISIBLE);
                    String cocStatusStr = cocType == 1 ?
                            holder.cocReceiveText.getContext().getString(R.string.chat_coc_send)
                            : holder.cocReceiveText.getContext().getString(R.string.chat_coc_received);

                    if (cocStatus == 1) {
                        holder.cocAccountLayout.setAlpha(0.5f);
                        cocStatusStr = holder.cocReceiveText.getContext()
                                .getString(R.string.chat_coc_expired);
                    } else {
                        // Holders are recycled, so alpha must be reset here. Otherwise a holder
                        // that last showed an expired badge would stay dimmed for an active one.
                        holder.cocAccountLayout.setAlpha(1f);
                    }
                    holder.cocStatusText.setText(cocStatusStr);

                    holder.cocReceiveText.setText(cocCount);
                }
            }

            // The uid is captured per bind. When it is empty, the avatar tap neither opens a page
            // nor posts the report with action 6.
            final String uid = this.uid;
            holder.avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(uid)) {
                        return;
                    }
                    AnchorAct.start(holder.avatarView.getContext(), uid, null, 27);

                    //report
                    PrivateChatPresenter.ReportChatActionEvent action = new PrivateChatPresenter.ReportChatActionEvent();
                    action.action = 6;
                    EventBus.getDefault().post(action);
                }
            });

            final LongClickListener longClickListener = this.longClickListener;
            holder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.onTextLongClick(holder.contentText);
                    }
                    // Returning true consumes the long press even without a listener. Android then
                    // does not also deliver the click, which would request the keyboard.
                    return true;
                }
            });
            final SendTextItem.KeyBoardListener keyBoardListener = this.keyBoardListener;
            holder.contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyBoardListener != null) {
                        keyBoardListener.onKeyBoardRequest();
                    }
                }
            });

            // Multiplying by 1000L makes the product a long, so values above about 2.1 million do
            // not overflow int. The result is formatted relative to the current time.
            PrivateChatMsg msg = data.get(position);
            if (msg.showTime) { //show time
                holder.showTime(View.VISIBLE, DateUtil.formatRelativeDate(msg.onLineTime * 1000L, System.currentTimeMillis()));
            } else {
                // When hidden, the old time text is left in place, because showTime sets the text
                // only for VISIBLE.
                holder.showTime(View.GONE, "");
            }
        }
    }

    public static final class ReceiveTextHolder extends RecyclerView.ViewHolder {
        RoundImageView avatarView;
        TextView contentText;
        TextView cocReceiveText;
        TextView cocStatusText;
        LinearLayout cocAccountLayout;

        private TextView timeText;
        private void setTime(String time) {
            timeText.setText(time);
        }
        /**
         * Visibility is always applied, but the text changes only when it is VISIBLE. GONE and any
         * other value leave the previous text as it was.
         */
        final void showTime(int visibility, String time) {
            timeText.setVisibility(visibility);
            switch (visibility) {
                case View.VISIBLE:
                    setTime(time);
                    break;
                case View.GONE:
                default:
                    break;
            }
        }

        final void setCocVisibility(int type) {
            cocAccountLayout.setVisibility(type);
        }

        /**
         * Each view is looked up once per holder, so repeated binds of a recycled row do not
         * search the view tree again.
         */
        ReceiveTextHolder(View item) {
            super(item);
            timeText = (TextView)itemView.findViewById(R.id.tv_time);
            avatarView = (RoundImageView)itemView.findViewById(R.id.iv_receive_head);
            contentText = (TextView)itemView.findViewById(R.id.tv_receive_text);
            cocReceiveText = (TextView)itemView.findViewById(R.id.tv_coc_receive);
            cocStatusText = (TextView)itemView.findViewById(R.id.tv_coc_status);
            cocAccountLayout = (LinearLayout)itemView.findViewById(R.id.ll_coc_account_status);
        }
    }
}

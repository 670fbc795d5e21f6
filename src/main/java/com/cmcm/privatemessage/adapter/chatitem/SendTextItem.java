/*
 * Binds a sent text message row from the PrivateChatMsg at the given position: its text, delivery
 * state, coc badge and optional timestamp. createViewHolder inflates the layout into a
 * SendTextHolder, and bindViewHolder refills it on each bind. It sets each view's visible and
 * hidden state explicitly because holders are recycled between rows. A long press hands the text
 * view to the inherited long click listener, and a tap asks for the keyboard. Tapping the failed
 * icon first switches the row to the sending state, then passes the position and message to the
 * resend callback.
 */
package com.cmcm.privatemessage.adapter.chatitem;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.letter.util.DateUtil;
import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.cmcm.shorts.R;

import java.util.List;

public class SendTextItem extends BaseItem {

    /**
     * These public listeners are copied into each row at bind time. A row bound before an
     * assignment keeps the old value until it is rebound.
     */
    public SendTextItem.ClickListener clickListener;
    public SendTextItem.KeyBoardListener keyBoardListener;

    SendTextItem(Context context) {
        super(context);
    }

    @Override public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.item_chat_send_text, parent, false);
        root.setTag(R.id.item_id, this);
        return new SendTextHolder(root);
    }

    @Override public final void bindViewHolder(RecyclerView.ViewHolder holder, final int pos, List<PrivateChatMsg> data) {
        // Both bounds are checked, and a null message also ends the bind; either way the holder
        // keeps its previous contents.
        if (pos < 0 || pos >= data.size()) return;
        if (holder instanceof SendTextHolder) {
            final SendTextHolder realHolder = (SendTextHolder)holder;
            PrivateChatMsg msg = data.get(pos);
            if (msg == null) return;

            String content = data.get(pos).content;
            realHolder.contentText.setText(content);
            // msgStatus decides which of the spinner, the read label and the failed icon is shown.
            realHolder.updateSendStatus(data.get(pos).msgStatus);

            int cocType = data.get(pos).cocType;
            int cocStatus = data.get(pos).cocStatus;
            String cocCountStr = data.get(pos).coc;
            // On sent rows only coc types 1 and 3 get a badge, and only with a non-empty coc other
            // than "0". Example: coc "5", cocType 3, cocStatus 0 shows chat_coc_received at full
            // opacity. With cocStatus 1 it shows chat_coc_expired at 0.5 alpha, and cocType 2
            // hides the badge.
            if (!TextUtils.isEmpty(cocCountStr) && !"0".equalsIgnoreCase(cocCountStr)) {
                if (cocType == 1 || cocType == 3) {
                    realHolder.setCocVisibility(View.VISIBLE);
                    String typeText;
                    if (cocType == 1) {
                        typeText = realHolder.cocSpentText.getContext().getString(R.string.chat_coc_send);
                    } else {
                        typeText = realHolder.cocSpentText.getContext().getString(R.string.chat_coc_received);
                    }

                    String statusText = typeText;
                    if (cocStatus == 1) {
                        statusText = realHolder.cocSpentText.getContext().getString(R.string.chat_coc_expired);
                        // Half opacity marks the expired badge. The else branch resets alpha so a
                        // recycled holder doesn't stay dimmed.
                        realHolder.cocStatusLayout.setAlpha(0.5f);
                    } else {
                        realHolder.cocStatusLayout.setAlpha(1f);
                    }

                    realHolder.cocStatusText.setText(statusText);
                    realHolder.cocSpentText.setText(cocCountStr);
                } else {
                    realHolder.setCocVisibility(View.GONE);
                }
            } else {
                realHolder.setCocVisibility(View.GONE);
            }

            final LongClickListener longClickListener = SendTextItem.this.longClickListener;
            realHolder.contentText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.onTextLongClick(realHolder.contentText);
                    }
                    //长按copy不再触发点击事件
                    return true;
                }
            });

            final KeyBoardListener keyBoardListener = SendTextItem.this.keyBoardListener;
            realHolder.contentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (keyBoardListener != null) {
                        keyBoardListener.onKeyBoardRequest();
                    }
                }
            });

            // pos and msg1 are fixed at bind time. If the list shifts before the tap, the callback
            // still gets these values until the row is rebound.
            final PrivateChatMsg msg1 = data.get(pos);
            final ClickListener clickListener1 = this.clickListener;
            realHolder.failedIcon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // With no callback set, the tap is ignored and the failed icon stays visible.
                    if (clickListener1 == null) return;
                    // Switching to the sending state first gives instant feedback and hides the
                    // failed icon, so it can't be tapped again until the status changes.
                    realHolder.updateSendStatus(0);
                    clickListener1.onResend2(pos, msg1);
                }
            });
            PrivateChatMsg chatMsg = data.get(pos);
            if (chatMsg.showTime) {
                // Seconds times 1000L gives milliseconds, computed in long arithmetic and
                // formatted relative to the current time.
                realHolder.updateTime(View.VISIBLE, DateUtil.formatRelativeDate(chatMsg.onLineTime * 1000L, System.currentTimeMillis()));
            } else {
                realHolder.updateTime(View.GONE, "");
            }
        }
    }

    /**
     * Called with the list index and message of a failed row whose resend icon was tapped.
     */
    public interface ClickListener {
        public void onResend2(int index, PrivateChatMsg model);
    }

    /**
     * Called when the sent text gets a single tap.
     */
    public interface KeyBoardListener {
        public void onKeyBoardRequest();
    }

    /**
     * Holds the row's child views, looked up once per holder.
     */
    public static class SendTextHolder extends RecyclerView.ViewHolder {
        private TextView timeText;
        TextView contentText;
        private TextView readStatusText;
        ImageView failedIcon;
        private ProgressBar loadingBar;
        TextView cocSpentText;
        TextView cocStatusText;
        LinearLayout cocStatusLayout;

        SendTextHolder(View itemView) {
            super(itemView);
            timeText = (TextView)itemView.findViewById(R.id.tv_time);
            contentText = (TextView)itemView.findViewById(R.id.tv_send_text);
            readStatusText = (TextView)itemView.findViewById(R.id.tv_read_status);
            failedIcon = (ImageView)itemView.findViewById(R.id.iv_send_failed);
            loadingBar = (ProgressBar)itemView.findViewById(R.id.pb_loading);
            cocSpentText = (TextView) itemView.findViewById(R.id.tv_coc_spent);
            cocStatusText = (TextView) itemView.findViewById(R.id.tv_coc_status);
            cocStatusLayout = (LinearLayout) itemView.findViewById(R.id.ll_coc_account_status);
        }

        private void setTimeText(String time) {
            timeText.setText(time);
        }

        final void updateTime(int visibility, String time) {
            timeText.setVisibility(visibility);
            // Text is written only when the label is visible; a hidden label keeps stale text that
            // nobody sees.
            if (visibility == View.VISIBLE) {
                setTimeText(time);
            }
        }

        final void setCocVisibility(int visibility) {
            cocStatusLayout.setVisibility(visibility);
        }

        // 0: sending, 1: unread, 2: read, 3 and others: failed
        final void updateSendStatus(int status) {
            // Each branch sets all three indicators, so no earlier state leaves its view showing,
            // and only states 1 and 2 write the label text. Example: status 3 or 7 hides the
            // spinner and the label and shows the failed icon.
            switch (status) {
                case 0:
                    loadingBar.setVisibility(View.VISIBLE);
                    readStatusText.setVisibility(View.GONE);
                    failedIcon.setVisibility(View.GONE);
                    break;

                case 1:
                    readStatusText.setText(readStatusText.getContext().getResources().getString(R.string.chat_send_unread));
                    loadingBar.setVisibility(View.GONE);
                    readStatusText.setVisibility(View.VISIBLE);
                    failedIcon.setVisibility(View.GONE);
                    break;

                case 2:
                    readStatusText.setText(readStatusText.getContext().getResources().getString(R.string.chat_send_read));
                    loadingBar.setVisibility(View.GONE);
                    readStatusText.setVisibility(View.VISIBLE);
                    failedIcon.setVisibility(View.GONE);
                    break;

                case 3:
                    loadingBar.setVisibility(View.GONE);
                    readStatusText.setVisibility(View.GONE);
                    failedIcon.setVisibility(View.VISIBLE);
                    break;

                default:
                    loadingBar.setVisibility(View.GONE);
                    readStatusText.setVisibility(View.GONE);
                    failedIcon.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}

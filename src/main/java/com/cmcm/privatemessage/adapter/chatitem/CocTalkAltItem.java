/*
 * Renders the coc notice row. Its text comes from cocCount, cocLabel and cocUid, which the adapter
 * copies in before each bind, not from the message list, so every coc row shows the same values.
 * The row hides itself when the count is empty or "0". Its underlined how-to link opens the page
 * named by the label and then posts a chat action report on the default EventBus.
 */
package com.cmcm.privatemessage.adapter.chatitem;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.notification.ActivityAct;
import com.cmcm.privatemessage.bean.PrivateChatMsg;
import com.cmcm.privatemessage.presenter.PrivateChatPresenter;
import com.cmcm.shorts.R;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * 收到的coc私信提示
 */
public class CocTalkAltItem extends BaseItem {
    CocTalkAltItem(Context context) {
        super(context);
    }

    public String cocCount;
    public String cocLabel;
    public String cocUid;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_chat_coc_talk_alt, parent, false);
        // Tagging the view with this item lets PrivateChatAdapter find it and set the coc fields
        // before bindViewHolder runs.
        view.setTag(R.id.item_id, this);
        return new ReceiveCocAltHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, List<PrivateChatMsg> data) {
        if (viewHolder instanceof ReceiveCocAltHolder) {
            final ReceiveCocAltHolder holder = (ReceiveCocAltHolder)viewHolder;

            final String uid = cocUid;
            String count = cocCount;

            // The whole row is hidden when the count is empty or "0". Example: "0" sets it GONE.
            // "12" makes it visible with chat_receive_coc formatted from "12" and the uid.
            if (TextUtils.isEmpty(count) || "0".equalsIgnoreCase(count)) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
                String finalText = holder.cocText.getContext()
                        .getString(R.string.chat_receive_coc, count, uid);
                holder.cocText.setText(finalText);
            }

            // The label is captured at bind time, so a later change to cocLabel reaches the link
            // only after the row is bound again.
            final String label = cocLabel;
            // ORs the underline flag into the existing paint flags, so bold and other flags stay,
            // and repeating it on every bind changes nothing.
            holder.howToText.getPaint().setFlags(holder.howToText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.howToText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With an empty label the tap does nothing at all, and no report is posted
                    // either.
                    if (TextUtils.isEmpty(label)) {
                        return;
                    }
                    ActivityAct.openPage(holder.howToText.getContext(), label, false);

                    //report
                    PrivateChatPresenter.ReportChatActionEvent action = new PrivateChatPresenter.ReportChatActionEvent();
                    // The report event with action 4 is posted only after the page has been
                    // opened.
                    action.action = 4;
                    EventBus.getDefault().post(action);
                }
            });
        }
    }

    public static final class ReceiveCocAltHolder extends RecyclerView.ViewHolder {
        final TextView cocText;
        final TextView howToText;

        ReceiveCocAltHolder(View item) {
            super(item);
            cocText = (TextView)itemView.findViewById(R.id.tv_receive_coc_alt);
            howToText = (TextView)itemView.findViewById(R.id.tv_how_to);
        }
    }
}

/*
 * Feeds a RecyclerView with the trivia chat list, where each BaseTriviaBean reports its own view
 * type. onCreateViewHolder turns that type into an inflated layout and holder. onBindViewHolder
 * passes the bean at that position to the holder's bind, so the cast there requires every holder
 * to be a TriviaBaseViewHolder. The list lives in the public items field, which the caller fills
 * or replaces directly.
 */
package com.cmcm.live.adpter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cmcm.live.bean.BaseTriviaBean;
import com.cmcm.live.viewholder.TriviaBaseViewHolder;
import com.cmcm.live.viewholder.TriviaBlankViewHolder;
import com.cmcm.live.viewholder.TriviaMsgViewHolder;
import com.cmcm.shorts.R;

import java.util.List;

public class TriviaMsgAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Set by the caller; getItemCount treats null as an empty list.
     */
    public List<BaseTriviaBean> items;

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return null == items ? 0 : items.size();
    }

    public TriviaMsgAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case BaseTriviaBean.TYPE_BLANK:
                // Inflates with attachToRoot false, because RecyclerView attaches the row view
                // itself.
                TriviaBlankViewHolder blankViewHolder = new TriviaBlankViewHolder(
                        LayoutInflater.from(context).inflate(R.layout.trivia_chat_msg_blank, parent, false));
                return blankViewHolder;
            case BaseTriviaBean.TYPE_CHAT:
                TriviaMsgViewHolder chatHolder = new TriviaMsgViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.trivia_chat_item_layout, parent, false));

                return chatHolder;
            default:
                break;
        }

        return null;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TriviaBaseViewHolder) holder).bind(items.get(position));
    }
}

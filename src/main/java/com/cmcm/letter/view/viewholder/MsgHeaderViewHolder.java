/*
 * Holds the message list header: five tappable containers and their badge TextViews.
 * MessageViewHolderBuilder fills the badges through the static setBadgeCount.
 */
package com.cmcm.letter.view.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cmcm.letter.view.fragment.MsgRongFragment;
import com.cmcm.shorts.R;

public class MsgHeaderViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    /**
     * The owning fragment is kept so that click handling can check whether its activity is still
     * alive.
     */
    public MsgRongFragment fragment;
    public TextView fansTv;
    public TextView likesTv;
    public TextView commentTv;
    public TextView majorityTv;
    public TextView friendTv;

    /**
     * All five containers share this holder as their click listener, so onClick receives every
     * header tap.
     */
    public MsgHeaderViewHolder(MsgRongFragment fragment, View view) {
        super(view);
        this.fragment = fragment;
        view.findViewById(R.id.fans_container).setOnClickListener(this);
        view.findViewById(R.id.likes_container).setOnClickListener(this);
        view.findViewById(R.id.comment_container).setOnClickListener(this);
        view.findViewById(R.id.majority_container).setOnClickListener(this);
        view.findViewById(R.id.friend_container).setOnClickListener(this);
        fansTv = (TextView) view.findViewById(R.id.fans_tv);
        likesTv = (TextView) view.findViewById(R.id.likes_tv);
        commentTv = (TextView) view.findViewById(R.id.comment_tv);
        majorityTv = (TextView) view.findViewById(R.id.majority_tv);
        friendTv = (TextView) view.findViewById(R.id.friend_tv);
    }

    @Override
    public void onClick(View v) {
        if (fragment != null && fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            fragment.getActivity().isDestroyed();
        }

    }

    /**
     * Chooses a badge form from the count. 0 hides the badge, 1 to 9 shows the digit on an oval,
     * 10 to 999 shows the number on a rectangle, and anything above 999 shows 999+. For example,
     * 42 shows 42 on a rectangle. A negative count matches no branch and leaves the badge as it
     * was. A null view is skipped.
     */
    static void setBadgeCount(TextView text, long count) {
        if (text == null) {
            return;
        }

        if (count == 0) {
            text.setVisibility(View.GONE);
        } else if (0 < count && count <= 9) {
            text.setVisibility(View.VISIBLE);
            text.setText(String.valueOf(count));
            text.setBackgroundResource(R.drawable.message_red_dot_oval);
        } else if (10 <= count && count <= 999) {
            text.setVisibility(View.VISIBLE);
            text.setText(String.valueOf(count));
            text.setBackgroundResource(R.drawable.message_red_dot_rect);
        } else if (999 < count) {
            text.setVisibility(View.VISIBLE);
            text.setText("999+");
            text.setBackgroundResource(R.drawable.message_red_dot_rect);
        }
    }
}

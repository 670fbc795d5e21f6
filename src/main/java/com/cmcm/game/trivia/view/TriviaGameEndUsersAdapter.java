/*
 * A scrolling list adapter for game winners. setWinners copies the given winners into its own list
 * and refreshes the list. Each row shows the winner's avatar, nickname and money amount. The
 * amount is formatted by moneyMode and prefixed with moneyPrefix. onCreateViewHolder inflates a
 * row, and UserViewHolder caches that row's subviews. onBindViewHolder fills those subviews and
 * sends row clicks to itemClickListener, which callers assign directly.
 */
package com.cmcm.game.trivia.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.util.StringUtil;
import com.cmcm.BloodEyeApplication;
import com.cmcm.game.trivia.data.TriviaTopWinnersBo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class TriviaGameEndUsersAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Created once in the constructor and refilled in place by setWinners, so the adapter keeps
     * its own copy and later changes to the caller's list don't show until setWinners is called
     * again.
     */
    private ArrayList<TriviaTopWinnersBo> winners;
    /**
     * Package-visible so the owner can assign it directly; while it is null, row clicks do
     * nothing.
     */
    RecyclerViewOnclickListener itemClickListener = null;
    /**
     * 0 selects compact formatting with the prefix attached directly; any other value selects
     * trimmed-decimal formatting with a space after the prefix.
     */
    private int moneyMode;
    private String moneyPrefix;

    public TriviaGameEndUsersAdapter(Context context, int moneyMode, String moneyPrefix) {
        this.context = context;
        this.winners = new ArrayList<>();
        this.moneyMode = moneyMode;
        this.moneyPrefix = moneyPrefix;
    }

    /**
     * A null list is ignored and the current rows stay; an empty list clears every row.
     */
    public final void setWinners(List<TriviaTopWinnersBo> list) {
        if (list == null) {
            return;
        }
        if (this.winners != null) {
            this.winners.clear();
            this.winners.addAll(list);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return this.winners.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // No parent is passed, so the row's root layout params from XML are not applied by
        // inflation.
        View view = View.inflate(this.context, R.layout.item_trivia_game_endusers, null);
        UserViewHolder viewHolder = new UserViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        UserViewHolder userViewHolder = (UserViewHolder) viewHolder;
        if (userViewHolder != null && i >= 0) {
            // A position past the end of the list leaves the holder showing whatever it was last
            // bound to.
            if (i > this.winners.size() - 1) {
                return;
            }
            final TriviaTopWinnersBo bo = this.winners.get(i);
            // On screens narrower than 720 pixels, the row padding is removed and the avatar is
            // forced to a 40dp square.
            if (BloodEyeApplication.screenWidth < 720) {
                userViewHolder.layout.setPadding(0,0,0,0);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(DimenUtils.dpToPx(40),DimenUtils.dpToPx(40));
                userViewHolder.avatar.setLayoutParams(p);
            }
            userViewHolder.avatar.loadImage(bo.face, R.drawable.recommend_card_default_avatar);
            userViewHolder.nameText.setText(bo.nickname);
            if (moneyMode == 0) {
                userViewHolder.moneyText.setText(moneyPrefix + StringUtil.formatCompact(bo.money,0));
            } else {
                userViewHolder.moneyText.setText(moneyPrefix + " " + StringUtil.formatTrimmedDecimal(bo.money));
            }
            // The click listener captures this position's winner; rebinding the holder replaces
            // it, so a click always reports the row's current winner.
            userViewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    if (TriviaGameEndUsersAdapter.this.itemClickListener != null) {
                        TriviaGameEndUsersAdapter.this.itemClickListener.onItemClick(bo);
                    }
                }
            });
        }
    }

    static final class UserViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private RoundImageView avatar;
        private TextView nameText;
        private TextView moneyText;
        private View rootView;

        public UserViewHolder(View v) {
            super(v);
            this.rootView = v;
            this.layout = (LinearLayout) v.findViewById(R.id.item_user_layout);
            this.avatar = (RoundImageView) v.findViewById(R.id.item_user_head);
            this.nameText = (TextView) v.findViewById(R.id.item_user_name);
            this.moneyText = (TextView) v.findViewById(R.id.item_user_money);
        }
    }

    public interface RecyclerViewOnclickListener {
        void onItemClick(TriviaTopWinnersBo triviaTopWinnersBo);
    }
}

/*
 * Fills the top section of a battle screen from a BattleInfoBean: whether the group area is shown,
 * the two progress bars, the hot labels, and which side shows the current user's selection mark
 * and avatar. The constructor only sizes the two-slot view arrays; the caller must assign context,
 * progressContainer, emptyView and every array element before calling bind. Slot 0 maps to group a
 * and slot 1 to group b.
 */
package com.cmcm.battle.presenter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.imageloader.AsyncCircleImageView;
import com.cmcm.battle.message.bean.BattleInfoBean;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.NicknameVerifiedTextView;
import com.cmcm.util.UserUtils;

public class BattleTopPresenter {

    public View rootView;
    public Context context;
    public BattleInfoBean battleInfo;
    public ProgressBar[] progressBars;
    public LinearLayout progressContainer;
    public TextView titleView;
    public TextView subtitleView;
    public TextView[] nameViews;
    public NicknameVerifiedTextView nicknameView;
    public TextView[] hotViews;
    public AsyncCircleImageView[] avatarViews;
    public View emptyView;
    public View[] selectedMarkViews;
    public View[] groupViews;

    /**
     * Arrays get length 2 but their elements stay null until the owner fills them.
     */
    public BattleTopPresenter(View rootView) {
        nameViews = new TextView[2];
        progressBars = new ProgressBar[2];

        hotViews = new TextView[2];
        this.rootView = rootView;
        this.avatarViews = new AsyncCircleImageView[2];
        this.selectedMarkViews = new View[2];
        this.groupViews = new View[2];
    }

    /**
     * Requires both groups in battleInfo and all views wired; only the views touched by the branch
     * taken change, so the others keep whatever an earlier bind set.
     */
    public final void bind(BattleInfoBean battleInfo) {
        // Before the user picks a side and while the battle runs, the group rows and marks are
        // hidden and the progress area loses its top margin; emptyView is left as it is.
        if (!battleInfo.hasSelectedGroup() && !battleInfo.isOver) {
            groupViews[0].setVisibility(View.GONE);
            groupViews[1].setVisibility(View.GONE);
            selectedMarkViews[0].setVisibility(View.GONE);
            selectedMarkViews[1].setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) progressContainer.getLayoutParams())
                    .setMargins(0, 0, 0, 0);
            return;
        }

        groupViews[0].setVisibility(View.VISIBLE);
        groupViews[1].setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup.MarginLayoutParams) progressContainer.getLayoutParams())
                .setMargins(0, DimenUtils.dpToPx(20.0F), 0, 0);


        BattleInfoBean.Group aGroup = battleInfo.groups.get(0);
        BattleInfoBean.Group bGroup = battleInfo.groups.get(1);
        int aSort = aGroup.sort;
        int bSort = bGroup.sort;
        // Bars show each side's share of the combined sort score using integer division: scores 3
        // and 1 give 75 and 25, while 1 and 2 give 33 and 66.
        int sort = aSort + bSort;
        if (sort == 0) {
            progressBars[0].setProgress(0);
            progressBars[1].setProgress(0);
        } else if (aSort == 0) {
            progressBars[0].setProgress(0);
            progressBars[1].setProgress(30);
        } else if (bSort == 0) {
            progressBars[0].setProgress(30);
            progressBars[1].setProgress(0);
        } else {
            progressBars[0].setProgress(aSort * 100 / sort);
            progressBars[1].setProgress(bSort * 100 / sort);
        }
        hotViews[0].setText(context.getString(R.string.battle_hot,
                UserUtils.formatDouble(aSort)));
        hotViews[1].setText(context.getString(R.string.battle_hot,
                UserUtils.formatDouble(bSort)));

        // Group a is checked first, so if both flags were set only slot 0 is marked; if neither is
        // set the marks and avatars are left untouched.
        if (aGroup.isSelected) {
            selectedMarkViews[0].setVisibility(View.VISIBLE);
            selectedMarkViews[1].setVisibility(View.GONE);
            // Loads the current account's head image into the selected side, with default_icon as
            // the fallback.
            avatarViews[0].loadImage(AccountManager.getInstance()
                    .getCurrentAccount().headImgUrl, R.drawable.default_icon);
        } else if (bGroup.isSelected) {
            selectedMarkViews[0].setVisibility(View.GONE);
            selectedMarkViews[1].setVisibility(View.VISIBLE);
            avatarViews[1].loadImage(AccountManager.getInstance()
                    .getCurrentAccount().headImgUrl, R.drawable.default_icon);
        }
    }
}

/*
 * RecyclerView adapter over the users list, which starts empty and is read directly by binding,
 * clicks and getItemCount. Each row shows age, name, avatar, gender and a hot score, with the
 * score's number colored by source. Tapping a row sends logged-out users to login and the current
 * user to their own profile. Anyone else's profile is opened, and a shorts_battle_userclick event
 * is reported.
 */
package com.cmcm.battle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.common.DimenUtils;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.message.bean.BattleUserBean;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class BattleUserAdapter extends RecyclerView.Adapter{

    /**
     * Rows follow this list by position; after changing it, the adapter must be notified for rows
     * to refresh.
     */
    List<BattleUserBean> users = new ArrayList<>();
    Context context;
    String source;
    String battleId;

    public BattleUserAdapter(Context context, String source, String battleId){
        this.context = context;
        this.source = source;
        this.battleId = battleId;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_battle_user,parent,false);
        ViewHolder viewHolder = new ViewHolder(itemView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        final BattleUserBean bean = users.get(position);
        viewHolder.ageView.setText(bean.age);
        viewHolder.nameView.setText(bean.uname);
        viewHolder.avatarView.loadImage(bean.face, R.drawable.short_setup_defoult_icn);
        viewHolder.avatarView.setVirefiedType(bean.isVerified);
        viewHolder.avatarView.setLabelSize(DimenUtils.dp2px(context, 12), DimenUtils.dp2px(context, 12));
        // The number is found with indexOf, so the span covers its first occurrence in the
        // formatted battle_user_hot string.
        String hotText = UserUtils.formatDouble(bean.hot);
        String battleText = context.getResources().getString(R.string.battle_user_hot, hotText);
        SpannableString spannableString = new SpannableString(battleText);
        int start = battleText.indexOf(hotText);
        int end = start+hotText.length();
        // Only an exact, case-sensitive "a" selects blue 0xff217fff; any other source, including
        // null, gives red 0xffff2e2e.
        spannableString.setSpan(new ForegroundColorSpan("a".equals(source)?0xff217fff:0xffff2e2e),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        viewHolder.hotView.setText(spannableString);
        // sex "0" shows the girl icon on a red age badge and "1" the man icon on a blue badge. Any
        // other value, including null, hides the icon and keeps the red badge.
        if ("0".equals(bean.sex)) {
            viewHolder.genderView.setVisibility(View.VISIBLE);
            viewHolder.genderView.setImageResource(R.drawable.short_profile_girl_icn);
            viewHolder.ageContainer.setBackgroundResource(R.drawable.user_profile_age_red_bg);
        } else if ("1".equals(bean.sex)) {
            viewHolder.genderView.setVisibility(View.VISIBLE);
            viewHolder.genderView.setImageResource(R.drawable.short_profile_man_icn);
            viewHolder.ageContainer.setBackgroundResource(R.drawable.user_profile_age_blue_bg);
        } else {
            viewHolder.genderView.setVisibility(View.GONE);
            viewHolder.ageContainer.setBackgroundResource(R.drawable.user_profile_age_red_bg);
        }
        // Each bind sets a new listener, replacing the one left from the row's previous data.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(context, 0, 1);
                    return;
                }
                // The uid is read from users when the click happens, using the position captured
                // at bind time.
                String uid = users.get(position).uid;
                // A case-insensitive match with the logged-in uid opens the user's own profile
                // with -1 and returns before tracking. Only taps on other users are reported.
                if (uid.equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                    AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
                    return;
                }
                AnchorAct.start(context, uid, null, 0);

                // types is 1 when source equals "a" ignoring case, otherwise 2.
                new BaseTracerImpl("shorts_battle_userclick")
                        .put("battleid", battleId)
                        .put("types", "a".equalsIgnoreCase(source) ? 1 : 2)
                        .put("fuserid", uid)
                        .report();
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }


    /**
     * Holds a row's views, looked up once when the item view is created, so each bind avoids
     * repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public TextView hotView;
        public TextView nameView;
        public RoundImageView avatarView;
        public ImageView genderView;
        public View ageContainer;
        public TextView ageView;
        public ViewHolder(View itemView) {
            super(itemView);
            hotView = (TextView)itemView.findViewById(R.id.battle_user_hot);
            nameView = (TextView)itemView.findViewById(R.id.battle_user_name);
            avatarView = (RoundImageView)itemView.findViewById(R.id.battle_user_avatar);
            genderView = (ImageView)itemView.findViewById(R.id.battle_user_gender);
            ageContainer = itemView.findViewById(R.id.battle_age_container);
            ageView = (TextView) itemView.findViewById(R.id.battle_user_age);
        }
    }
}

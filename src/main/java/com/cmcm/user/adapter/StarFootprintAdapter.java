/*
 * Shows a list of star footprints as fixed-size cards with avatar, verification badge, live and
 * active markers, name and level badge. Each item is cast to StarFootprintBO when bound, and its
 * uid is stored as the card's tag. A tap opens the anchor screen, taking one launch path when the
 * uid is the signed-in user's own and another for anyone else. The host activity is held only
 * weakly, so the adapter does not keep it alive.
 */
package com.cmcm.user.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.footprint.presenter.bo.BaseFootprintBO;
import com.cmcm.user.footprint.presenter.bo.StarFootprintBO;
import com.cmcm.user.view.RoundImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public class StarFootprintAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<BaseFootprintBO> footprints = null;
    /**
     * If the activity has been collected, activityRef.get() yields null and that null is what the
     * click handler passes to AnchorAct.
     */
    private WeakReference<BaseActivity> activityRef = null;
    public StarFootprintAdapter(BaseActivity activity, List<BaseFootprintBO> list) {
      activityRef = new WeakReference<BaseActivity>(activity);
        footprints = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the application context and no parent; the holder sets explicit layout
        // params afterwards.
        View view = LayoutInflater.from(BloodEyeApplication.getInstance()).
                inflate(R.layout.item_anchor_star_footprint, null);
        FootprintViewHolder holder = new FootprintViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Assumes every entry in the list is a StarFootprintBO; any other BaseFootprintBO subtype
        // throws ClassCastException here.
        final StarFootprintBO footprint = (StarFootprintBO) footprints.get(i);
        FootprintViewHolder footprintHolder = (FootprintViewHolder) holder;
        footprintHolder.avatar.loadImage(footprint.logo, R.drawable.default_icon);
        footprintHolder.avatar.setVirefiedType(footprint.isVerified);

        // isLive and activeType only show their labels when equal to 1; any other value hides
        // them.
        if (footprint.isLive == 1) {
            footprintHolder.liveStatusText.setVisibility(View.VISIBLE);
        } else {
            footprintHolder.liveStatusText.setVisibility(View.GONE);
        }
        if (footprint.activeType == 1) {
            footprintHolder.activeText.setVisibility(View.VISIBLE);
        } else {
            footprintHolder.activeText.setVisibility(View.GONE);
        }
        footprintHolder.nameText.setText(footprint.name);
        // Concatenating with an empty string turns the level into text, rather than calling
        // setText with a number.
        footprintHolder.levelText.setText(""+footprint.level);
        // The badge background is chosen from the level, widened to long for getCommonsCode.
        footprintHolder.levelText.setBackgroundResource(AccountInfo.getCommonsCode((long) footprint.level));
        footprintHolder.itemView.setTag(footprint.uid);
        footprintHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                 // A tap on one's own footprint opens the anchor screen with the current uid and
                 // -1; other users open through start with source 8.
                 if (TextUtils.equals(AccountManager.getInstance().getUid(), footprint.uid)) {
                     AnchorAct.launch((Context) activityRef.get(), AccountManager.getInstance().getUid(), -1);
                 } else {
                     AnchorAct.start((Context) activityRef.get(), footprint.uid, null, 8);
                 }
            }
        });
    }

    @Override
    public int getItemCount() {
        return footprints != null ? footprints.size() : 0;
    }

    final class FootprintViewHolder extends RecyclerView.ViewHolder {
        RoundImageView avatar;
        TextView liveStatusText;
        TextView activeText;
        TextView nameText;
        TextView levelText;
        /**
         * This field hides ViewHolder.itemView but is assigned the same view in the constructor.
         */
        View itemView;
        public FootprintViewHolder(View view) {
            super(view);
            // Every card is forced to 80 x 104 dp, whatever the layout file declares.
            view.setLayoutParams(new ViewGroup.LayoutParams(
                    DimenUtils.dpToPx(80.0f), DimenUtils.dpToPx(104.0f)));
            itemView = view;
            avatar = (RoundImageView) view.findViewById(R.id.img_avatar);
            liveStatusText = (TextView) view.findViewById(R.id.txt_live_status);
            activeText = (TextView) view.findViewById(R.id.txt_anchor_active);
            nameText = (TextView) view.findViewById(R.id.txt_anchor_name);
            levelText = (TextView) view.findViewById(R.id.txt_level);
        }
    }
}

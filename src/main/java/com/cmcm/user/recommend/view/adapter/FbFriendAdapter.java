/*
 * Backs a list of recommended Facebook friends, building one recycled row per RecFbFriendBO with
 * avatar, formatted name, Facebook name, level badge and a follow toggle. Tapping the toggle reads
 * the drawable id stored in the button's tag to choose follow or unfollow, disables the button and
 * hands a FbFriendFollowCallback to FollowCommonManager. That callback later sets the icon, tag
 * and item state and turns the button back on. Tapping the row opens AnchorAct for that uid, and
 * both taps report a tracking event.
 */
package com.cmcm.user.recommend.view.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.presenter.util.StringUtil;
import com.cmcm.user.recommend.presenter.BO.RecFbFriendBO;
import com.cmcm.user.view.RoundImageView;

import java.util.HashSet;
import java.util.List;

public class FbFriendAdapter extends BaseAdapter{

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated, not on every rebind.
     */
    final class FbFriendViewHolder {
        RoundImageView avatar;
        TextView nameText;
        TextView fbNameText;
        ImageView followButton;
        ImageView levelIcon;
        TextView dividerStart;
        TextView dividerEnd;
    }

    private Activity activity = null;
    private List<RecFbFriendBO> friends = null;
    /**
     * FbFriendFollowCallback adds a uid here after a successful follow and removes it after a
     * successful unfollow.
     */
    public HashSet<String> followedUids = new HashSet<String>();

    private HashSet<String> pendingUids = new HashSet<String>();

    /**
     * The list is stored as given, so the adapter shows whatever that list holds when the view
     * asks again.
     */
    public FbFriendAdapter(@NonNull List<RecFbFriendBO> list, Activity activity) {
        this.friends = list;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is not called in that case.
        return this.friends != null ? this.friends.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.friends != null ? this.friends.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FbFriendViewHolder holder = null;
        if (convertView == null) {
            // Inflated with the application context and no parent; convertView is null only when
            // the list has no recycled row to give back.
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_recommend_fb_friends, null);
            holder = new FbFriendViewHolder();
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.img_avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            holder.fbNameText = (TextView) convertView.findViewById(R.id.txt_fb_name);
            holder.followButton = (ImageView) convertView.findViewById(R.id.btn_follow);
            holder.levelIcon = (ImageView) convertView.findViewById(R.id.img_level);
            holder.dividerStart = (TextView) convertView.findViewById(R.id.divider_start);
            holder.dividerEnd = (TextView) convertView.findViewById(R.id.divider_end);
            convertView.setTag(holder);
        } else {
            holder = (FbFriendViewHolder) convertView.getTag();
        }

        // set avatar
        holder.avatar.loadImage(this.friends.get(position).avatarUrl, R.drawable.default_icon);

        // set nick name
        holder.nameText.setText(StringUtil.formatName(this.friends.get(position).name));

        // set fb name
        holder.fbNameText.setText(this.friends.get(position).fbName);

        // set follow status
        if (this.friends.get(position).isFollowed) {
            holder.followButton.setImageResource(R.drawable.icon_list_following);
            // The tag mirrors the drawable just shown; the click handler reads it to decide the
            // action, so the image and the tag must always be set together.
            holder.followButton.setTag(Integer.valueOf(R.drawable.icon_list_following));
        } else {
            holder.followButton.setImageResource(R.drawable.follow);
            holder.followButton.setTag(Integer.valueOf(R.drawable.follow));
        }

        // set level
        if (!TextUtils.isEmpty(this.friends.get(position).level)) {
            // The level string is parsed as a whole number and drawn as a badge bitmap.
            holder.levelIcon.setImageBitmap(Commons.createLevelBadge(Integer.parseInt(this.friends.get(position).level)));
        } else {
            // Cleared so that a recycled row does not keep the previous friend's badge.
            holder.levelIcon.setImageDrawable(null);
        }

        final FbFriendViewHolder finalHolder = holder;
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so the request cannot be sent twice; the callback enables it again when
                // the request ends.
                finalHolder.followButton.setEnabled(false);
                RecFbFriendBO bo = FbFriendAdapter.this.friends.get(position);
                ImageView followImg = finalHolder.followButton;
                // the button's tag holds the drawable currently shown
                if (bo != null && followImg.getTag() != null && followImg.getTag() instanceof Integer) {
                    // A tag of icon_list_following means the user already follows this friend, so
                    // doFollow is false and the tap unfollows; a tag of follow gives true and the
                    // tap follows.
                    boolean doFollow = ((Integer) followImg.getTag()).intValue() != R.drawable.icon_list_following;
                    FollowCommonManager.follow(bo.uid, doFollow, new FbFriendFollowCallback(FbFriendAdapter.this, bo, followImg));
                }

                // A follow-button tap reports kid "1", whether or not a request was sent.
                BaseTracerCacheImpl banner = new BaseTracerCacheImpl("shorts_refb_list_cl");
                banner.set("kid", "1").report();
            }
        });

        // Only the last row shows dividerStart; the other rows set INVISIBLE, which keeps the
        // space, and both branches are needed because rows are recycled.
        if (position == (this.friends.size() - 1)) {
            holder.dividerStart.setVisibility(View.VISIBLE);
        } else {
            holder.dividerStart.setVisibility(View.INVISIBLE);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FbFriendAdapter.this.activity != null) {
                    // Opens the profile for this row's uid only when an Activity was supplied; the
                    // tracking event below is reported in either case.
                    AnchorAct.start(FbFriendAdapter.this.activity, FbFriendAdapter.this.friends.get(position).uid, null, 0);
                }

                BaseTracerCacheImpl banner = new BaseTracerCacheImpl("shorts_refb_list_cl");
                // A row tap reports kid "2" under the same event name as the follow tap.
                banner.set("kid", "2").report();
            }
        });
        return convertView;
    }
}

/*
 * Backs a list of recommended accounts that the user can tick for following. Each entry's state
 * field (1 means ticked) drives both the row's checkmark and getCheckedUids. setFriends must
 * supply the list before rows are drawn. getView binds each row and stores tags that onClick reads
 * back: an ItemValue on the follow area and the uid on the row itself. Tapping the follow area
 * toggles the tick when logged in and otherwise hands off to LoginMainActivity; tapping the row
 * opens an AnchorDialog whose follow changes are written into the same list and redrawn on
 * dismiss.
 */
package com.cmcm.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.AnchorDialog;
import com.cmcm.user.dialog.AnchorDialogCacheManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

import java.util.List;

public class GuideFollowAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Read by getView and rewritten in place by onClick and the dialog callback. It stays null
     * until setFriends is called, and getCount reports 0 in that case.
     */
    public List<AccountActionUtil.AnchorFriend> friends;
    /**
     * Created once per adapter and handed to every AnchorDialog opened from a row tap, so those
     * dialogs share one cache.
     */
    private AnchorDialogCacheManager cacheManager = null;
    private Context context;
    /**
     * Fixed at construction. A value of 5 makes rows show livesCount with the live_people_ico
     * icon; any other value shows the follower count.
     */
    private int mode;

    public GuideFollowAdapter(Context context, int mode) {
        this.context = context;
        this.cacheManager = new AnchorDialogCacheManager();
        this.mode = mode;
    }

    public final void setFriends(List<AccountActionUtil.AnchorFriend> mFriends) {
        // Stores the caller's list itself, so state changes from taps and from the dialog land in
        // that same list.
        this.friends = mFriends;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.friends != null ? this.friends.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return this.friends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the entry's hashCode rather than from the position.
        return this.friends.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup paramViewGroup) {
        View v;
        AccountActionUtil.AnchorFriend friend = this.friends.get(position);
        AccountInfo ainfo = friend.ainfo;
        ViewHolder holder;
        // Only fresh rows are inflated and wired. Recycled rows reuse the holder kept in their
        // tag, and the click listeners set here stay on the view across rebinds.
        if (convertView == null) {
            v = LayoutInflater.from(this.context).inflate(R.layout.guide_follow_list, null);
            holder = new ViewHolder();
            holder.avatarView = (RoundImageView) v.findViewById(R.id.guide_follow_image);
            holder.nameView = (TextView) v.findViewById(R.id.guide_follow_name);
            holder.followersView = (TextView) v.findViewById(R.id.guide_follow_followers);
            holder.praiseView = (TextView) v.findViewById(R.id.guide_follow_praise_num);
            holder.checkedIcon = (ImageView) v.findViewById(R.id.following_checked);
            holder.watchIcon = (ImageView) v.findViewById(R.id.watch_icon);
            holder.dividerView = v.findViewById(R.id.guide_follow_divider);
            holder.rootView = v.findViewById(R.id.guide_follow_root);
            holder.rootView.setOnClickListener(this);
            holder.followArea = (RelativeLayout) v.findViewById(R.id.follow_area);
            holder.followArea.setOnClickListener(this);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) v.getTag();
        }
        holder.avatarView.loadImage(ainfo.headImgUrl, R.drawable.default_icon);
        String name = ainfo.nickName;
        // Names of 20 or more characters are cut to 15 plus "...", so a 22-character name shows
        // its first 15 characters and then the ellipsis. Shorter or empty names stay unchanged.
        if (!(TextUtils.isEmpty(name) || name.length() < 20)) {
            name = name.substring(0, 15) + "...";
        }
        holder.nameView.setText(name);
        if (this.mode == 5) {
            holder.followersView.setText(String.valueOf(ainfo.livesCount));
            holder.watchIcon.setImageResource(R.drawable.live_people_ico);
        } else {
            holder.followersView.setText(String.valueOf(ainfo.follower));
        }
        holder.praiseView.setText(ainfo.praises);
        // State 1 shows the tick. Any other value hides it with INVISIBLE, so the icon keeps its
        // space.
        if (friend.state == 1) {
            holder.checkedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkedIcon.setVisibility(View.INVISIBLE);
        }
        // A fresh ItemValue on every bind keeps the follow area's tag matched to the current
        // friend, even on a recycled row. onClick flips it and copies the result back to the list.
        FollowAdapter.ItemValue iv = new FollowAdapter.ItemValue();
        iv.followed = friend.state == 1;
        iv.uid = ainfo.uid;
        holder.followArea.setTag(iv);
        holder.rootView.setTag(ainfo.uid);
        // Only the last row drops its divider, using GONE so the divider takes no space.
        if (position == this.friends.size() - 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }
        holder.avatarView.setVirefiedType(ainfo.is_verified);
        return v;
    }

    /**
     * Joins the uids of ticked entries with commas in list order. For example, states 1,0,1 on
     * uids a,b,c give "a,c", and no ticked entries give an empty string. It iterates friends, so
     * setFriends must have supplied a list.
     */
    public final String getCheckedUids() {
        boolean first = true;
        StringBuilder builder = new StringBuilder();
        for (AccountActionUtil.AnchorFriend af : this.friends) {
            if (af.state == 1) {
                if (first) {
                    builder.append(af.ainfo.uid);
                    first = false;
                } else {
                    builder.append(",");
                    builder.append(af.ainfo.uid);
                }
            }
        }
        return builder.toString();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.follow_area) {
            if (AccountManager.getInstance().isLoggedIn()) {
                Object tag = v.getTag();
                if (tag == null || !(tag instanceof FollowAdapter.ItemValue)) {
                    return;
                }
                FollowAdapter.ItemValue iv = (FollowAdapter.ItemValue) tag;
                // The tag's flag and the checkmark under the clicked area are each flipped from
                // their own current value. List state is then taken from the checkmark's
                // visibility, and every entry whose uid matches (ignoring case) gets that value.
                iv.followed = !iv.followed;
                if (iv.followed) {
                    // The event is reported only when a tap turns the tick on.
                    new BaseTracerImpl("shorts_30010").set("kid", 2).report();
                }
                ImageView view = (ImageView) v.findViewById(R.id.following_checked);
                view.setVisibility(view.getVisibility() != View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
                for (AccountActionUtil.AnchorFriend recommend : this.friends) {
                    if (iv.uid.equalsIgnoreCase(recommend.ainfo.uid)) {
                        recommend.state = view.getVisibility() == View.VISIBLE ? 1 : 0;
                    }
                }
            } else {
                // Without a login nothing is toggled; the tap only hands off to the login screen.
                LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 4);
            }
        } else if (v.getId() == R.id.guide_follow_root) {
            // set to 1 when the dialog changes a follow state, so the list is refreshed on dismiss
            final int[] followChanged = new int[1];
            // The cast requires the adapter to have been built with an Activity context before any
            // row is tapped.
            AnchorDialog dialog = new AnchorDialog((Activity) this.context,
                    new ExclusiveDialogBaseManager.ExclusiveDialogLock(), (byte) 0);
            AnchorDialogCacheManager anchorDialogCacheManager = this.cacheManager;
            String uid = (String) v.getTag();
            dialog.cacheManager = anchorDialogCacheManager;
            dialog.followChangedCallback = new AnchorDialog.FollowStatusCallback() {
                @Override
                public final void onFollowChanged(String uid, boolean isFollowed) {
                    // Marks every entry whose uid matches (ignoring case) with the dialog's follow
                    // result and records that something changed.
                    for (AccountActionUtil.AnchorFriend recommend : GuideFollowAdapter.this.friends) {
                        if (recommend.ainfo.uid.equalsIgnoreCase(uid)) {
                            recommend.state = isFollowed ? 1 : 0;
                            followChanged[0] = 1;
                        }
                    }
                }
            };
            dialog.dismissListener = new AnchorDialog.DismissListener() {
                @Override
                public final void onDismissed() {
                    // The list is redrawn once on dismiss, and only if the callback matched at
                    // least one entry.
                    if (followChanged[0] == 1) {
                        GuideFollowAdapter.this.notifyDataSetChanged();
                    }
                }
            };
            android.app.Dialog popup = dialog.show(anchorDialogCacheManager, uid, null, null, false, false);
            // The dialog's show call may yield null, and in that case nothing is displayed.
            if (popup != null) {
                popup.show();
            }
        }
    }

    /**
     * Caches a row's child views in the row's tag so rebinding skips the findViewById lookups.
     */
    public static class ViewHolder {
        private RoundImageView avatarView;
        private ImageView checkedIcon;
        private View dividerView;
        private TextView followersView;
        private RelativeLayout followArea;
        private TextView nameView;
        private TextView praiseView;
        private View rootView;
        private ImageView watchIcon;
    }
}

/*
 * Backs a list of recommended friends from contacts or Facebook, building one recycled row per
 * RecFriendBO with avatar, formatted name, level badge, a source label and a follow toggle. The
 * follow button's tag holds the drawable id it shows, and a tap reads it to send a follow or
 * unfollow through FollowCommonManager. A FriendFollowCallback then updates the icon, the tag and
 * the item, and turns the button back on. A tap on the button or the row also reports a tracking
 * event whose kid depends on the item's source.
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
import com.cmcm.user.recommend.presenter.BO.RecFriendBO;
import com.cmcm.user.view.RoundImageView;

import java.util.List;

public class FriendAdapter extends BaseAdapter{

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    final class FriendViewHolder {
        RoundImageView avatar;
        TextView nameText;
        ImageView levelIcon;
        TextView descText;
        ImageView followButton;
        TextView dividerStart;
        TextView dividerEnd;
    }

    private Activity activity = null;
    private List<RecFriendBO> friends = null;

    /**
     * The list is stored as given and is read by position in getView and in the click handlers.
     */
    public FriendAdapter(@NonNull List<RecFriendBO> list, Activity activity) {
        this.friends = list;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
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
        FriendViewHolder holder = null;
        if (null == convertView) {
            // A new row is inflated only when no recycled view is passed in, using the application
            // context and no parent.
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_recommend_friends, null);
            holder = new FriendViewHolder();
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.img_avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            holder.levelIcon = (ImageView) convertView.findViewById(R.id.img_level);
            holder.descText = (TextView) convertView.findViewById(R.id.txt_desc);
            holder.followButton = (ImageView) convertView.findViewById(R.id.btn_follow);
            holder.dividerStart = (TextView) convertView.findViewById(R.id.divider_start);
            holder.dividerEnd = (TextView) convertView.findViewById(R.id.divider_end);
            convertView.setTag(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
        }

        // set avatar
        holder.avatar.loadImage(this.friends.get(position).avatarUrl, R.drawable.default_icon);

        // set nick name
        holder.nameText.setText(StringUtil.formatName(this.friends.get(position).name));

        // set desc text
        String source = this.friends.get(position).source;
        // The label starts empty so a recycled row loses its old text; a source of "FB" matches
        // "fb" without regard to case and shows the facebook string, while any other source leaves
        // the label empty.
        String text = "";
        if (!TextUtils.isEmpty(source)) {
            if ("contacts".equalsIgnoreCase(source)) {
                text = BloodEyeApplication.getInstance().getString(R.string.recommend_card_tip_contact);
            } else if ("fb".equalsIgnoreCase(source)) {
                text = BloodEyeApplication.getInstance().getString(R.string.facebook);
            }
        }
        holder.descText.setText(text);

        // set level
        if (!TextUtils.isEmpty(this.friends.get(position).level)) {
            // The level string is parsed as a whole number and drawn as a badge bitmap.
            holder.levelIcon.setImageBitmap(Commons.createLevelBadge(Integer.parseInt(this.friends.get(position).level)));
        } else {
            // Cleared so that a recycled row does not keep the previous friend's badge.
            holder.levelIcon.setImageBitmap(null);
        }

        // set follow status
        if (this.friends.get(position).isFollowed) {
            holder.followButton.setImageResource(R.drawable.icon_list_following);
            // The tag mirrors the drawable just shown and is what the click handler reads, so the
            // image and the tag are always set together.
            holder.followButton.setTag(Integer.valueOf(R.drawable.icon_list_following));
        } else {
            holder.followButton.setImageResource(R.drawable.follow);
            holder.followButton.setTag(Integer.valueOf(R.drawable.follow));
        }

        final FriendViewHolder finalHolder = holder;
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until FriendFollowCallback enables it again when the request ends.
                finalHolder.followButton.setEnabled(false);
                RecFriendBO bo = FriendAdapter.this.friends.get(position);
                ImageView followImg = finalHolder.followButton;
                // the button's tag holds the drawable currently shown
                if (bo != null && followImg.getTag() != null && followImg.getTag() instanceof Integer) {
                    // A tag of follow gives doFollow true and the tap follows; a tag of
                    // icon_list_following gives false and the tap unfollows.
                    boolean doFollow = ((Integer) followImg.getTag()).intValue() == R.drawable.follow;
                    FollowCommonManager.follow(bo.uid, doFollow, new FriendFollowCallback(FriendAdapter.this, followImg, bo));
                }

                // Follow taps are reported by source: kid "4" for contacts and kid "2" for fb, and
                // any other source reports nothing.
                if (bo != null) {
                    BaseTracerCacheImpl friendhome_recommend_top;
                    if ("contacts".equalsIgnoreCase(bo.source)) {
                        // follow contacts
                        friendhome_recommend_top = new BaseTracerCacheImpl("shorts_recommend_list_cl");
                        friendhome_recommend_top.set("kid", "4").report();
                    } else if ("fb".equalsIgnoreCase(bo.source)) {
                        // follow fb
                        friendhome_recommend_top = new BaseTracerCacheImpl("shorts_recommend_list_cl");
                        friendhome_recommend_top.set("kid", "2").report();
                    }
                }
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
                if (FriendAdapter.this.activity != null) {
                    // Opens the profile for this row's uid only when an Activity was supplied.
                    AnchorAct.start(FriendAdapter.this.activity, FriendAdapter.this.friends.get(position).uid, null, 0);
                }
                // Row taps are reported by source: kid "3" for contacts and kid "1" for fb, and
                // any other source reports nothing.
                RecFriendBO bo = FriendAdapter.this.friends.get(position);
                BaseTracerCacheImpl friendhome_recommend_top;
                if (bo != null) {
                    if ("contacts".equalsIgnoreCase(bo.source)) {
                        // open contacts friend
                        friendhome_recommend_top = new BaseTracerCacheImpl("shorts_recommend_list_cl");
                        friendhome_recommend_top.set("kid", "3").report();
                    } else if ("fb".equalsIgnoreCase(bo.source)) {
                        // open fb friend
                        friendhome_recommend_top = new BaseTracerCacheImpl("shorts_recommend_list_cl");
                        friendhome_recommend_top.set("kid", "1").report();
                    }
                }
            }
        });
        return convertView;
    }
}

/*
 * Fills a ListView with AccountInfo rows that show avatar, name, fan count, gender, level badge
 * and a follow toggle. getView reuses a cached FollowViewHolder and, on each bind, stores either
 * the row's uid or a fresh FollowAdapter.ItemValue in view tags. The adapter is the one click
 * listener for these views and reads those tags in onClick, either to open a profile or to flip
 * the follow state. A follow tap changes the icon at once and sends the request through
 * FollowCommonManager. On success the confirmed state is written back into accounts; on failure
 * the stored state is restored.
 */
package com.cmcm.letter.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.view.fragment.MsgVisitListFra;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 有跟到过 or 访问过我 adapter 列表展示
 */
public class MsgVisitAdapter extends BaseAdapter implements View.OnClickListener
{
    /**
     * Backing list for count, item, id and getView; syncFollowState updates its isFollow fields
     * after a confirmed follow change.
     */
    public List<AccountInfo> accounts = new ArrayList<>();
    public MsgVisitListFra.PageType pageType;
    private Activity activity;

    public MsgVisitAdapter(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        return accounts.size();
    }

    @Override
    public Object getItem(int position)
    {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return accounts.get(position).hashCode();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        FollowViewHolder holder = null;
        final AccountInfo data = accounts.get(position);
        // Listeners are attached only when a row is inflated. They still act on the right row
        // after reuse because onClick reads the uid or ItemValue from tags that every bind
        // rewrites.
        if (convertView == null)
        {
            holder = new FollowViewHolder();
            convertView =
                LayoutInflater.from(activity).inflate(R.layout.msg_visit_list, parent, false);

            holder.root = convertView.findViewById(R.id.follow_list_root);
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.following_image);
            holder.root.setOnClickListener(this);
            holder.avatar.setOnClickListener(this);
            holder.nameView = (TextView) convertView.findViewById(R.id.following_name);
            holder.fansView = (TextView) convertView.findViewById(R.id.tv_fans_num);
            holder.levelView = (ImageView) convertView.findViewById(R.id.following_level_image);
            holder.sexView = (ImageView) convertView.findViewById(R.id.iv_sex);
            holder.followButton = (ImageView) convertView.findViewById(R.id.following_follow);
            holder.divider = (TextView) convertView.findViewById(R.id.follow_divider);
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.following_item);
            convertView.findViewById(R.id.following_follow_ll).setOnClickListener(this);
            holder.itemLayout.setOnClickListener(this);
            holder.followButton.setOnClickListener(this);

            // The holder is kept as the row's tag, so recycled rows skip the findViewById lookups.
            convertView.setTag(holder);
        }
        else
        {
            holder = (FollowViewHolder) convertView.getTag();
        }
        if (holder != null && data != null)
        {

            // The last row hides its divider with INVISIBLE, so the divider keeps its space.
            if (position == accounts.size() - 1)
            {
                holder.divider.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.avatar.loadImage(data.headImgUrl, R.drawable.default_icon);
            holder.avatar.setTag(data.uid);
            holder.avatar.setVirefiedType(data.is_verified);
            String sex = data.gender;
            // Gender "1" shows the male icon and "0" the female icon; any other value, null
            // included, hides the icon.
            if ("1".equals(sex))
            {
                holder.sexView.setBackgroundResource((R.drawable.ic_dialog_male));
                holder.sexView.setVisibility(View.VISIBLE);
            }
            else if ("0".equals(sex))
            {
                holder.sexView.setBackgroundResource((R.drawable.ic_dialog_female));
                holder.sexView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.sexView.setVisibility(View.GONE);
            }
            holder.fansView.setText(data.follower + "");// 粉丝数

            // The follow button is hidden on the signed-in user's own row but still takes up its
            // space.
            if (TextUtils.equals(AccountManager.getInstance().getUid(), data.uid))
            {
                holder.followButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                holder.followButton.setVisibility(View.VISIBLE);
            }

            holder.root.setTag(data.uid);
            holder.itemLayout.setTag(data.uid);

            String nickName = data.nickName;
            // Names longer than 13 characters are cut to their first 13 plus "...", so a
            // 20-character name shows as 16 characters.
            if (nickName.length() > 13)
            {
                nickName = data.nickName.substring(0, 13) + "...";
            }
            holder.nameView.setText(nickName);

            int level = (int) data.mUserLevel;
            // A level of -1, or of 100 and above, hides the badge; every other value, including
            // other negatives, goes to createLevelBadge.
            if (level == -1)
            {
                holder.levelView.setVisibility(View.GONE);
            }
            else if (level >= 100)
            {
                holder.levelView.setVisibility(View.GONE);
            }
            else
            {
                Bitmap levelBadge = Commons.createLevelBadge(level);
                holder.levelView.setImageBitmap(levelBadge);
                holder.levelView.setVisibility(View.VISIBLE);
            }

            // A new ItemValue on each bind, seeded from data.isFollow, so the button starts from
            // the stored account state and not from whatever the recycled view held.
            FollowAdapter.ItemValue value = new FollowAdapter.ItemValue();
            value.followed = data.isFollow;
            value.uid = data.uid;
            holder.followButton.setTag(value);
            setFollowIcon(holder.followButton, value.followed);
        }
        return convertView;
    }

    private static void setFollowIcon(ImageView imageView, boolean followed)
    {
        if (imageView != null)
        {
            imageView
                .setImageResource(followed ? R.drawable.icon_list_following : R.drawable.follow);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Avatar, row root and item layout all carry the uid string as their tag, so they
            // share the profile path.
            case R.id.following_image:
            case R.id.follow_list_root:
            case R.id.following_item:
                openProfile(v);
                break;
            case R.id.following_follow:
                // Signed-out users are sent to login, and the follow state stays unchanged.
                if (!AccountManager.getInstance().isLoggedIn())
                {
                    LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(),
                        2, 4);
                    return;
                }
                if (v != null)
                {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof FollowAdapter.ItemValue)
                    {
                        final FollowAdapter.ItemValue item = (FollowAdapter.ItemValue) tag;
                        // A follow tap on the own uid does nothing; the button is also hidden on
                        // that row.
                        if (TextUtils.equals(AccountManager.getInstance().getUid(), item.uid))
                            return;
                        // Toggles ahead of the request: the tag and icon flip first, and followed
                        // keeps the new value for the failure handler.
                        item.followed = !item.followed;
                        setFollowIcon((ImageView) v, item.followed);
                        final boolean followed = item.followed;

                        FollowCommonManager.FollowCommonCallBack callback =
                            new FollowCommonManager.FollowCommonCallBack()
                            {
                                @Override
                                public void onSuccess(Object object, boolean newFollow)
                                {
                                    if (object != null
                                        && object instanceof FollowAdapter.ItemValue)
                                    {
                                        FollowAdapter.ItemValue item1 =
                                            (FollowAdapter.ItemValue) object;
                                        // Only a callback object equal to the tapped item updates
                                        // accounts, so later rebinds keep the confirmed state.
                                        if (item1.equals(item))
                                        {
                                            syncFollowState(accounts, item1);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure()
                                {
                                    // Comes off the main thread, so the tap is undone there by
                                    // value, not flipped again.
                                    MainThreadHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            item.followed = !followed;
                                            // Rebinding rebuilds each ItemValue from
                                            // AccountInfo.isFollow, which this path never changed,
                                            // so the icon goes back to its state before the tap.
                                            MsgVisitAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                                }

                            };

                        // Sends the uid with the already flipped value, which is the state the
                        // user asked for, and passes item so onSuccess can match it.
                        FollowCommonManager.followWithItem(item.uid, item.followed, item, callback);
                    }
                }
                break;
        }
    }

    /**
     * Writes value.followed into the first account whose uid matches and stops there; a null
     * value, a null list or no match changes nothing.
     */
    public static void syncFollowState(List<AccountInfo> accounts, FollowAdapter.ItemValue value)
    {
        if (value != null)
        {
            if (accounts == null)
            {
                return;
            }
            for (AccountInfo info : accounts)
            {
                if (info != null && TextUtils.equals(info.uid, value.uid))
                {
                    info.isFollow = value.followed;
                    break;
                }
            }
        }
    }

    private void openProfile(View v)
    {
        if (v != null)
        {
            final Object tag = v.getTag();
            if (tag != null)
            {
                // The tag is the row's uid string: the signed-in user's own uid goes to
                // AnchorAct.launch, and any other uid goes to AnchorAct.start.
                if (TextUtils.equals(AccountManager.getInstance().getUid(), tag.toString()))
                {
                    AnchorAct.launch((Context) activity, AccountManager.getInstance().getUid(),
                        -1);
                }
                else
                {
                    AnchorAct.start(activity, tag.toString(), null,
                        0);
                }
            }
        }
    }

    /**
     * Caches row views so that getView looks them up once for each inflated row.
     */
    static final class FollowViewHolder
    {
        public RoundImageView avatar;
        public TextView nameView;
        public TextView fansView;
        public ImageView levelView;
        public ImageView sexView;
        public ImageView followButton;
        public TextView divider;
        public View root;
        public LinearLayout itemLayout;
    }

}

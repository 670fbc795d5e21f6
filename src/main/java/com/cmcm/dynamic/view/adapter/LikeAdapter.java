/*
 * Lists the users in presenter.config.likeBOs, reading the presenter's list directly on every call
 * instead of holding a copy. Each row shows avatar, name, gender, level badge and, for users other
 * than the signed-in account, a follow toggle. Tapping a row opens that user's profile page. The
 * toggle flips its icon and the entry's relationship code locally, then sends the request through
 * FollowCommonManager.follow. The icon's tag, written by setFollowState, is the state the next tap
 * reads to choose follow or unfollow. mode chooses between two text and divider colour schemes.
 */
package com.cmcm.dynamic.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.bo.LikeBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.view.RoundImageView;

public class LikeAdapter extends BaseAdapter {

    private LikePresenter presenter = null;

    Context context = null;

    /**
     * Only the values 1 and 2 change colours in getView. Any other mode leaves the colours that
     * the layout or a recycled row already had.
     */
    private int mode;

    public LikeAdapter(Context context, LikePresenter presenter, int mode) {
        this.context = context;
        this.presenter = presenter;
        this.mode = mode;
    }

    @Override
    public int getCount() {
        // A null presenter reads as an empty list, so the list never asks getView for a row, and
        // getView itself does not check presenter.
        return presenter == null ? 0 : presenter.config.likeBOs.size();
    }

    @Override
    public Object getItem(int position) {
        return presenter == null ? null : presenter.config.likeBOs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    final class LikeViewHolder {
        View itemView;
        RoundImageView avatar;
        TextView nameText;
        TextView dividerText;
        ImageView genderIcon;
        ImageView levelIcon;
        ImageView followIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LikeViewHolder holder = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(BloodEyeApplication.getInstance()).inflate(R.layout.item_like, null);
            holder = new LikeViewHolder();
            holder.itemView = convertView;
            holder.avatar = (RoundImageView) convertView.findViewById(R.id.img_avatar);
            holder.nameText = (TextView) convertView.findViewById(R.id.txt_name);
            holder.dividerText = (TextView) convertView.findViewById(R.id.txt_divider);
            holder.genderIcon = (ImageView) convertView.findViewById(R.id.img_gender);
            holder.levelIcon = (ImageView) convertView.findViewById(R.id.img_level);
            holder.followIcon = (ImageView) convertView.findViewById(R.id.img_follow);
            // The holder is stored under a keyed tag because the view's plain tag is later set to
            // the row's userId. Both are kept on the same view, since itemView is convertView.
            convertView.setTag(R.layout.item_like, holder);
        } else {
            holder = (LikeViewHolder) convertView.getTag(R.layout.item_like);
        }

        if (holder != null) {
            final LikeBO bo = presenter.config.likeBOs.get(position);
            holder.itemView.setTag(bo.userId);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the signed-in user's own row opens that user's page through launch,
                    // and any other row opens through start.
                    if (TextUtils.equals(AccountManager.getInstance().getUid(), bo.userId)) {
                        AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
                    } else {
                        AnchorAct.start(context, bo.userId, null, 10);
                    }
                }
            });
            holder.avatar.loadImage(bo.userAvatarUrl, R.drawable.default_icon);
            holder.avatar.setVirefiedType(bo.verifyInfo);
            holder.nameText.setText(bo.userName);

            if (mode == 1) {
                holder.nameText.setTextColor(Color.parseColor("#FF333333"));
                holder.dividerText.setBackgroundColor(Color.parseColor("#FFE0E0E0"));
            } else if (mode == 2) {
                holder.nameText.setTextColor(Color.parseColor("#FFFFFFFF"));
                holder.dividerText.setBackgroundColor(Color.parseColor("#4DFFFFFF"));
            }

            // The string form of gender is compared, so "1" shows the male icon, "0" shows the
            // female icon, and any other value hides the icon.
            if (TextUtils.equals("1", "" + bo.gender)) {
                holder.genderIcon.setVisibility(View.VISIBLE);
                holder.genderIcon.setImageResource(R.drawable.ic_dialog_male);
            } else if (TextUtils.equals("0", "" + bo.gender)) {
                holder.genderIcon.setVisibility(View.VISIBLE);
                holder.genderIcon.setImageResource(R.drawable.ic_dialog_female);
            } else {
                holder.genderIcon.setVisibility(View.GONE);
            }

            // A badge is drawn only for levels 1 to 100. Zero, negative values and values above
            // 100 hide it.
            if (bo.level <= 0 || bo.level > 100) {
                holder.levelIcon.setVisibility(View.GONE);
            } else {
                holder.levelIcon.setImageBitmap(Commons.createLevelBadge(bo.level));
                holder.levelIcon.setVisibility(View.VISIBLE);
            }

            // The signed-in user gets no follow toggle for their own row.
            if (TextUtils.equals(AccountManager.getInstance().getUid(), bo.userId)) {
                holder.followIcon.setVisibility(View.GONE);
            } else {
                holder.followIcon.setVisibility(View.VISIBLE);

                if (AccountInfo.isFollowTypeActive(bo.relationShip)) {
                    setFollowState(holder.followIcon, R.drawable.icon_list_following);
                } else {
                    setFollowState(holder.followIcon, R.drawable.follow);
                }

                holder.followIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a BaseActivity context, or when its network check fails, the tap
                        // does nothing and the icon stays unchanged.
                        if (!(context instanceof BaseActivity) || !((BaseActivity) context).checkNetwork()) {
                            return;
                        }

                        // The tag is always an Integer here, because setFollowState ran on this
                        // icon before the listener was attached. For example, a tag equal to
                        // icon_list_following means the user is followed, so the tap unfollows.
                        int tag = (Integer) v.getTag();
                        boolean isFollow = false;
                        if (tag == R.drawable.icon_list_following) {
                            isFollow = false;
                            bo.relationShip = 50009;
                            setFollowState((ImageView) v, R.drawable.follow);
                        } else if (tag == R.drawable.follow) {
                            isFollow = true;
                            bo.relationShip = 50001;
                            setFollowState((ImageView) v, R.drawable.icon_list_following);
                        } else {
                            isFollow = false;
                        }

                        // Both callbacks are empty, so the icon and bo.relationShip keep their new
                        // values whatever the request returns.
                        FollowCommonManager.follow(bo.userId, isFollow, new FollowCommonManager.FollowCommonCallBack() {
                            @Override
                            public void onSuccess(Object o, boolean isFollow) {
                            }

                            @Override
                            public void onFailure() {
                            }
                        });
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Writes the same drawable id as the icon's image and as its tag. The click handler reads the
     * tag to learn which state is shown.
     */
    public static void setFollowState(ImageView followIcon, int imageId) {
        followIcon.setImageResource(imageId);
        followIcon.setTag(imageId);
    }
}

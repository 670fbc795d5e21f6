/*
 * Shows recommended users as cards in a RecyclerView, binding name, avatar, a source tip, level,
 * verified badge and a follow button from each RecFriendBO. replaceItems swaps the contents of the
 * adapter's own list and redraws every card. A follow click first requires a logged-in account,
 * then flips recFriend.isFollowed at once and sends the request through FollowCommonManager. A
 * failure restores the flag and redraws, so the button again matches the model. The optional
 * OnComponentClickListener hears about avatar clicks and follow clicks.
 */
package com.cmcm.user.recommend.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.recommend.presenter.BO.RecFriendBO;
import com.cmcm.user.view.FollowButton;
import com.cmcm.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.List;

public class RecommendViewAdapter extends RecyclerView.Adapter {

    /**
     * While null, avatar and follow clicks still do their work but nobody is told.
     */
    public OnComponentClickListener listener;
    /**
     * Created once in the constructor and afterward only cleared and refilled, never reassigned.
     */
    private List<RecFriendBO> items;
    Context context;

    public RecommendViewAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();

    }

    /**
     * A null argument is ignored and keeps the current cards. Otherwise the elements are copied
     * into the adapter's own list, so later edits to the caller's list stay invisible until this
     * is called again.
     */
    public final void replaceItems(List<RecFriendBO> adds) {
        if (adds == null) {
            return;
        }
        if (items != null) {
            items.clear();
            items.addAll(adds);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every card is built from the same layout, with the view type ignored, and is inflated
        // without a parent.
        return new CardHolder(LayoutInflater.from(context).inflate(R.layout.item_recommend_view, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns CardHolder instances.
        final CardHolder cardHolder = (CardHolder) holder;
        if (cardHolder == null) {
            return;
        }
        if (items == null) {
            return;
        }

        final RecFriendBO recFriend = items.get(position);
        if (cardHolder != null) {
            if (recFriend == null) {
                return;
            }
            cardHolder.nameText.setText(recFriend.name);

            // The listener is replaced on each bind, so a recycled card always opens the profile
            // of the item it now shows.
            cardHolder.coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uid = recFriend.uid;
                    if (!TextUtils.isEmpty(uid)) {
                        AnchorAct.start(context, uid, null, 6);
                    }

                    if (listener != null) {
                        listener.onItemClick();
                    }
                }
            });
            RoundRectImageView coverImage = cardHolder.coverImage;
            String url = recFriend.avatarUrl;
            if (!TextUtils.isEmpty(url)) {
                coverImage.setTag(url);
                coverImage.loadImage(url, R.drawable.recommend_card_default_avatar);
            } else {
                coverImage.setImageResource(R.drawable.recommend_card_default_avatar);
            }

            TextView commonFriendText = cardHolder.commonFriendText;
            // Only the sources "contacts" and "fb", compared case-insensitively, get a tip; any
            // other source, or none, clears the text so a recycled card keeps no old tip.
            if (recFriend != null && !TextUtils.isEmpty(recFriend.source)) {
                final String source = recFriend.source;
                String tipText = "";
                if ("contacts".equalsIgnoreCase(source)) {
                    tipText = context.getResources().getString(R.string.recommend_card_tip_contact);

                } else if ("fb".equalsIgnoreCase(source)) {
                    tipText = context.getResources().getString(R.string.recommend_card_tip_facebook);
                }

                commonFriendText.setText(tipText);
            } else {
                commonFriendText.setText("");
            }

            // Both the tag and the shown status come from isFollowed on every bind.
            final FollowButton followButton = cardHolder.followButton;
            if (followButton != null && recFriend != null) {
                FollowButton.FollowStatus status;
                if (recFriend.isFollowed) {
                    status = FollowButton.FollowStatus.FOLLOWING;
                } else {
                    status = FollowButton.FollowStatus.NOT_FOLLOW;
                }
                followButton.setTag(status);
                followButton.setPageType(FollowButton.PageType.RECOMMEND_CARD);
                followButton.setFollowStatus(status);
                followButton.setOnFollowButtonListener(new FollowButton.OnFollowButtonListener() {
                    @Override
                    public void onFollowClick() {
                        // Without a login, the login screen opens and the method returns before
                        // disabling the button, changing the flag or calling the listener.
                        if(!AccountManager.getInstance().isLoggedIn()){
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 4);
                            return;
                        }
                        followButton.setEnabled(false);
                        if (followButton != null && recFriend != null) {
                            // The flag flips before the request is sent: isFollowed false gives
                            // follow = true, and the model reads true at once.
                            final boolean follow = !recFriend.isFollowed;
                            recFriend.isFollowed = follow;
                            FollowCommonManager.follow(recFriend.uid, follow, new FollowCommonManager.FollowCommonCallBack() {
                                @Override
                                public void onSuccess(Object object, boolean follow) {
                                    MainThreadHandler.post(new Runnable() {
                                        public void run() {
                                            if (followButton != null) {
                                                followButton.setEnabled(true);
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() {
                                    MainThreadHandler.post(new Runnable() {
                                        public void run() {
                                            // The flag is restored from the captured value, so a
                                            // failed follow (follow = true) sets it back to false,
                                            // and the full redraw rebinds the button status from
                                            // it.
                                            recFriend.isFollowed = !follow;
                                            if (followButton != null) {
                                                followButton.setEnabled(true);
                                            }
                                            RecommendViewAdapter.this.notifyDataSetChanged();
                                        }
                                    });
                                }
                            });
                        }

                        // Called right after the request is sent, before any result arrives.
                        if (listener != null) {
                            listener.onFollowClick();
                        }
                    }
                });
            }
            // The level must be a decimal number within long range, or Long.parseLong throws
            // NumberFormatException. The string is shown as is, and the parsed number picks the
            // icon, while an empty level clears both so a recycled card shows no old level.
            if (!TextUtils.isEmpty(recFriend.level)) {
                long levelNum = Long.parseLong(recFriend.level);
                cardHolder.levelText.setText(recFriend.level);
                cardHolder.levelBackground.setImageResource(AccountInfo.getLevelIconRes(levelNum));
            } else {
                cardHolder.levelText.setText("");
                cardHolder.levelBackground.setImageDrawable(null);
            }

            // A result of -1 means no badge; the view is hidden so a recycled card does not keep
            // the previous user's badge.
            int verifiedIconRes = AccountInfo.getVerifiedIcon(recFriend.verifyInfo);
            if(verifiedIconRes != -1) {
                cardHolder.verifyImage.setVisibility(View.VISIBLE);
                cardHolder.verifyImage.setImageResource(verifiedIconRes);
            }else {
                cardHolder.verifyImage.setVisibility(View.GONE);
            }
        }
    }


    public interface OnComponentClickListener {
        void onItemClick();

        void onFollowClick();
    }

    /**
     * Looks up each card's child views once at construction, so binding only sets their contents.
     */
    static final class CardHolder extends RecyclerView.ViewHolder {
        public ImageView verifyImage;
        public TextView nameText;
        public RoundRectImageView coverImage;
        public TextView commonFriendText;
        public FollowButton followButton;
        public TextView levelText;
        public ImageView levelBackground;

        public CardHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.name_tv);
            coverImage = (RoundRectImageView) v.findViewById(R.id.cover_img);
            verifyImage = (ImageView) v.findViewById(R.id.verify_img);
            levelBackground = (ImageView) v.findViewById(R.id.user_level_bg);
            levelText = (TextView) v.findViewById(R.id.user_level_number);
            commonFriendText = (TextView) v.findViewById(R.id.common_friend_tv);
            followButton = (FollowButton) v.findViewById(R.id.follow_tv);
        }
    }
}

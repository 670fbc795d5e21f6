/*
 * Renders a replay entry of a feed list from a FeedBO: author header, cover image, like, comment,
 * share and delete buttons, counts, a description and a comment preview. The RecyclerView path
 * (createViewHolder, bindViewHolder) and the list path (getView) both end in bindCardData.
 * bindCardData fills the holder found in the root view's plain tag and stores the card data on the
 * card. The card handles clicks on most buttons itself, and onClick reads the feed from that
 * stored cardData, so it acts on the last bound item; taps on the cover go through a per-bind
 * gesture detector instead. The context field, set when views are created, is what opens
 * activities, and on pageType 1 actions also send tracking reports.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.event.ShareEvent;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.ClickUtil;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoFollowFra;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.LiveFlashTextView;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;
import com.torrovex.cmvideo.chat.view.PraiseView;

import de.greenrobot.event.EventBus;

/**
 * 回放动态卡片
 */
public class FeedReplayCard extends CommentBaseCard implements View.OnClickListener {

    /**
     * Optional. When it is set and pageType is 1, a single tap on the cover adds a new request id
     * from it to the player intent.
     */
    public VideoListDownloadWrapper downloadWrapper;

    /**
     * Keeps the inflating context in context, which later starts activities and builds the
     * gesture detector. The holder constructor tags the root view with itself, and bindCardData
     * relies on that tag.
     */
    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, Context context, String
            dataKey) {
        this.context = context;
        // Inflated against the parent without attaching, so the root gets layout params. The keyed
        // card_id tag is separate from the plain tag that the holder sets.
        View view = LayoutInflater.from(context).inflate(R.layout.card_feed_replay_follow,
                viewGroup, false);
        view.setTag(R.id.card_id, this);
        FeedReplayCardHolder holder = new FeedReplayCardHolder(view);
        return holder;
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder viewHolder, int position, Context context,
                               String dataKey) {
        if (viewHolder == null || viewHolder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }
        // Any position >= curSize, including every position in an empty list, returns with the
        // view unchanged.
        int curSize = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE,
                dataKey).size();
        if (position < 0 || position > (curSize - 1)) {
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        View view = viewHolder.itemView;
        bindCardData(view, cardDataBO);
    }

    @Override
    public final View getView(int position, View convertView, String dataKey, Context context) {
        // Unlike bindViewHolder, this path does no range check, so position must already be valid
        // for the list of dataKey.
        this.context = context;
        FeedReplayCardHolder holder;
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(
                HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        // A recycled view is reused only if its plain tag is a holder, which the holder
        // constructor sets. Otherwise a fresh view is inflated with no parent.
        if (convertView != null && convertView.getTag() instanceof FeedReplayCardHolder) {
            holder = (FeedReplayCardHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.card_feed_replay_follow,
                    null);
            // The holder is not kept here; its constructor stores it in the view's tag, where
            // bindCardData looks it up.
            holder = new FeedReplayCardHolder(convertView);
        }
        bindCardData(convertView, cardDataBO);
        return convertView;
    }

    /**
     * Preconditions: cardDataBO is non-null, its data is a FeedBO, and the view's plain tag is a
     * FeedReplayCardHolder. Visibility is set in both branches of each check because holders are
     * recycled between feeds.
     */
    private void bindCardData(View view, CardDataBO cardDataBO) {
        // The listener hears about the bind, with pageType, before any view changes.
        if (listener != null) {
            listener.onCardBind(pageType, cardDataBO);
        }
        this.cardData = cardDataBO;
        final FeedReplayCardHolder holder = (FeedReplayCardHolder) view.getTag();
        FeedBO feedBO = (FeedBO) cardDataBO.data;

        holder.avatarImage.loadImage(feedBO.userAvatarUrl, R.drawable.default_icon);
        holder.avatarImage.setVirefiedType(feedBO.userVerifyInfo);
        holder.avatarImage.setLabelSize(DimenUtils.dpToPx(12), DimenUtils.dpToPx(12));
        holder.avatarImage.setOnClickListener(this);
        holder.nameText.setText(feedBO.userName);
        holder.nameLayout.setOnClickListener(this);
        // The gender code is passed as a string. A result of -1 means there is no icon, and the
        // image is hidden.
        int genderIconId = AccountInfo.getGenderIcon(feedBO.userGender + "", 4);
        if (genderIconId != -1) {
            holder.genderImage.setVisibility(View.VISIBLE);
            holder.genderImage.setImageResource(genderIconId);
        } else {
            holder.genderImage.setVisibility(View.GONE);
        }
        holder.levelText.setBackgroundResource(AccountInfo.getCommonsCode(feedBO.userLevel));
        holder.levelText.setText(String.valueOf(feedBO.userLevel));
        holder.publishTimeText.setText(TimeUtil.formatElapsedSeconds(feedBO.publishTime));
        holder.reviewNumText.setText(feedBO.browseCount + "");
        holder.likeImage.setImageResource(feedBO.isLiked ? R.drawable.video_follow_like_red :
                R.drawable.video_follow_like_black);
        // The like button carries the animation image in a keyed tag, which onClick reads back for
        // the like animation.
        holder.likeImage.setTag(R.id.like_animation_id, holder.animationImage);
        bindAnimation(holder.animationImage, feedBO);
        holder.likeImage.setOnClickListener(this);
        holder.commentImage.setOnClickListener(this);
        holder.shareImage.setOnClickListener(this);
        // Delete appears only when the feed's userId matches the current account id.
        if (TextUtils.equals(feedBO.userId, AccountManager.getInstance().getUid())) {
            holder.deleteImage.setVisibility(View.VISIBLE);
            holder.deleteImage.setOnClickListener(this);
        } else {
            holder.deleteImage.setVisibility(View.GONE);
        }
        // The status label is always reset to a static, non-flashing replay tag in grey 0x333333.
        holder.onlineStatusText.setFlashed(false);
        holder.onlineStatusText.setTextColor(Color.rgb(0x33, 0x33, 0x33));
        holder.onlineStatusText.setText(R.string.video_replay_flag);
        holder.onlineStatusText.setBackgroundResource(R.drawable.video_replay_tag);

        holder.headerView.setOnClickListener(this);
        holder.videoImage.loadImageWithCallback(feedBO.feedCoverUrl, R.drawable
                .default_bg_new, null);
        // A new detector is built on each bind and captures this feedBO, so cover taps act on the
        // feed shown now rather than on the card's cardData field.
        final GestureDetector gestureDetector = new GestureDetector(context, new
                CustomSimpleOnGestureListener(feedBO, new CustomSimpleOnGestureListener
                .EventCalllBack() {
            @Override
            public boolean onSingleTap(FeedBO bo) {
                // A single tap sends action 11, reports kid 2 when pageType is 1, and opens the
                // player activity for this feed.
                if (listener != null) {
                    listener.onCardAction((byte) 11, bo);
                }
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid",
                            bo.feedId).put("kid", 2).report();
                }
                VideoDataInfo videoInfo = bo.toVideoDataInfo();
                // The player is keyed by resourceId, which replaces the videoId that
                // toVideoDataInfo produced.
                videoInfo.videoId = bo.resourceId;

                Intent intent = new Intent();
                intent.putExtra("extra_dynamic_comment_like", 0);
                // pageType 1 passes 10 to attachReplayExtras and may add a download request id;
                // any other pageType passes 2.
                if (pageType == 1) {
                    CMVideoPlayerFragment.attachReplayExtras(intent, videoInfo.videoId, 10, false);
                    if (downloadWrapper != null) {
                        intent.putExtra("extra_player_video_download",
                                downloadWrapper.newRequestId());
                    }
                } else {
                    CMVideoPlayerFragment.attachReplayExtras(intent, videoInfo.videoId, 2, false);
                }
                intent.setClass(context, CMVideoPlayerActivity.class);
                context.startActivity(intent);

                return true;
            }

            @Override
            public boolean onDoubleTap(FeedBO bo) {
                // A double tap only likes. On an unliked feed it runs the like button's click
                // path, tracking and animation included; on a liked feed it does nothing and
                // returns false.
                if (!bo.isLiked) {
                    return holder.likeImage.callOnClick();
                }
                return false;
            }
        }));
        holder.videoImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true claims every touch on the cover, so the detector receives whole
                // gestures, including the second tap of a double tap.
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        holder.commentsNumText.setText(PraiseView.formatCount(feedBO.commentCount));
        holder.likeNumText.setText(PraiseView.formatCount(feedBO.likeCount));
        // The count and label texts share commentClickListener from the base card instead of this
        // card's onClick.
        holder.commentsNumText.setOnClickListener(commentClickListener);
        holder.likeNumText.setOnClickListener(commentClickListener);
        holder.commentsDesText.setOnClickListener(commentClickListener);
        holder.likeDesText.setOnClickListener(commentClickListener);
        // An empty or null titleHint hides the whole description block.
        if (!TextUtils.isEmpty(feedBO.titleHint)) {
            holder.descRoot.setVisibility(View.VISIBLE);
            holder.imgDescText.setText(feedBO.titleHint);
        } else {
            holder.descRoot.setVisibility(View.GONE);
        }
        holder.replayNumText.setText(feedBO.feedWatchNum + "");

        // The base card fills the comment preview into followRoot.
        bindComments(context, pageType, feedBO, holder.followRoot);
    }

    /**
     * Routes clicks by view id and reads the feed from cardData, the data of the last bind, so a
     * bind must come first. Tracking kids sent on pageType 1: header 1, replay layout 2, like
     * container 3, like 4, comment 5, share 6, all comments 8.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        FeedBO feedBO = (FeedBO) cardData.data;
        switch (view.getId()) {
            case R.id.card_user_header:
                // Clicking your own header does nothing: no detail screen opens and no action is
                // sent.
                if (feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                // The third argument differs per entry point: 3 for the header, 1 for the replay
                // layout and the all-comments link, 2 for the like container and 0 for the comment
                // button.
                DynamicDetailActivity.start(context, feedBO, 3);
                if (listener != null) {
                    listener.onCardAction((byte) 11,
                            feedBO);
                }
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 1)
                            .report();
                }
                break;
            case R.id.video_replay_layout:
                if (listener != null) {
                    listener.onCardAction((byte) 11,
                            feedBO);
                }
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 2)
                            .report();
                }
                DynamicDetailActivity.start(context, feedBO, 1);
                break;
            case R.id.avatar_img:
            case R.id.name_layout:
                // Your own avatar or name is ignored; anyone else's opens their profile and sends
                // action 11.
                if (feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                AnchorAct.start(context, feedBO.userId, null, 1);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            case R.id.common_like_container:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 3)
                            .report();
                }
                DynamicDetailActivity.start(context, feedBO, 2);
                if (listener != null) {
                    listener.onCardAction((byte) 11,
                            feedBO);
                }
                break;
            case R.id.feed_like_img:
                // Rapid repeat clicks are dropped before any tracking or liking.
                if (ClickUtil.isFastClick()) {
                    return;
                }
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 4)
                            .report();
                    VideoFollowFra.reportLike(1, (byte) 3);
                }
                // The animation image is the one stored on this like button during bind, so a
                // recycled button animates its own row.
                ImageView mLikeAnimImg = (ImageView) view.getTag(R.id.like_animation_id);
                onLikeClicked(feedBO, mLikeAnimImg);
                break;
            case R.id.feed_comment_img:
                if (listener != null) {
                    listener.onCardAction((byte) 11,
                            feedBO);
                }
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 5)
                            .report();
                    VideoFollowFra.reportComment(1, (byte) 3);
                }
                DynamicDetailActivity.start(context, feedBO, 0);
                break;
            case R.id.all_comments_tv:
                if (listener != null) {
                    listener.onCardAction((byte) 11,
                            feedBO);
                }
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 8)
                            .report();
                }
                DynamicDetailActivity.start(context, feedBO, 1);
                break;
            case R.id.feed_share_img:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 6)
                            .report();
                }
                // Sharing posts an EventBus ShareEvent with action 2, carrying a VideoDataInfo
                // keyed by resourceId with status 1. The listener then gets action 15.
                VideoDataInfo videoInfo = feedBO.toVideoDataInfo();
                videoInfo.videoId = feedBO.resourceId;
                videoInfo.status = 1;
                ShareEvent e = new ShareEvent();
                e.videoInfo = videoInfo;
                e.action = 2;
                EventBus.getDefault().post(e);
                if (listener != null) {
                    listener.onCardAction((byte) 15, feedBO);
                }
                break;
            case R.id.feed_delete_img:
                // Delete tracking sends kid 1 on pageType 1 and kid 3 elsewhere, both with source
                // 1.
                BaseTracerImpl tracer = (pageType == 1) ? new BaseTracerImpl("shorts_delneirong")
                        .put("userid2 ", AccountManager.getInstance().getUid())
                        .put("kid", 1)
                        : new BaseTracerImpl("shorts_delneirong")
                        .put("userid2 ", AccountManager.getInstance().getUid())
                        .put("kid", 3);
                tracer.put("source", 1).report();

                if (listener != null) {
                    // Unlike the other actions, delete passes the whole CardDataBO rather than the
                    // FeedBO.
                    listener.onCardAction((byte) 16, (Object) cardData);
                }
                break;
        }
    }

    /**
     * Looks up each child view once. The constructor then stores the holder as the root's plain
     * tag, which getView and bindCardData rely on.
     */
    public static class FeedReplayCardHolder extends RecyclerView.ViewHolder {
        View headerView;
        RoundImageView avatarImage;
        TextView nameText;
        View nameLayout;
        ImageView genderImage;
        TextView levelText;
        TextView publishTimeText;
        TextView reviewNumText;
        ImageView likeImage;
        ImageView commentImage;
        ImageView shareImage;
        ImageView deleteImage;
        LiveFlashTextView onlineStatusText;
        LowMemImageView videoImage;
        TextView commentsNumText;
        TextView likeNumText;
        TextView commentsDesText;
        TextView likeDesText;
        View bottomView;
        ImageView animationImage;
        TextView replayNumText;
        View descRoot;
        TextView imgDescText;
        ViewGroup followRoot;

        public FeedReplayCardHolder(View view) {
            super(view);
            headerView = view.findViewById(R.id.card_user_header);
            avatarImage = (RoundImageView) view.findViewById(R.id.avatar_img);
            animationImage = (ImageView) view.findViewById(R.id.ins_img_animation);
            nameText = (TextView) view.findViewById(R.id.name_tv);
            genderImage = (ImageView) view.findViewById(R.id.gender_img);
            levelText = (TextView) view.findViewById(R.id.level_tv);
            publishTimeText = (TextView) view.findViewById(R.id.publish_time_tv);
            reviewNumText = (TextView) view.findViewById(R.id.review_num_tv);
            likeImage = (ImageView) view.findViewById(R.id.feed_like_img);
            commentImage = (ImageView) view.findViewById(R.id.feed_comment_img);
            shareImage = (ImageView) view.findViewById(R.id.feed_share_img);
            deleteImage = (ImageView) view.findViewById(R.id.feed_delete_img);
            onlineStatusText = (LiveFlashTextView) view.findViewById(R.id.img_status_online);
            videoImage = (LowMemImageView) view.findViewById(R.id.ins_video_img);
            commentsNumText = (TextView) view.findViewById(R.id.ins_comments_num);
            likeNumText = (TextView) view.findViewById(R.id.ins_like_num);
            commentsDesText = (TextView) view.findViewById(R.id.ins_comments_des);
            likeDesText = (TextView) view.findViewById(R.id.ins_like_des);
            bottomView = view.findViewById(R.id.feed_bottom);
            nameLayout = view.findViewById(R.id.name_layout);
            descRoot = view.findViewById(R.id.feed_desc_root);
            imgDescText = (TextView) view.findViewById(R.id.ins_img_desc);
            followRoot = (ViewGroup) view.findViewById(R.id.video_follow_root);
            replayNumText = (TextView) view.findViewById(R.id.txt_replay_num);
            view.setTag(this);
        }
    }
}

/*
 * Binds a short-video feed card, whose FeedBO sits in a CardDataBO from HomePageDataMgr's
 * HOME_PAGE list under dataKey, on both the ListView and RecyclerView paths. Both paths end in
 * bindCardData, which fills the holder's views, turns taps on the video cover into player launches
 * and double-taps into likes, and registers the card as the click listener for the other controls.
 * onClick then dispatches on view id against the card's single cardData field, so it acts on the
 * feed bound most recently. Each branch reports tracking events, opens a screen or posts a share
 * event, and forwards an action code to listener. pageType 1 selects extra tracking and a
 * different player argument.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.event.ShareEvent;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.presenter.util.ClickUtil;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.letter.gallery.utils.ImageUtils;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoFollowFra;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.DetachedImageView;
import com.cmcm.view.VisibilityFrameLayout;
import com.torrovex.cmvideo.chat.view.PraiseView;

import de.greenrobot.event.EventBus;

public class PersonalShortVideoCard extends CommentBaseCard implements View.OnClickListener {
    /**
     * Passed unchanged to the short-video player on a single tap; it is never assigned inside this
     * class.
     */
    public VideoListDownloadWrapper downloadWrapper;
    /**
     * The single-tap callback reads this field when the tap happens, not when the card is bound,
     * so it uses the key from the latest bind.
     */
    private String dataKey;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(final ViewGroup parent, final Context context, final String key) {
        // bindCardData and onClick use the inherited context field; bindViewHolder does not set
        // it, so createViewHolder must run first on this path.
        this.context = context;
        View content = LayoutInflater.from(context).inflate(R.layout.card_short_video_follow, parent, false);
        // The card goes under a keyed tag because the holder constructor already takes the plain
        // tag for itself.
        content.setTag(R.id.card_id, this);
        return new PersonalShortVideoCardHolder(content);
    }

    @Override
    public final void bindViewHolder(final RecyclerView.ViewHolder holder, final int position, final Context context, final String dataKey) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        if (context == null) {
            return;
        }

        // The key is stored before bindCardData runs, because the tap callback created there reads
        // it later.
        this.dataKey = dataKey;
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).size();
        // With 4 cards, positions 0 to 3 are bound and any other position leaves the recycled view
        // showing its old content.
        if (position >= 0 && position <= size - 1) {
            CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
            bindCardData(holder.itemView, cardDataBO);
        }
    }

    @Override
    public final View getView(final int position, View convertView, final String dataKey, final Context context) {
        this.context = context;
        this.dataKey = dataKey;
        final PersonalShortVideoCardHolder holder;
        // A recycled view from another card type fails the instanceof check and is replaced by a
        // fresh inflation.
        if (convertView != null && convertView.getTag() instanceof PersonalShortVideoCardHolder) {
            holder = (PersonalShortVideoCardHolder) convertView.getTag();
        } else {
            // No setTag is needed here because the holder constructor tags the view with itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.card_short_video_follow, null);
            holder = new PersonalShortVideoCardHolder(convertView);
        }

        CardDataBO cardData = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataKey).get(position);
        bindCardData(convertView, cardData);

        return convertView;
    }

    private void bindCardData(final View itemView, CardDataBO cardDataBO) {
        // The listener hears about the bind before any view is changed, with the card's pageType
        // and the raw card data.
        if (listener != null) {
            listener.onCardBind(this.pageType, cardDataBO);
        }
        // Every click handler in onClick reads this one field, so clicks always refer to the card
        // bound last.
        this.cardData = cardDataBO;
        // This works because PersonalShortVideoCardHolder sets itself as the item view's plain
        // tag.
        final PersonalShortVideoCardHolder holder = (PersonalShortVideoCardHolder) itemView.getTag();
        final FeedBO feedBO = (FeedBO) cardDataBO.data;

        // The video container gets its resume image and loading spinner, so it can show and hide
        // them itself.
        holder.insVideoParent.setVideoResum(holder.videoResumeView);
        holder.insVideoParent.setVideoProgress(holder.progressVideoLoad);
        holder.avatarImg.loadImage(feedBO.userAvatarUrl, R.drawable.default_icon);
        holder.avatarImg.setVirefiedType(feedBO.userVerifyInfo);
        holder.avatarImg.setLabelSize(DimenUtils.dpToPx(12.0F), DimenUtils.dpToPx(12.0F));
        holder.avatarImg.setOnClickListener(this);
        // The holder constructor does not look up this view, so it is found here on every bind
        // before bindAnimation and the like button (see the like tag below) use it.
        holder.insImgAnimation = (ImageView) itemView.findViewById(R.id.ins_img_animation);
        bindAnimation(holder.insImgAnimation, feedBO);
        holder.nameTv.setText(feedBO.userName);
        holder.feedShareImg.setVisibility(View.VISIBLE);
        holder.feedShareImg.setOnClickListener(this);
        holder.nameLayout.setOnClickListener(this);

        // The gender number is turned into a string before the lookup; a result of -1 means no
        // icon, and the image is then hidden.
        int genderDrawable = AccountInfo.getGenderIcon(feedBO.userGender + "", 4);
        if (genderDrawable != -1) {
            holder.genderImg.setVisibility(View.VISIBLE);
            holder.genderImg.setImageResource(genderDrawable);
        } else {
            holder.genderImg.setVisibility(View.GONE);
        }
        // One level value picks both the badge background and the number shown on it.
        holder.levelTv.setBackgroundResource(AccountInfo.getLevelIconRes(feedBO.userLevel));
        holder.levelTv.setText(String.valueOf(feedBO.userLevel));
        // publishTime is handed straight to TimeUtil, which turns it into elapsed-time text.
        holder.publishTimeTv.setText(TimeUtil.formatElapsedSeconds(feedBO.publishTime));

        holder.reviewNumIv.setVisibility(View.VISIBLE);
        holder.reviewNumTv.setVisibility(View.VISIBLE);
        // The view count appears as a plain integer, while comment and like counts below go
        // through PraiseView.formatCount.
        holder.reviewNumTv.setText(feedBO.browseCount + "");

        holder.insVideoParent.loadImage(feedBO.feedCoverUrl);
        // Single tap opens the short video player, double tap likes the feed
        final GestureDetector mGestureDetector = new GestureDetector(context, new CustomSimpleOnGestureListener(feedBO,
                new CustomSimpleOnGestureListener.EventCalllBack() {
                    @Override
                    public boolean onSingleTap(FeedBO feedBO) {
                        // Only pageType 1 reports the moments click.
                        if (PersonalShortVideoCard.this.pageType == 1) {
                            new BaseTracerImpl("shorts_moments_cl").putString("vid", feedBO.feedId).putInt("kid", 2).report();
                        }
                        // The bitmap is taken from the cover currently on screen, so the player
                        // can start by showing the same frame.
                        Bitmap bitmap = ImageUtils.getBitmap(holder.insVideoParent.getImageView());
                        VideoDataInfo videoDataInfo = feedBO.toVideoDataInfo();
                        Intent intent = new Intent();
                        intent.putExtra("extra_dynamic_comment_like", 0);
                        // pageType 1 starts the player with 10, every other type with 2.
                        if (PersonalShortVideoCard.this.pageType == 1) {
                            // The player key is derived from the dataKey field when the tap
                            // happens, so a later bind of another list changes it.
                            CMVideoPlayerFragment.startShortVideo(context, intent, videoDataInfo, PersonalShortVideoCard.this.downloadWrapper, bitmap, 10, HomePageDataMgr.getShortVideoDataKey(dataKey));
                        } else {
                            CMVideoPlayerFragment.startShortVideo(context, intent, videoDataInfo, PersonalShortVideoCard.this.downloadWrapper, bitmap, 2, HomePageDataMgr.getShortVideoDataKey(dataKey));
                        }
                        if (listener != null) {
                            // Action 11 is sent after the player has been started, with the feed
                            // the tap listener captured.
                            listener.onCardAction((byte) 11, feedBO);
                        }
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(FeedBO feedBO) {
                        // A double tap on a liked feed does nothing and returns false; otherwise
                        // it clicks the like button programmatically, which runs the feed_like_img
                        // branch of onClick, including its fast-click guard.
                        return !feedBO.isLiked && holder.feedLikeImg.callOnClick();
                    }
                }));
        // Each bind builds a new detector and listener that replace the old ones; returning true
        // takes every touch event, so the cover reacts to touches only through the detector.
        holder.insVideoParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        // An empty or null titleHint hides the caption, so a recycled view never keeps an old
        // title.
        if (!TextUtils.isEmpty(feedBO.titleHint)) {
            holder.imgDescTv.setVisibility(View.VISIBLE);
            holder.imgDescTv.setText(feedBO.titleHint);
        } else {
            holder.imgDescTv.setVisibility(View.GONE);
        }

        // The animation image is stored on the like button, so onClick can reach it through
        // v.getTag without the holder.
        holder.feedLikeImg.setTag(R.id.like_animation_id, holder.insImgAnimation);
        if (feedBO.isLiked) {
            holder.feedLikeImg.setImageResource(R.drawable.video_follow_like_red);
        } else {
            holder.feedLikeImg.setImageResource(R.drawable.video_follow_like_black);
        }
        holder.feedLikeImg.setOnClickListener(this);
        holder.feedCommentImg.setOnClickListener(this);

        // The delete button only appears on the current user's own feeds; TextUtils.equals gives
        // false, not an exception, when either id is null.
        if (TextUtils.equals(feedBO.userId, AccountManager.getInstance().getUid())) {
            holder.feedDeleteImg.setVisibility(View.VISIBLE);
            holder.feedDeleteImg.setOnClickListener(this);
        } else {
            holder.feedDeleteImg.setVisibility(View.GONE);
        }

        holder.userHeaderView.setOnClickListener(this);

        holder.commentsNumTv.setText(PraiseView.formatCount(feedBO.commentCount));
        holder.likeNumTv.setText(PraiseView.formatCount(feedBO.likeCount));
        // The counts and their labels use the inherited commentClickListener rather than this
        // card's onClick.
        holder.commentsNumTv.setOnClickListener(commentClickListener);
        holder.likeNumTv.setOnClickListener(commentClickListener);
        holder.commentsDesTv.setOnClickListener(commentClickListener);
        holder.likeDesTv.setOnClickListener(commentClickListener);

        // The comment previews are built inside videoFollowRoot, which is why context and pageType
        // are passed along.
        bindComments(context, pageType, feedBO, holder.videoFollowRoot);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        // This is the card bound most recently, not necessarily the row whose button was clicked.
        CardDataBO cardDataBO = this.cardData;
        FeedBO feedBO = (FeedBO) cardDataBO.data;
        int id = v.getId();
        switch (id) {
            case R.id.feed_share_img:
                // Share tracking sends action 1 with the page type; the comment and like buttons
                // send actions 2 and 3 on the same event.
                new BaseTracerImpl("shorts_video_listshare").putString("videoid", feedBO.feedId).putInt("types", pageType).putInt("action", 1).putString("kid", "").report();

                VideoDataInfo videoDataInfo = feedBO.toVideoDataInfo();
                // The share receiver gets the feed marked as status 1 and as a short video, with
                // share action 3.
                videoDataInfo.status = 1;
                videoDataInfo.isShortVideo = true;
                ShareEvent shareEvent = new ShareEvent();
                shareEvent.videoInfo = videoDataInfo;
                shareEvent.action = 3;
                EventBus.getDefault().post(shareEvent);
                if (listener != null)
                    listener.onCardAction((byte) 15, feedBO);
                break;
            case R.id.avatar_img:
            case R.id.name_layout:
                // Tapping one's own avatar or name does nothing; for other users the profile opens
                // with mode 1 and action 11 follows.
                if (!feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    AnchorAct.start(context, feedBO.userId, null, 1);
                    if (listener != null) {
                        listener.onCardAction((byte) 11, feedBO);
                    }
                }
                break;
            case R.id.ins_video_img:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").putString("vid", feedBO.feedId).putInt("kid", 2).report();
                }
                // The detail screen opens in mode 3 here; the comment button, like area and
                // all-comments text use 0, 2 and 1.
                DynamicDetailActivity.start(context, feedBO, 3);
                if (listener != null)
                    listener.onCardAction((byte) 11, feedBO);
                break;
            case R.id.feed_comment_img:
                new BaseTracerImpl("shorts_video_listshare").putString("videoid", feedBO.feedId).putInt("types", pageType).putInt("action", 2).putString("kid", "").report();
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").putString("vid", feedBO.feedId).putInt("kid", 5).report();
                    VideoFollowFra.reportComment(1, (byte) 4);
                }
                DynamicDetailActivity.start(context, feedBO, 0);
                if (listener != null)
                    listener.onCardAction((byte) 11, feedBO);
                break;
            case R.id.feed_like_img:
                new BaseTracerImpl("shorts_video_listshare").putString("videoid", feedBO.feedId).putInt("types", pageType).putInt("action", 3).putString("kid", "").report();
                // The tracking event above is sent even when a fast repeat click stops the like
                // from running.
                if (ClickUtil.isFastClick())
                    break;
                // The animation image comes from the tag stored on the like button during
                // bindCardData.
                onLikeClicked(feedBO, (ImageView) v.getTag(R.id.like_animation_id));
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").putString("vid", feedBO.feedId).putInt("kid", 4).report();
                    VideoFollowFra.reportLike(1, (byte) 4);
                }
                break;
            case R.id.feed_delete_img:
                BaseTracerImpl tracer;
                // Delete tracking sends kid 1 for pageType 1 and 3 otherwise. source is always 1.
                if (pageType == 1) {
                    tracer = new BaseTracerImpl("shorts_delneirong").putString("userid2 ", AccountManager.getInstance().getUid()).putInt("kid", 1);
                } else {
                    tracer = new BaseTracerImpl("shorts_delneirong").putString("userid2 ", AccountManager.getInstance().getUid()).putInt("kid", 3);
                }
                tracer.putInt("source", 1).report();

                if (listener != null) {
                    // Deletion sends the whole CardDataBO with code 16, unlike the other actions,
                    // which send the FeedBO.
                    listener.onCardAction((byte) 16, (Object) cardData);
                }
                break;
            case R.id.common_like_container:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").putString("vid", feedBO.feedId).putInt("kid", 3).report();
                }
                DynamicDetailActivity.start(context, feedBO, 2);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);

                }
                break;
            case R.id.all_comments_tv:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").putString("vid", feedBO.feedId).putInt("kid", 8).report();
                }
                DynamicDetailActivity.start(context, feedBO, 1);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);

                }
                break;
            case R.id.card_user_header:
                // The header opens the detail screen only for other users' feeds, and the tracking
                // event comes after navigation, only on pageType 1.
                if (!feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    DynamicDetailActivity.start(context, feedBO, 3);
                    if (listener != null) {
                        listener.onCardAction((byte) 11, feedBO);
                    }
                    if (pageType == 1) {
                        new BaseTracerImpl("shorts_moments_cl").putString("vid", feedBO.feedId).putInt("kid", 1).report();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The constructor looks up every child view once and stores itself as the item view's plain
     * tag, which is how bindCardData finds it; insImgAnimation is filled in later by bindCardData.
     */
    public static class PersonalShortVideoCardHolder extends RecyclerView.ViewHolder {
        View userHeaderView;
        RoundImageView avatarImg;
        TextView nameTv;
        ImageView genderImg;
        TextView levelTv;
        TextView publishTimeTv;
        TextView reviewNumTv;
        ImageView reviewNumIv;
        public VisibilityFrameLayout insVideoParent;
        public ProgressBar progressVideoLoad;
        public DetachedImageView videoResumeView;
        ImageView feedLikeImg;
        View feedBottom;
        ImageView feedCommentImg;
        ImageView feedShareImg;
        ImageView feedDeleteImg;
        TextView commentsNumTv;
        TextView likeNumTv;
        TextView commentsDesTv;
        TextView likeDesTv;
        View nameLayout;
        View feedDescRoot;
        TextView imgDescTv;
        ViewGroup videoFollowRoot;

        ImageView insImgAnimation;

        public PersonalShortVideoCardHolder(View itemView) {
            super(itemView);
            userHeaderView = itemView.findViewById(R.id.card_user_header);
            avatarImg = (RoundImageView) itemView.findViewById(R.id.avatar_img);
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
            genderImg = (ImageView) itemView.findViewById(R.id.gender_img);
            levelTv = (TextView) itemView.findViewById(R.id.level_tv);
            publishTimeTv = (TextView) itemView.findViewById(R.id.publish_time_tv);
            reviewNumTv = (TextView)itemView.findViewById(R.id.review_num_tv);
            reviewNumIv = (ImageView)itemView.findViewById(R.id.review_num_iv);

            insVideoParent = (VisibilityFrameLayout) itemView.findViewById(R.id.ins_video_parent);


            progressVideoLoad = (ProgressBar) itemView.findViewById(R.id.progress_video_load);
            videoResumeView = (DetachedImageView) itemView.findViewById(R.id.iv_video_resume);

            feedLikeImg = (ImageView) itemView.findViewById(R.id.feed_like_img);
            feedBottom = itemView.findViewById(R.id.feed_bottom);
            feedCommentImg = (ImageView) itemView.findViewById(R.id.feed_comment_img);
            feedShareImg = (ImageView) itemView.findViewById(R.id.feed_share_img);
            feedDeleteImg = (ImageView) itemView.findViewById(R.id.feed_delete_img);

            commentsNumTv = (TextView) itemView.findViewById(R.id.ins_comments_num);
            likeNumTv = (TextView) itemView.findViewById(R.id.ins_like_num);
            commentsDesTv = (TextView) itemView.findViewById(R.id.ins_comments_des);
            likeDesTv = (TextView) itemView.findViewById(R.id.ins_like_des);
            nameLayout = itemView.findViewById(R.id.name_layout);
            feedDescRoot = itemView.findViewById(R.id.feed_desc_root);
            imgDescTv = (TextView) itemView.findViewById(R.id.ins_img_desc);
            videoFollowRoot = (ViewGroup) itemView.findViewById(R.id.video_follow_root);
            // Without this tag both getView's reuse check and the cast in bindCardData would fail.
            itemView.setTag(this);
        }
    }
}

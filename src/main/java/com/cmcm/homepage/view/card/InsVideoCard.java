/*
 * Renders a video post from the home-page feed as a card and starts playback on tap. As in the
 * image card, createViewHolder with bindViewHolder and getView both end in bindCard, which fills
 * an InsVideoCardHolder from the FeedBO of the CardDataBO at the given position. bindCard also
 * stores that card data for onClick. The data tag is kept on the instance as well. A single tap on
 * the video area turns the feed into VideoDataInfo and hands it to
 * CMVideoPlayerFragment.startShortVideo, along with videoListWrapper, a snapshot of the container
 * and a short-video data key built from that tag. A double tap likes the post through the like
 * button's click, and onClick handles the other buttons by view id.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.content.Intent;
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
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.DetachedImageView;
import com.cmcm.view.VisibilityFrameLayout;
import com.torrovex.cmvideo.chat.view.PraiseView;

/**
 * Acts as the OnClickListener for the avatar, name row, header, like, comment and delete views.
 * The share button is hidden on every bind and has no case in onClick.
 */
public class InsVideoCard extends CommentBaseCard implements View.OnClickListener{
    /**
     * Set by bindViewHolder and getView. A tap reads it to build the short-video data key.
     */
    private String dataTag;

    /**
     * Passed unchanged to startShortVideo on a single tap. Nothing in this class assigns it, so it
     * holds whatever its owner set, or null.
     */
    public VideoListDownloadWrapper videoListWrapper;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataTag) {
        // Kept because the gesture callbacks and onClick later start activities with it.
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.card_ins_video_follow, parent, false);
        // This keyed tag points back to the card; the plain tag is set to the holder by
        // InsVideoCardHolder's constructor.
        view.setTag(R.id.card_id, this);
        return new InsVideoCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder vh, int position, Context context, String dataTag) {
        if(vh == null || vh.itemView == null){
            return;
        }
        if(context == null){
            return;
        }
        // Stored before the position check, so even a rejected bind changes the key that later
        // taps use.
        this.dataTag = dataTag;
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataTag).size();
        // Accepts positions 0 through size - 1; an empty list gives -1 as the upper bound and
        // rejects every position.
        if(position < 0 || position > size - 1){
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataTag).get(position);
        bindCard(vh.itemView, cardDataBO);
    }

    @Override
    public final View getView(int position, View dynamicCard, String dataTag, Context context) {
        this.context = context;
        // This path skips bindViewHolder's null and range checks, so position must index the list
        // for dataTag.
        this.dataTag = dataTag;
        InsVideoCardHolder holder;
        // A view is reused only if its plain tag already holds this card's holder. Otherwise a new
        // view is inflated and the holder constructor tags it.
        if (dynamicCard != null && dynamicCard.getTag() instanceof InsVideoCardHolder) {
            holder = (InsVideoCardHolder)dynamicCard.getTag();
        } else {
            dynamicCard = LayoutInflater.from(context).inflate(R.layout.card_ins_video_follow, null);
            holder = new InsVideoCardHolder(dynamicCard);
        }

        bindCard(dynamicCard, HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataTag).get(position));
        return dynamicCard;
    }

    private void bindCard(View dynamicCard, CardDataBO cardDataBO) {
        // The listener hears of the bind before cardData is replaced.
        if (listener != null) {
            listener.onCardBind(pageType, cardDataBO);
        }
        this.cardData = cardDataBO;
        // The plain tag must be an InsVideoCardHolder and data must be a FeedBO; both casts are
        // unchecked.
        final InsVideoCardHolder holder = (InsVideoCardHolder)dynamicCard.getTag();
        final FeedBO feedBO = (FeedBO)cardDataBO.data;
        //User Header Info
        holder.videoParent.setVideoResum(holder.videoResume);
        holder.videoParent.setVideoProgress(holder.videoProgress);
        holder.avatarImg.loadImage(feedBO.userAvatarUrl, R.drawable.default_icon);
        holder.avatarImg.setVirefiedType(feedBO.userVerifyInfo);
        holder.avatarImg.setLabelSize(DimenUtils.dpToPx(12.0F), DimenUtils.dpToPx(12.0F));
        holder.avatarImg.setOnClickListener(this);

        // Looked up on every bind and kept on the holder. The same view is passed to bindAnimation
        // and later tagged onto likeImg so onClick can pass it to onLikeClicked.
        holder.animationImg = (ImageView) dynamicCard.findViewById(R.id.ins_img_animation);
        bindAnimation(holder.animationImg, feedBO);

        holder.nameText.setText(feedBO.userName);
        holder.shareImg.setVisibility(View.GONE);
        holder.nameLayout.setOnClickListener(this);

        // -1 means there is no gender icon. Hiding the view explicitly clears any icon left from a
        // recycled bind.
        int resId = AccountInfo.getGenderIcon(feedBO.userGender + "", 4);
        if (resId != -1) {
            holder.genderImg.setVisibility(View.VISIBLE);
            holder.genderImg.setImageResource(resId);
        } else {
            holder.genderImg.setVisibility(View.GONE);
        }

        holder.levelText.setBackgroundResource(AccountInfo.getCommonsCode(feedBO.userLevel));
        holder.levelText.setText(String.valueOf(feedBO.userLevel));
        holder.publishTimeText.setText(TimeUtil.formatElapsedSeconds(feedBO.publishTime));

        holder.reviewNumText.setText(feedBO.browseCount + "");

        // Drawing cache is enabled so that getDrawingCache at tap time returns a bitmap of the
        // container, which is passed to the player.
        holder.videoParent.loadImage(feedBO.feedCoverUrl);
        holder.videoParent.setDrawingCacheEnabled(true);

        // Rebuilt on each bind and capturing this feedBO, so taps always refer to the post shown
        // now.
        final GestureDetector detector = new GestureDetector(context, new CustomSimpleOnGestureListener(feedBO, new CustomSimpleOnGestureListener.EventCalllBack() {
            @Override
            public boolean onSingleTap(FeedBO bo) {
                //点击进播放视频
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", bo.feedId)
                            .setInt("kid", 2).report();
                }
                // Built from the bound feedBO, which is the same object the listener passes in as
                // bo. The intent carries extra_dynamic_comment_like as 0, and the key is read from
                // the dataTag field at tap time, not at bind time.
                VideoDataInfo vd = feedBO.toVideoDataInfo();
                vd.isInsVideo = true;
                Intent intent = new Intent();
                intent.putExtra("extra_dynamic_comment_like", 0);
                CMVideoPlayerFragment.startShortVideo(context, intent, vd, videoListWrapper, holder.videoParent.getDrawingCache(), 33,
                        HomePageDataMgr.getShortVideoDataKey(dataTag));
                if (listener != null) {
                    listener.onCardAction((byte) 11, bo);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(FeedBO bo) {
                // Liking reuses the like button's click, so it passes the fast-double-click guard
                // and tracing there. Already liked posts return false without change.
                boolean likesuccess = false;
                if (!bo.isLiked) {
                    likesuccess = holder.likeImg.callOnClick();
                }
                return likesuccess;
            }
        }));

        // Consuming every touch keeps the container's own click handling from running, so only the
        // detector sees taps.
        holder.videoParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });
        // Only the description text is shown or hidden here; feedDescRoot is looked up but not
        // toggled.
        if(!TextUtils.isEmpty(feedBO.titleHint)){
            holder.insVideoDesc.setVisibility(View.VISIBLE);
            holder.insVideoDesc.setText(feedBO.titleHint);
        } else {
            holder.insVideoDesc.setVisibility(View.GONE);
        }

        holder.likeImg.setTag(R.id.like_animation_id, holder.animationImg);
        if(feedBO.isLiked){
            holder.likeImg.setImageResource(R.drawable.video_follow_like_red);
        } else {
            holder.likeImg.setImageResource(R.drawable.video_follow_like_black);
        }
        holder.likeImg.setOnClickListener(this);

        //comments & more
        holder.commentImg.setOnClickListener(this);
        // The delete icon appears only on the current user's own posts. TextUtils.equals counts
        // two nulls as equal.
        if (TextUtils.equals(feedBO.userId, AccountManager.getInstance().getUid())) {
            holder.deleteImg.setVisibility(View.VISIBLE);
            holder.deleteImg.setOnClickListener(this);
        } else {
            holder.deleteImg.setVisibility(View.GONE);
        }
        holder.cardUserHeader.setOnClickListener(this);
        //count
        holder.commentsNumText.setText(PraiseView.formatCount(feedBO.commentCount));
        holder.likeNumText.setText(PraiseView.formatCount(feedBO.likeCount));
        // The count and label texts use the base card's commentClickListener, not this card's onClick.
        holder.commentsNumText.setOnClickListener(commentClickListener);
        holder.likeNumText.setOnClickListener(commentClickListener);
        holder.commentsDesText.setOnClickListener(commentClickListener);
        holder.likeDesText.setOnClickListener(commentClickListener);

        // Comments are bound last, into videoFollowRoot.
        bindComments(context, pageType, feedBO, holder.videoFollowRoot);
    }

    /**
     * 点击事件处理器
     */
    @Override
    public void onClick(View v) {

        if(v == null){
            return;
        }
        // cardData is whatever the latest bindCard on this instance stored, not data taken from
        // the clicked view.
        final FeedBO feedBO = (FeedBO)cardData.data;
        int id = v.getId();
        switch(id){
            case R.id.name_layout:
            case R.id.avatar_img:
                // Your own avatar or name does nothing. Another user's avatar or name opens their
                // profile and reports action 11.
                if (feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                AnchorAct.start(context, feedBO.userId, null, 1);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            case R.id.all_comments_tv:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 8).report();
                }
                DynamicDetailActivity.start(context, feedBO, 1);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            // Here the header reports action 11 and then traces kid 1.
            case R.id.card_user_header:
                if (feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                DynamicDetailActivity.start(context, feedBO, 3);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 1).report();
                }
                break;
            case R.id.feed_comment_img:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 5).report();
                    // The comment report here passes 2, where the image card passes 1; reportLike
                    // below does the same.
                    VideoFollowFra.reportComment(1, (byte) 2);
                }
                DynamicDetailActivity.start(context, feedBO, 0);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            case R.id.feed_like_img:
                // Clicks that come too quickly stop here, before onLikeClicked and tracing run.
                if (ClickUtil.isFastDoubleClick()) {
                    return;
                }
                onLikeClicked(feedBO, (ImageView)v.getTag(R.id.like_animation_id));

                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 4).report();
                    VideoFollowFra.reportLike(1, (byte) 2);
                }
                break;
            case R.id.common_like_container:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 3).report();
                }
                DynamicDetailActivity.start(context, feedBO, 2);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            case R.id.feed_delete_img:
                // Tracing uses kid 1 when pageType is 1 and kid 3 otherwise.
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_delneirong").setString("userid2 ", AccountManager.getInstance().getUid())
                            .setInt("kid", 1).setInt("source", 1).report();
                } else {
                    new BaseTracerImpl("shorts_delneirong").setString("userid2 ", AccountManager.getInstance().getUid())
                            .setInt("kid", 3).setInt("source", 1).report();
                }
                if (listener != null) {
                    listener.onCardAction((byte) 16, cardData);
                }
                break;
            // Opens the detail screen in mode 3 and traces kid 2, the same as the image card's
            // image tap.
            case R.id.ins_video_img:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 2).report();
                }
                DynamicDetailActivity.start(context, feedBO, 3);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds each child view once by id and tags the root with itself, which bindCard and getView's
     * reuse check depend on.
     */
    public static class InsVideoCardHolder extends RecyclerView.ViewHolder {
        View cardUserHeader;
        RoundImageView avatarImg;
        TextView nameText;

        ImageView genderImg;
        TextView levelText;
        TextView publishTimeText;
        TextView reviewNumText;
        /**
         * These three are public, unlike the other fields, so code outside this package can reach
         * the video container, progress bar and resume image.
         */
        public VisibilityFrameLayout videoParent;
        public ProgressBar videoProgress;
        public DetachedImageView videoResume;
        ImageView animationImg;

        View feedBottom;
        ImageView likeImg;
        ImageView commentImg;
        ImageView shareImg;
        ImageView deleteImg;
        TextView commentsNumText;
        TextView likeNumText;
        TextView commentsDesText;
        TextView likeDesText;
        View nameLayout;
        View feedDescRoot;
        TextView insVideoDesc;
        ViewGroup videoFollowRoot;

        public InsVideoCardHolder(View v) {
            super(v);

            cardUserHeader = v.findViewById(R.id.card_user_header);
            avatarImg = (RoundImageView) v.findViewById(R.id.avatar_img);
            nameText = (TextView) v.findViewById(R.id.name_tv);
            genderImg = (ImageView) v.findViewById(R.id.gender_img);
            levelText = (TextView) v.findViewById(R.id.level_tv);
            publishTimeText = (TextView) v.findViewById(R.id.publish_time_tv);
            reviewNumText = (TextView) v.findViewById(R.id.review_num_tv);
            videoParent = (VisibilityFrameLayout) v.findViewById(R.id.ins_video_parent);
            videoProgress = (ProgressBar) v.findViewById(R.id.progress_video_load);
            videoResume = (DetachedImageView) v.findViewById(R.id.iv_video_resume);
            likeImg = (ImageView) v.findViewById(R.id.feed_like_img);
            feedBottom = v.findViewById(R.id.feed_bottom);
            commentImg = (ImageView) v.findViewById(R.id.feed_comment_img);
            shareImg = (ImageView) v.findViewById(R.id.feed_share_img);
            deleteImg = (ImageView) v.findViewById(R.id.feed_delete_img);
            commentsNumText = (TextView) v.findViewById(R.id.ins_comments_num);
            likeNumText = (TextView) v.findViewById(R.id.ins_like_num);
            commentsDesText = (TextView) v.findViewById(R.id.ins_comments_des);
            likeDesText = (TextView) v.findViewById(R.id.ins_like_des);
            nameLayout = v.findViewById(R.id.name_layout);
            feedDescRoot = v.findViewById(R.id.feed_desc_root);
            // Uses the same ins_img_desc id as the image card's layout.
            insVideoDesc = (TextView) v.findViewById(R.id.ins_img_desc);
            videoFollowRoot = (ViewGroup) v.findViewById(R.id.video_follow_root);

            v.setTag(this);
        }
    }
}

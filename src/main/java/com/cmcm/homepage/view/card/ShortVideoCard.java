/*
 * Binds one feed item into a short-video card, from either a RecyclerView path (createViewHolder
 * then bindViewHolder) or a list-adapter path (getView). Both paths fetch the CardDataBO for the
 * position and data-source key from HomePageDataMgr and pass it to bindCard. bindCard fills the
 * header, cover, counters, like/comment/share/delete controls and hot comments, and stores the
 * item in the shared cardData field. The card is the click listener for most controls, and onClick
 * reads cardData, so it acts on whichever item this card instance bound last. A GestureDetector on
 * the video area opens the player on single tap and triggers the like button on double tap.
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

/**
 小视频卡片
 */
public class ShortVideoCard extends CommentBaseCard implements View.OnClickListener{

    /**
     * 封面与视频长宽比
     */
    private float coverRatio = 0.75f;

    /**
     * Saved by both bind paths and read later by the single-tap handler, which converts it with
     * HomePageDataMgr.getShortVideoDataKey before starting the player.
     */
    private String dataKey;
    /**
     * Never assigned in this class; whatever the owner sets is passed unchanged to
     * CMVideoPlayerFragment.startShortVideo on single tap.
     */
    public VideoListDownloadWrapper videoDownloadWrapper;

    /**
     * Inflates with attachToRoot false so RecyclerView can add the view itself. The view is tagged
     * with this card under card_id, and the holder's constructor also sets the plain tag that
     * bindCard reads back.
     */
    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataSourceKey) {
        // Kept for later use by the gesture callbacks and onClick, which start activities with it.
        this.context = context;
        View itemView = LayoutInflater.from(context).inflate(R.layout.card_short_video_follow, parent, false);
        itemView.setTag(R.id.card_id, this);
        ShortVideoCardHolder shortVideoCardHolder = new ShortVideoCardHolder(itemView);
        return shortVideoCardHolder;
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, int pos, Context context, String dataSourceKey) {
        if (holder == null || holder.itemView == null) {
            return;
        }
        if (context == null) return;
        this.dataKey = dataSourceKey;
        // Binds only when the position is a valid index, so with 5 cards positions 0 to 4 bind and
        // any other position leaves the view showing its previous item.
        if (pos >= 0 && pos <= (HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataSourceKey).size() -1)) {
            final CardDataBO shortVideoCardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataSourceKey).get(pos);
            bindCard(holder.itemView, shortVideoCardDataBO);
        }
    }

    /**
     * Reuses the given view only when its plain tag is a ShortVideoCardHolder; otherwise it
     * inflates a new one. The new holder is not kept because its constructor stores itself as the
     * view's tag.
     */
    @Override
    public final View getView(int position, View view, String dataSourceKey, Context context) {

        this.context = context;
        this.dataKey = dataSourceKey;
        if (view == null || !(view.getTag() instanceof ShortVideoCardHolder)) {
            view = LayoutInflater.from(context).inflate(R.layout.card_short_video_follow, null);
            new ShortVideoCardHolder(view);
        } else {
            view.getTag();
        }

        // Unlike bindViewHolder there is no range check here, so position must be a valid index
        // into the card list.
        CardDataBO shortVideoCardDataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataSourceKey).get(position);
        bindCard(view, shortVideoCardDataBO);

        return view;
    }

    /**
     * Notifies the listener before any view is filled, then sets cardData, which every later
     * onClick depends on.
     */
    private void bindCard(final View convertView, CardDataBO shortVideoCardDataBO) {
        if (listener != null) {
            listener.onCardBind(pageType, shortVideoCardDataBO);
        }

        cardData = shortVideoCardDataBO;

        // Works only on views whose tag was set by the ShortVideoCardHolder constructor, and the
        // card's data must be a FeedBO.
        final ShortVideoCardHolder holder = (ShortVideoCardHolder) convertView.getTag();
        FeedBO feedBO = (FeedBO) shortVideoCardDataBO.data;
        // Gives the video container its resume icon and loading bar so it can show and hide them
        // itself.
        holder.videoParent.setVideoResum(holder.videoResumeView);
        holder.videoParent.setVideoProgress(holder.loadingProgress);
        //Header
        holder.avatarImage.loadImage(feedBO.userAvatarUrl, R.drawable.default_icon);
        holder.avatarImage.setVirefiedType(feedBO.userVerifyInfo);
        holder.avatarImage.setLabelSize(DimenUtils.dpToPx(12.0f), DimenUtils.dpToPx(12.0f));
        holder.avatarImage.setOnClickListener(this);

        // The animation image is looked up on each bind rather than in the holder. It is stored as
        // a tag on the like button so onClick can find it for the like animation.
        holder.animationImage = (ImageView) convertView.findViewById(R.id.ins_img_animation);

        bindAnimation(holder.animationImage, feedBO);
        holder.nameText.setText(feedBO.userName);
        holder.shareImage.setVisibility(View.VISIBLE);
        holder.shareImage.setOnClickListener(this);
        holder.nameLayout.setOnClickListener(this);
        // The gender is passed as a string, and -1 means no icon exists. In that case the icon is
        // set to GONE so it takes no space in the name row.
        int genderIconId = AccountInfo.getGenderIcon("" + feedBO.userGender, 4);
        if (genderIconId != -1) {
            holder.genderImage.setVisibility(View.VISIBLE);
            holder.genderImage.setImageResource(genderIconId);
        } else {
            holder.genderImage.setVisibility(View.GONE);
        }
        holder.levelText.setBackgroundResource(AccountInfo.getCommonsCode(feedBO.userLevel));
        holder.levelText.setText(String.valueOf(feedBO.userLevel));
        holder.publishTimeText.setText(TimeUtil.formatElapsedSeconds(feedBO.publishTime));

        holder.reviewNumIcon.setVisibility(View.VISIBLE);
        holder.reviewNumText.setVisibility(View.VISIBLE);
        holder.reviewNumText.setText("" + feedBO.browseCount);

        // A new detector is built on each bind. Its callbacks capture this bind's feedBO and
        // holder, so taps act on the item bound here, while onClick reads cardData.
        final GestureDetector gestureDetector = new GestureDetector(context, new CustomSimpleOnGestureListener(feedBO, new CustomSimpleOnGestureListener.EventCalllBack() {
            @Override
            public boolean onSingleTap(FeedBO feedBO) {
                if(pageType == 1) { //是动态列表的视频卡片
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 2).report();
                }

                // The image currently shown in the video container is copied to a bitmap and
                // passed to the player along with the video data.
                Bitmap cover = ImageUtils.getBitmapFromView(holder.videoParent.getImageView());
                VideoDataInfo videoData = feedBO.toVideoDataInfo();
                Intent intent = new Intent();
                // 加入喜欢数量，默认0
                intent.putExtra("extra_dynamic_comment_like", 0);
                // The two calls differ only in the source code passed: 10 on the moments list
                // (pageType 1) and 2 on every other page.
                if (pageType == 1) {
                    CMVideoPlayerFragment.startShortVideo(
                            context, intent,
                            videoData, videoDownloadWrapper,
                            cover, 10, HomePageDataMgr.getShortVideoDataKey(dataKey));
                } else {
                    CMVideoPlayerFragment.startShortVideo(
                            context, intent,
                            videoData, videoDownloadWrapper,
                            cover, 2, HomePageDataMgr.getShortVideoDataKey(dataKey));
                }

                // Action code 11 is the same code onClick reports when a detail or user page is
                // opened.
                if(listener != null) listener.onCardAction((byte) 11, feedBO);

                return true;
            }

            @Override
            public boolean onDoubleTap(FeedBO feedBO) {

                // A double tap on a feed that is already liked does nothing, so it never removes a
                // like. Otherwise it clicks the like button, which runs the feed_like_img branch
                // of onClick, including its fast-click check.
                return feedBO.isLiked ? false : holder.likeImage.callOnClick();
            }
        }));

        // Returning true consumes every touch, including the initial down event, so the detector
        // sees each gesture in full and taps are handled only through it.
        holder.videoParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });

        // The description row is shown only when titleHint is non-empty; null and "" both hide it.
        if (!TextUtils.isEmpty(feedBO.titleHint)) {
            holder.imgDescText.setVisibility(View.VISIBLE);
            holder.imgDescText.setText(feedBO.titleHint);
        } else {
            holder.imgDescText.setVisibility(View.GONE);
        }

        // The tag is set before this card is attached as the click listener, so the like branch of
        // onClick always finds the animation view.
        holder.likeImage.setTag(R.id.like_animation_id, holder.animationImage);
        if (feedBO.isLiked) {
            holder.likeImage.setImageResource(R.drawable.video_follow_like_red);
        } else {
            holder.likeImage.setImageResource(R.drawable.video_follow_like_black);
        }
        holder.likeImage.setOnClickListener(this);
        holder.commentImage.setOnClickListener(this);


        // The delete icon appears only on the signed-in user's own feed. TextUtils.equals also
        // copes with a null feed user id.
        if (TextUtils.equals(feedBO.userId, AccountManager.getInstance().getUid())) {
            holder.deleteImage.setVisibility(View.VISIBLE);
            holder.deleteImage.setOnClickListener(this);
        } else {
            holder.deleteImage.setVisibility(View.GONE);
        }

        holder.userHeader.setOnClickListener(this);


        holder.commentsNumText.setText(PraiseView.formatCount(feedBO.commentCount));
        holder.likeNumText.setText(PraiseView.formatCount(feedBO.likeCount));
        // The count numbers and their labels all use the base class's commentClickListener rather
        // than this card's onClick.
        holder.commentsNumText.setOnClickListener(commentClickListener);
        holder.likeNumText.setOnClickListener(commentClickListener);
        holder.commentsDesText.setOnClickListener(commentClickListener);
        holder.likeDesText.setOnClickListener(commentClickListener);

        //绑定列表上热评数据
        bindComments(context, pageType, feedBO, holder.followRoot);

        // The ratio is height divided by width, capped at 1.33. A 1280x720 video gives 0.5625, and
        // a 720x1280 video gives 1.78, which is capped to 1.33. A zero width or height falls back
        // to 0.75.
        if (feedBO.width != 0 && feedBO.height != 0) {
            coverRatio = feedBO.height * 1.0f / feedBO.width;
            if(coverRatio > 1.33f) {
                coverRatio = 1.33f;
            }
            holder.videoParent.loadImage(feedBO.feedCoverUrl);
        } else {
            coverRatio = 0.75f;
            holder.videoParent.loadImage(feedBO.feedCoverUrl);
        }
        // The hot-comment root is sized to the full screen width, with its height set by the
        // ratio. On a 1080 px screen with ratio 1.33, the height is (int) 1436.4 = 1436.
        ViewGroup.LayoutParams layoutParams = holder.followRoot.getLayoutParams();
        layoutParams.width = DimenUtils.getScreenWidth();
        layoutParams.height = (int) (DimenUtils.getScreenWidth() * coverRatio);
        holder.followRoot.setLayoutParams(layoutParams);
    }

    /**
     * Dispatches on the clicked view's id. The feed always comes from cardData, so bindCard must
     * have run on this card first.
     */
    @Override
    public void onClick(View view) {
        if(view == null) return;

        FeedBO feedBO = (FeedBO) cardData.data;

        switch (view.getId()) {
            case R.id.ins_video_img:
                if(pageType == 1) { //是动态列表的视频卡片
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 2).report();
                }
                DynamicDetailActivity.start(context, feedBO, 3);
                if(listener != null) listener.onCardAction((byte) 11, feedBO);
                break;
            // Reports the share click, builds a VideoDataInfo marked as a short video with status
            // 1, and posts a ShareEvent with action 3 on the default EventBus for its subscribers
            // to handle.
            case R.id.feed_share_img:
                new BaseTracerImpl("shorts_video_listshare")
                        .put("videoid", feedBO.feedId)
                        .put("types", pageType)
                        .put("action",1)
                        .put("kid", "")
                        .report();
                VideoDataInfo videoDataInfo = feedBO.toVideoDataInfo();
                videoDataInfo.status = 1;
                videoDataInfo.isShortVideo = true;
                ShareEvent shareEvent = new ShareEvent();
                shareEvent.videoInfo = videoDataInfo;
                shareEvent.action = 3;
                EventBus.getDefault().post(shareEvent);
                if(listener != null) listener.onCardAction((byte) 15, feedBO);
                break;
            // Each button reports to shorts_video_listshare, with action 1 for share, 2 for
            // comment and 3 for like.
            case R.id.feed_comment_img:
                new BaseTracerImpl("shorts_video_listshare")
                        .put("videoid", feedBO.feedId)
                        .put("types", pageType)
                        .put("action",2)
                        .put("kid", "")
                        .report();

                if(pageType == 1) { //是动态列表的视频卡片
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 5).report();
                    VideoFollowFra.reportComment(1, (byte)4);
                }
                DynamicDetailActivity.start(context, feedBO, 0);
                if(listener != null) listener.onCardAction((byte) 11, feedBO);
                break;
            // The report is sent before the fast-click check, so rapid repeated taps are all
            // reported but only the first toggles the like.
            case R.id.feed_like_img:
                new BaseTracerImpl("shorts_video_listshare")
                        .put("videoid", feedBO.feedId)
                        .put("types", pageType)
                        .put("action",3)
                        .put("kid", "")
                        .report();

                if (ClickUtil.isFastClick()) {
                    return;
                }
                // This reads the animation view that bindCard stored on the like button.
                ImageView likeImgView = (ImageView) view.getTag(R.id.like_animation_id);
                onLikeClicked(feedBO, likeImgView);
                if(pageType == 1) { //是动态列表的视频卡片
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 4).report();
                    VideoFollowFra.reportLike(1, (byte)4);
                }
                break;
            // The delete event is reported with kid 1 on the moments list and 3 elsewhere. The
            // listener receives the whole CardDataBO with action 16, not just the feed.
            case R.id.feed_delete_img:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_delneirong")
                            .put("userid2 ", AccountManager.getInstance().getUid())
                            .put("kid", 1)
                            .put("source", 1)
                            .report();
                } else {
                    new BaseTracerImpl("shorts_delneirong")
                            .put("userid2 ", AccountManager.getInstance().getUid())
                            .put("kid", 3)
                            .put("source", 1)
                            .report();
                }
                if (listener != null) {
                    listener.onCardAction((byte) 16, cardData);
                }
                break;
            // Taps on the user's own feed header are ignored. Here equals is called on
            // feedBO.userId, so that id must not be null.
            case R.id.card_user_header:
                //自己不处理
                if (feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                // The third argument to DynamicDetailActivity.start varies by entry point: 3 for
                // the header and cover, 0 for the comment icon, 2 for the like container and 1 for
                // all comments.
                DynamicDetailActivity.start(context, feedBO, 3);

                if(listener != null) listener.onCardAction((byte) 11, feedBO);
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 1).report();
                }
                break;
            // The avatar and the name row share one branch and open the author's page, except on
            // the user's own feed.
            case R.id.avatar_img:
            case R.id.name_layout:
                //自己不处理
                if (feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                AnchorAct.start(context, feedBO.userId, null, 1);
                if(listener != null) listener.onCardAction((byte) 11, feedBO);
                break;
            case R.id.common_like_container:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 3).report();
                }
                DynamicDetailActivity.start(context, feedBO, 2);

                if(listener != null) listener.onCardAction((byte) 11, feedBO);
                break;
            case R.id.all_comments_tv:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 8).report();
                }
                DynamicDetailActivity.start(context, feedBO, 1);

                if(listener != null) listener.onCardAction((byte) 11, feedBO);
                break;
        }
    }

    /**
     * Finds every subview once and stores itself as the item view's tag. getView's instanceof
     * check and bindCard's cast both depend on that tag. animationImage is filled in by bindCard,
     * not here.
     */
    public static class ShortVideoCardHolder extends RecyclerView.ViewHolder {
        //Header
        View userHeader;
        ImageView animationImage;
        RoundImageView avatarImage;
        TextView nameText;
        View nameLayout;
        ImageView genderImage;
        TextView levelText;
        TextView publishTimeText;
        TextView reviewNumText;  //浏览人数
        ImageView reviewNumIcon;

        //视频主体
        public VisibilityFrameLayout videoParent;
        public ProgressBar loadingProgress;
        public DetachedImageView videoResumeView;

        //Bottom
        View feedBottom;
        ImageView likeImage;
        ImageView commentImage;
        ImageView shareImage;
        ImageView deleteImage;
        TextView commentsNumText;
        TextView likeNumText;
        TextView commentsDesText;
        TextView likeDesText;
        TextView imgDescText;
        View descRoot;

        //视频详单
        ViewGroup followRoot;


        public ShortVideoCardHolder(View itemView) {
            super(itemView);
            // rootView
            userHeader = itemView.findViewById(R.id.card_user_header);
            avatarImage = (RoundImageView) itemView.findViewById(R.id.avatar_img);
            nameText = (TextView) itemView.findViewById(R.id.name_tv);
            genderImage = (ImageView) itemView.findViewById(R.id.gender_img);
            levelText = (TextView) itemView.findViewById(R.id.level_tv);
            publishTimeText = (TextView) itemView.findViewById(R.id.publish_time_tv);
            reviewNumText = (TextView) itemView.findViewById(R.id.review_num_tv);
            reviewNumIcon = (ImageView) itemView.findViewById(R.id.review_num_iv);

            videoParent = (VisibilityFrameLayout) itemView.findViewById(R.id.ins_video_parent);
            loadingProgress = (ProgressBar) itemView.findViewById(R.id.progress_video_load);
            videoResumeView = (DetachedImageView) itemView.findViewById(R.id.iv_video_resume);


            likeImage = (ImageView) itemView.findViewById(R.id.feed_like_img);

            feedBottom = itemView.findViewById(R.id.feed_bottom);
            commentImage = (ImageView) itemView.findViewById(R.id.feed_comment_img);
            shareImage = (ImageView) itemView.findViewById(R.id.feed_share_img);
            deleteImage = (ImageView) itemView.findViewById(R.id.feed_delete_img);

            commentsNumText = (TextView) itemView.findViewById(R.id.ins_comments_num);
            likeNumText = (TextView) itemView.findViewById(R.id.ins_like_num);

            commentsDesText = (TextView) itemView.findViewById(R.id.ins_comments_des);
            likeDesText = (TextView) itemView.findViewById(R.id.ins_like_des);


            nameLayout = itemView.findViewById(R.id.name_layout);

            descRoot = itemView.findViewById(R.id.feed_desc_root);
            imgDescText = (TextView) itemView.findViewById(R.id.ins_img_desc);

            //热评相关
            followRoot = (ViewGroup) itemView.findViewById(R.id.video_follow_root);
            // The tag must be set last, after all lookups succeed, because bindCard casts it back
            // without checking.
            itemView.setTag(this);
        }
    }
}

/*
 * Renders one followed anchor's short-video feed entry as a list row, for either a RecyclerView
 * (createViewHolder, then bindViewHolder) or an adapter view (getView). Both paths look up the
 * CardDataBO at the given position in HomePageDataMgr's home-page list for pageKey and pass it to
 * bindView. bindView fills an AnchorShortVideoCardHolder, attaches listeners and stores the entry
 * in cardData. onClick later reads cardData, so a click acts on whatever entry this card object
 * bound last. Touches on the cover go through a GestureDetector, and button clicks open screens,
 * post a share event or report tracer events with an action code for the OnCardListener.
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

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * context, pageType, commentClickListener, bindAnimation, onLikeClicked and bindComments are
 * inherited, since this class does not declare them. The card registers itself as the click
 * listener for its own buttons and dispatches on view id in onClick.
 */
public class AnchorShortVideoCard extends CommentBaseCard implements View.OnClickListener {
    /**
     * Never assigned in this class; its current value is passed unchanged to startShortVideo when
     * the cover is single-tapped.
     */
    public VideoListDownloadWrapper downloadWrapper;
    /**
     * The single-tap callback reads this field when the tap happens, not when the callback was
     * built, so it always uses the key from the most recent bind or getView call.
     */
    private String pageKey;

    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String pageKey) {
        // Kept for later use: bindView, the gesture callbacks and onClick use this field, and
        // bindViewHolder never updates it from its own context argument.
        this.context = context;
        // Passing the parent with attachToRoot false gives the row layout params sized for the
        // RecyclerView without adding it; the RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(R.layout.card_short_video_follow, parent, false);
        // This keyed tag maps the row back to its card. It is separate from the plain tag, which
        // the holder constructor sets to the holder and bindView casts back.
        view.setTag(R.id.card_id, this);
        return new AnchorShortVideoCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder holder, final int position, Context context, String pageKey) {

        // A null holder, item view or context leaves the row as it was and binds nothing.
        if (holder == null) {
            return;
        }
        View view = holder.itemView;
        if (view == null) {
            return;
        }
        if (context == null) {
            return;
        }
        this.pageKey = pageKey;
        List<?> datas = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey);
        // Positions outside the list are skipped. For example, with 5 cards maxIndex is 4, so
        // position 5 or -1 binds nothing. With an empty list maxIndex is -1 and no position
        // passes.
        int maxIndex = datas.size() - 1;
        if(position >= 0 && position <= maxIndex) {

            // The list is fetched a second time from the manager rather than reusing datas; the
            // bounds check above was made against the first fetch.
            CardDataBO dataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey).get(position);

            bindView(view, dataBO);
        }
    }

    @Override
    public final View getView(final int position, View convertView, String pageKey, Context context) {
        // The adapter-view path updates both fields on every call, just as createViewHolder and
        // bindViewHolder do for the RecyclerView path.
        this.context = context;
        this.pageKey = pageKey;
        AnchorShortVideoCardHolder holder;
        View view;
        if (convertView == null) {
            // With a null root the inflated row gets no layout params from a parent; the adapter
            // view supplies them when it adds the row.
            view = LayoutInflater.from(context).inflate(R.layout.card_short_video_follow, null);
            holder = new AnchorShortVideoCardHolder(view);
        } else {
            view = convertView;
            // A recycled row is reused only if its plain tag is this card's holder. Otherwise a
            // fresh row is inflated, so a view left over from another card kind is never bound.
            if (view.getTag() instanceof AnchorShortVideoCardHolder) {
                holder = (AnchorShortVideoCardHolder) view.getTag();
            }else {
                view = LayoutInflater.from(context).inflate(R.layout.card_short_video_follow, null);
                holder = new AnchorShortVideoCardHolder(view);
            }
        }
        // Unlike bindViewHolder there is no bounds check here, so a position outside the list
        // makes get throw.
        CardDataBO dataBO = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, pageKey).get(position);
        bindView(view, dataBO);
        return view;
    }

    private void bindView(final View view, final CardDataBO dataBO) {
        // The listener is told about the entry before any view is filled, and before cardData
        // changes.
        if (listener != null) {
            listener.onCardBind(pageType, dataBO);
        }
        cardData = dataBO;
        // This cast depends on the holder constructor having set itself as the row's plain tag.
        final AnchorShortVideoCardHolder holder = (AnchorShortVideoCardHolder) view.getTag();
        final FeedBO data = (FeedBO) dataBO.data;
        holder.insVideoParent.setVideoResum(holder.videoResumeImg);
        holder.insVideoParent.setVideoProgress(holder.videoLoadProgress);
        holder.avatarImg.loadImage(data.userAvatarUrl, R.drawable.default_icon);
        holder.avatarImg.setVirefiedType(data.userVerifyInfo);
        holder.avatarImg.setLabelSize(DimenUtils.dpToPx(12.0F), DimenUtils.dpToPx(12.0F));
        holder.avatarImg.setOnClickListener(this);
        // The animation view is looked up again on every bind, overwriting the field, and handed
        // to bindAnimation together with the feed.
        holder.insAnimationImg = (ImageView) view.findViewById(R.id.ins_img_animation);
        bindAnimation(holder.insAnimationImg, data);
        holder.nameTv.setText(data.userName);
        holder.shareImg.setVisibility(View.VISIBLE);
        holder.shareImg.setOnClickListener(this);
        holder.nameLayout.setOnClickListener(this);
        // getGenderIcon returns -1 when there is no icon, and the icon is then hidden.
        int imgId = AccountInfo.getGenderIcon(data.userGender + "", 4);
        if (-1 != imgId) {
            holder.genderImg.setVisibility(View.VISIBLE);
            holder.genderImg.setImageResource(imgId);
        } else {
            holder.genderImg.setVisibility(View.GONE);
        }
        holder.levelTv.setBackgroundResource(AccountInfo.getLevelIconRes(data.userLevel));
        holder.levelTv.setText(String.valueOf(data.userLevel));
        holder.publishTimeTv.setText(TimeUtil.formatElapsedSeconds(data.publishTime));
        holder.reviewNumIv.setVisibility(View.VISIBLE);
        holder.reviewNumTv.setVisibility(View.VISIBLE);
        // Concatenating with an empty string turns the numeric count into its plain decimal text,
        // unlike the comment and like counts below, which go through formatCount.
        holder.reviewNumTv.setText(data.browseCount + "");
        final String path = data.feedCoverUrl;
        holder.insVideoParent.loadImage(path);
        // single tap opens the player, double tap likes the feed
        final GestureDetector gestureDetector = new GestureDetector(context, new CustomSimpleOnGestureListener(data, new CustomSimpleOnGestureListener.EventCalllBack() {
            @Override
            public boolean onSingleTap(FeedBO feedBO) {
                // Tracer kid 2 marks a cover tap; the same value is used in onClick for the
                // ins_video_img case.
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", feedBO.feedId).put("kid", 2).report();
                }

                ImageView imgPlay = holder.insVideoParent.getImageView();
                // The bitmap currently shown in the cover's image view is passed to the player as
                // resumeImg.
                Bitmap resumeImg = ImageUtils.getBitmap(imgPlay);
                VideoDataInfo vi = feedBO.toVideoDataInfo();
                Intent intent = new Intent();
                intent.putExtra("extra_dynamic_comment_like", 0);
                // pageType 1 launches with 10 and every other source with 2. Both pass the
                // short-video key derived from pageKey.
                if (pageType == 1) {
                    CMVideoPlayerFragment.startShortVideo(context, intent, vi, downloadWrapper, resumeImg, 10, HomePageDataMgr.getShortVideoDataKey(pageKey));
                } else {
                    CMVideoPlayerFragment.startShortVideo(context, intent, vi, downloadWrapper, resumeImg, 2, HomePageDataMgr.getShortVideoDataKey(pageKey));
                }

                // Action code 11 is sent after each screen launch in this card, here and in most
                // onClick branches.
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(FeedBO feedBO) {
                // An already liked feed returns false and nothing happens. Otherwise the double
                // tap runs the like button's own click listener, which is this card's onClick
                // feed_like_img branch, so both paths share its tracing and fast-click guard.
                return feedBO.isLiked ? false : holder.likeImg.callOnClick();
            }
        }));
        // The touch listener returns true for every event, so the container consumes all touches
        // and tap handling comes only from the gesture detector.
        holder.insVideoParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        if (!TextUtils.isEmpty(data.titleHint)) {
            holder.imgDescTv.setVisibility(View.VISIBLE);
            holder.imgDescTv.setText(data.titleHint);
        } else {
            holder.imgDescTv.setVisibility(View.GONE);
        }
        // The like button carries its animation view under like_animation_id; onClick reads it
        // back from the clicked view to pass to onLikeClicked.
        holder.likeImg.setTag(R.id.like_animation_id, holder.insAnimationImg);
        if (data.isLiked) {
            holder.likeImg.setImageResource(R.drawable.video_follow_like_red);
        } else {
            holder.likeImg.setImageResource(R.drawable.video_follow_like_black);
        }
        holder.likeImg.setOnClickListener(this);
        holder.commentImg.setOnClickListener(this);
        // The delete button is shown and wired only when the feed's author id equals the signed-in
        // user's id. In every other case it is hidden and gets no listener from this bind.
        if (TextUtils.equals(data.userId, AccountManager.getInstance().getUid())) {
            holder.deleteImg.setVisibility(View.VISIBLE);
            holder.deleteImg.setOnClickListener(this);
        } else {
            holder.deleteImg.setVisibility(View.GONE);
        }
        holder.userHeader.setOnClickListener(this);

        holder.commentsNumTv.setText(PraiseView.formatCount(data.commentCount));
        holder.likeNumTv.setText(PraiseView.formatCount(data.likeCount));

        // These four count and caption views use the inherited commentClickListener instead of
        // this card's onClick.
        holder.commentsNumTv.setOnClickListener(commentClickListener);
        holder.likeNumTv.setOnClickListener(commentClickListener);
        holder.commentsDesTv.setOnClickListener(commentClickListener);
        holder.likeDesTv.setOnClickListener(commentClickListener);
        bindComments(context, pageType, data, holder.followRoot);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // data comes from cardData, the entry from the latest bind, not from the clicked view.
        FeedBO data = (FeedBO) cardData.data;
        switch (v.getId()) {
            case R.id.card_user_header:
                // Tapping the header of one's own feed does nothing: no screen, tracer event or
                // listener call.
                if (data.userId.equals(AccountManager.getInstance().getUid())) {
                    break;
                }
                // The last argument picks how DynamicDetailActivity opens: 3 here and for the
                // cover, 0 for comment, 1 for all comments, 2 for the like container.
                DynamicDetailActivity.start(context, data, 3);
                if (listener != null) {
                    listener.onCardAction((byte) 11, data);
                }
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", data.feedId).put("kid", 1).report();
                }
                break;
            case R.id.feed_share_img:
                new BaseTracerImpl("shorts_video_listshare").put("videoid", data.feedId).put("types", pageType).put("action", 1).put("kid", "").report();
                VideoDataInfo vi = data.toVideoDataInfo();
                // The share copy is marked with status 1 and flagged as a short video before it is
                // sent as a ShareEvent with action 3.
                vi.status = 1;
                vi.isShortVideo = true;
                ShareEvent event = new ShareEvent();
                event.videoInfo = vi;
                event.action = 3;
                // The card does not share anything itself; the event goes to EventBus's default
                // bus, and listener action 15 follows.
                EventBus.getDefault().post(event);
                if (listener != null) {
                    listener.onCardAction((byte) 15, data);
                }
                break;
            case R.id.feed_comment_img:
                new BaseTracerImpl("shorts_video_listshare").put("videoid", data.feedId).put("types", pageType).put("action", 2).put("kid", "").report();
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", data.feedId).put("kid", 5).report();
                    // For pageType 1, a comment tap reports two tracer events and also calls
                    // VideoFollowFra.reportComment.
                    VideoFollowFra.reportComment(1, (byte) 4);
                }
                DynamicDetailActivity.start(context, data, 0);
                if (listener != null) {
                    listener.onCardAction((byte) 11, data);
                }
                break;
            case R.id.all_comments_tv:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", data.feedId).put("kid", 8).report();
                }
                DynamicDetailActivity.start(context, data, 1);
                if (listener != null) {
                    listener.onCardAction((byte) 11, data);
                }
                break;
            case R.id.feed_like_img:
                // The share-list tracer event is reported before the fast-click check, so it is
                // sent even for a click that the check then drops.
                new BaseTracerImpl("shorts_video_listshare").put("videoid", data.feedId).put("types", pageType).put("action", 3).put("kid", "").report();
                // A click that isFastClick flags returns at once, skipping the like and the
                // pageType 1 tracer events.
                if (ClickUtil.isFastClick()) {
                    return;
                }
                ImageView likeAnimationImg = (ImageView) v.getTag(R.id.like_animation_id);
                onLikeClicked(data, likeAnimationImg);
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", data.feedId).put("kid", 4).report();
                    VideoFollowFra.reportLike(1, (byte) 4);
                }
                break;
            case R.id.common_like_container:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", data.feedId).put("kid", 3).report();
                }
                DynamicDetailActivity.start(context, data, 2);
                if (listener != null) {
                    listener.onCardAction((byte) 11, data);
                }
                break;
            // The card deletes nothing itself. It passes the whole CardDataBO with action 16 to
            // the listener, and the tracer kid is 1 for pageType 1 and 3 otherwise.
            case R.id.feed_delete_img:
                BaseTracerImpl tracer;
                if (pageType == 1) {
                    // The tracer key "userid2 " contains a trailing space and is sent exactly as
                    // written.
                    tracer = new BaseTracerImpl("shorts_delneirong").put("userid2 ", AccountManager.getInstance().getUid()).put("kid", 1);
                } else {
                    tracer = new BaseTracerImpl("shorts_delneirong").put("userid2 ", AccountManager.getInstance().getUid()).put("kid", 3);
                }
                tracer.put("source", 1).report();

                if (listener != null) {
                    listener.onCardAction((byte) 16, cardData);
                }
                break;
            case R.id.ins_video_img:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").put("vid", data.feedId).put("kid", 2).report();
                }
                DynamicDetailActivity.start(context, data, 3);
                if (listener != null) {
                    listener.onCardAction((byte) 11, data);
                }
                break;
            // Avatar and name share one branch: the author's profile opens with AnchorAct unless
            // the author is the signed-in user.
            case R.id.avatar_img:
            case R.id.name_layout:
                if (data.userId.equals(AccountManager.getInstance().getUid())) {
                    break;
                }
                AnchorAct.start(context, data.userId, null, 1);
                if (listener != null) {
                    listener.onCardAction((byte) 11, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up the row's child views once and stores itself as the row's plain tag, which getView
     * and bindView read back to avoid repeating findViewById.
     */
    public static class AnchorShortVideoCardHolder extends RecyclerView.ViewHolder {

        /**
         * The first three fields are public; the rest are package-private and read by the
         * enclosing card.
         */
        public VisibilityFrameLayout insVideoParent;
        public ProgressBar videoLoadProgress;
        public DetachedImageView videoResumeImg;
        RoundImageView avatarImg;
        TextView nameTv;
        TextView publishTimeTv;
        TextView commentsNumTv;
        TextView likeNumTv;
        TextView commentsDesTv;
        TextView likeDesTv;
        TextView levelTv;
        TextView reviewNumTv;
        ImageView reviewNumIv;
        TextView imgDescTv;
        ImageView likeImg;
        ImageView commentImg;
        ImageView shareImg;
        ImageView genderImg;
        ImageView deleteImg;
        /**
         * Left unset by the constructor; bindView fills it on each bind.
         */
        ImageView insAnimationImg;
        View userHeader;
        View bottomView;
        View descRoot;
        View nameLayout;
        ViewGroup followRoot;

        public AnchorShortVideoCardHolder(View view) {
            super(view);
            userHeader = view.findViewById(R.id.card_user_header);
            avatarImg = (RoundImageView) view.findViewById(R.id.avatar_img);
            nameTv = (TextView) view.findViewById(R.id.name_tv);
            publishTimeTv = (TextView) view.findViewById(R.id.publish_time_tv);
            commentsNumTv = (TextView) view.findViewById(R.id.ins_comments_num);
            likeNumTv = (TextView) view.findViewById(R.id.ins_like_num);
            commentsDesTv = (TextView) view.findViewById(R.id.ins_comments_des);
            likeDesTv = (TextView) view.findViewById(R.id.ins_like_des);
            levelTv = (TextView) view.findViewById(R.id.level_tv);
            reviewNumTv = (TextView) view.findViewById(R.id.review_num_tv);
            reviewNumIv = (ImageView) view.findViewById(R.id.review_num_iv);

            imgDescTv = (TextView) view.findViewById(R.id.ins_img_desc);
            likeImg = (ImageView) view.findViewById(R.id.feed_like_img);
            commentImg = (ImageView) view.findViewById(R.id.feed_comment_img);
            shareImg = (ImageView) view.findViewById(R.id.feed_share_img);
            genderImg = (ImageView) view.findViewById(R.id.gender_img);
            deleteImg = (ImageView) view.findViewById(R.id.feed_delete_img);
            insVideoParent = (VisibilityFrameLayout) view.findViewById(R.id.ins_video_parent);
            videoLoadProgress = (ProgressBar) view.findViewById(R.id.progress_video_load);
            videoResumeImg = (DetachedImageView) view.findViewById(R.id.iv_video_resume);
            nameLayout = view.findViewById(R.id.name_layout);
            bottomView = view.findViewById(R.id.feed_bottom);
            descRoot = view.findViewById(R.id.feed_desc_root);
            followRoot = (ViewGroup) view.findViewById(R.id.video_follow_root);
            // This tag is the one getView checks with instanceof and bindView casts.
            view.setTag(this);
        }
    }

}

/*
 * Renders an image post from the home-page feed as a card and routes its taps. The RecyclerView
 * path (createViewHolder, then bindViewHolder) and the adapter path (getView) both end in
 * bindCard. bindCard takes the CardDataBO at a position in HomePageDataMgr's HOME_PAGE list for a
 * data tag, reads its FeedBO, and fills an InsImgCardHolder found through the view's tag. It also
 * stores the card data and context on this instance, and onClick reads them back, so each click
 * acts on whatever the most recent bind stored. Touches on the image go through a GestureDetector
 * instead: a single tap opens the detail screen and a double tap reuses the like button's click.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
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
import com.cmcm.cmlive.activity.event.ShareEvent;
import com.cmcm.dynamic.presenter.FeedPresenter;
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
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;
import com.torrovex.cmvideo.chat.view.PraiseView;

import de.greenrobot.event.EventBus;

/**
 * One instance is the OnClickListener for the avatar, name row, header, like, comment, share and
 * delete views, and onClick tells them apart by view id.
 */
public class InsImgCard extends CommentBaseCard implements View.OnClickListener{
    @Override
    public final RecyclerView.ViewHolder createViewHolder(ViewGroup parent, Context context, String dataTag) {
        // Saved on the instance because the gesture callbacks and onClick later start activities
        // with it.
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.card_ins_image_follow, parent, false);
        // This keyed tag points back to the card and is separate from the plain tag, which the
        // InsImgCardHolder constructor sets to the holder.
        view.setTag(R.id.card_id, this);
        return new InsImgCardHolder(view);
    }

    @Override
    public final void bindViewHolder(RecyclerView.ViewHolder vh, int position, Context context, String dataTag) {
        if(vh == null || vh.itemView == null){
            return;
        }
        if(context == null){
            return;
        }

        // Valid positions are 0 to size - 1. For a list of 3, positions 0, 1 and 2 bind and 3 is
        // rejected. For an empty list size - 1 is -1, so every position returns without binding.
        int size = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataTag).size();
        if(position < 0 || position > size - 1){
            return;
        }
        CardDataBO cardDataBO = HomePageDataMgr.getInstance()
                .getCards(HomePageDataMgr.DataType.HOME_PAGE, dataTag).get(position);
        bindCard(vh.itemView, cardDataBO);

    }

    @Override
    public final View getView(int position, View dynamicCard, String dataTag, Context context) {
        // Unlike bindViewHolder, this path checks neither nulls nor position, so position must
        // index the list for dataTag.
        this.context = context;

        InsImgCardHolder holder;
        //传入的View为空或其tag不是InsImgCardHolder时，用LayoutInflater重新生成View，否则直接重用
        if (dynamicCard == null ||
                !(dynamicCard.getTag() instanceof InsImgCardHolder)) {
            // The InsImgCardHolder constructor gives a freshly inflated view its holder tag, which
            // is what lets a later call reuse that view through the else branch.
            dynamicCard = LayoutInflater.from(context).inflate(R.layout.card_ins_image_follow, null);
            holder = new InsImgCardHolder(dynamicCard);
        } else {
            holder = (InsImgCardHolder)dynamicCard.getTag();
        }

        bindCard(dynamicCard, HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, dataTag).get(position));
        return dynamicCard;
    }

    private void bindCard(View dynamicCard, CardDataBO cardDataBO) {
        // Stored first so that onClick, which reads cardData, matches this bind.
        this.cardData = cardDataBO;
        if (listener != null) {
            listener.onCardBind(pageType, cardDataBO);
        }
        // The plain tag must hold an InsImgCardHolder, so the view must come from createViewHolder
        // or getView; any other tag fails the cast.
        final InsImgCardHolder holder = (InsImgCardHolder)dynamicCard.getTag();
        // data is cast without a check, so this card works only for cards whose data is a FeedBO.
        final FeedBO feedBO = (FeedBO)cardDataBO.data;
        //User Header Info
        holder.avatarImg.loadImage(feedBO.userAvatarUrl, R.drawable.default_icon);
        holder.avatarImg.setVirefiedType(feedBO.userVerifyInfo);
        holder.avatarImg.setLabelSize(DimenUtils.dpToPx(12.0F), DimenUtils.dpToPx(12.0F));
        holder.avatarImg.setOnClickListener(this);

        holder.nameText.setText(feedBO.userName);

        holder.nameLayout.setOnClickListener(this);

        // The gender is passed as its string form, and -1 means there is no icon. The view is
        // hidden explicitly so that a recycled view does not keep the previous post's icon.
        int resId = AccountInfo.getGenderIcon(feedBO.userGender + "", 4);
        if (resId != -1) {
            holder.genderImg.setVisibility(View.VISIBLE);
            holder.genderImg.setImageResource(resId);
        } else {
            holder.genderImg.setVisibility(View.GONE);
        }

        // The badge background is picked from the level, and the badge text is the level number
        // itself; for example, level 12 shows "12".
        holder.levelText.setBackgroundResource(AccountInfo.getCommonsCode(feedBO.userLevel));
        holder.levelText.setText(String.valueOf(feedBO.userLevel));
        holder.publishTimeText.setText(TimeUtil.formatElapsedSeconds(feedBO.publishTime));

        holder.reviewNumText.setText(feedBO.browseCount + "");

        // The feed id is kept on the view, and the callback below reads it when a load fails.
        // After recycling, it reports the feed bound at that time, not the one from this bind.
        holder.insImg.setTag(feedBO.feedId);
        holder.insImg.setPicStatus(new LowMemImageView.PicStatus() {
            @Override
            public void onFileNotFound() {
                FeedPresenter.getInstance();
                FeedPresenter.uploadInsertDelete((String)holder.insImg.getTag());
            }
        });
        holder.insImg.loadImageWithCallback(feedBO.feedCoverUrl, R.drawable.default_bg_new, null);

        // A new detector is built on every bind and captures this bind's feedBO, so gestures
        // report the post shown now.
        final GestureDetector detector = new GestureDetector(context
                , new CustomSimpleOnGestureListener( feedBO,new CustomSimpleOnGestureListener.EventCalllBack() {
            @Override
            public boolean onSingleTap(FeedBO bo) {
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", bo.feedId)
                            .setInt("kid", 2).report();
                }
                DynamicDetailActivity.start(context, bo, 3);
                if (listener != null) {
                    listener.onCardAction((byte) 11, bo);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(FeedBO bo) {
                // A like goes through the like button's own click, so it follows the same path as
                // a tap on that button, including the fast-double-click guard and onLikeClicked. A
                // post that is already liked is left alone and false is returned.
                boolean likesuccess = false;
                if (!bo.isLiked) {
                    likesuccess = holder.likeImg.callOnClick();
                }
                return likesuccess;
            }
        }));

        // Returning true consumes every touch, so the image view's own click handling never runs
        // and taps reach only onSingleTap and onDoubleTap.
        holder.insImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                detector.onTouchEvent(event);
                return true;
            }
        });

        if(feedBO.isLiked){
            holder.likeImg.setImageResource(R.drawable.video_follow_like_red);
        } else {
            holder.likeImg.setImageResource(R.drawable.video_follow_like_black);
        }
        // onClick reads this tag to find the animation view that it passes to onLikeClicked.
        holder.likeImg.setTag(R.id.like_animation_id, holder.insImgAnimation);
        bindAnimation(holder.insImgAnimation, feedBO);

        holder.likeImg.setOnClickListener(this);

        //comments & more
        holder.commentImg.setOnClickListener(this);
        holder.shareImg.setOnClickListener(this);
        // Delete is offered only on the current user's own posts. TextUtils.equals treats two
        // nulls as equal and a single null as different.
        if (TextUtils.equals(feedBO.userId, AccountManager.getInstance().getUid())) {
            holder.deleteImg.setVisibility(View.VISIBLE);
            holder.deleteImg.setOnClickListener(this);
        } else {
            holder.deleteImg.setVisibility(View.GONE);
        }

        holder.cardUserHeader.setOnClickListener(this);

        bindComments(context, pageType, feedBO, holder.videoFollowRoot);

        //count
        holder.commentsNumText.setText(PraiseView.formatCount(feedBO.commentCount));
        holder.likeNumText.setText(PraiseView.formatCount(feedBO.likeCount));
        // The count and label texts use the base card's commentClickListener, not this card's onClick.
        holder.commentsNumText.setOnClickListener(commentClickListener);
        holder.likeNumText.setOnClickListener(commentClickListener);
        holder.commentsDesText.setOnClickListener(commentClickListener);
        holder.likeDesText.setOnClickListener(commentClickListener);

        // A null or empty title hides the whole description block, not only the text.
        if(!TextUtils.isEmpty(feedBO.titleHint)){
            holder.feedDescRoot.setVisibility(View.VISIBLE);
            holder.insImgDesc.setText(feedBO.titleHint);
        } else {
            holder.feedDescRoot.setVisibility(View.GONE);
        }
    }

    /**
     * 点击事件处理器
     */
    @Override
    public void onClick(View v) {

        if(v == null){
            return;
        }
        // cardData comes from the most recent bindCard on this instance, not from the clicked
        // view.
        final FeedBO feedBO = (FeedBO)cardData.data;
        int id = v.getId();
        switch(id){
            // The detail screen opens in a mode set by the tap target: 0 for the comment icon, 1
            // for all comments, 2 for the likes container, and 3 for the image and the header.
            case R.id.ins_img:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 2).report();
                }
                DynamicDetailActivity.start(context, feedBO, 3);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            case R.id.name_layout:
            case R.id.avatar_img:
                // Tapping your own avatar or name does nothing. For another user's post, it opens
                // the poster's profile and reports action 11.
                if (feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                AnchorAct.start(context, feedBO.userId, null, 1);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            case R.id.card_user_header:
                if (feedBO.userId.equals(AccountManager.getInstance().getUid())) {
                    return;
                }
                // The header reports action 17, while the other navigation cases report 11.
                DynamicDetailActivity.start(context, feedBO, 3);
                if (listener != null) {
                    listener.onCardAction((byte) 17, feedBO);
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
                    VideoFollowFra.reportComment(1, (byte) 1);
                }
                DynamicDetailActivity.start(context, feedBO, 0);
                if (listener != null) {
                    listener.onCardAction((byte) 11, feedBO);
                }
                break;
            case R.id.feed_like_img:
                // A click that comes too soon after the previous one returns here, before any like
                // or tracing. Double taps on the image also pass through this check.
                if (ClickUtil.isFastDoubleClick()) {
                    return;
                }
                onLikeClicked(feedBO, (ImageView)v.getTag(R.id.like_animation_id));

                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 4).report();
                    VideoFollowFra.reportLike(1, (byte) 1);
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
            case R.id.feed_share_img:
                if (pageType == 1) {
                    new BaseTracerImpl("shorts_moments_cl").setString("vid", feedBO.feedId)
                            .setInt("kid", 6).report();
                }
                // Sharing only posts an event carrying the cover URL and action 1 on the default
                // EventBus; a registered subscriber does the rest.
                ShareEvent event = new ShareEvent();
                event.imageUrl = feedBO.feedCoverUrl;
                event.action = 1;
                EventBus.getDefault().post(event);
                break;
            case R.id.feed_delete_img:
                if (pageType == 1) {
                    // Tracing uses kid 1 when pageType is 1 and kid 3 otherwise.
                    new BaseTracerImpl("shorts_delneirong").setString("userid2 ", AccountManager.getInstance().getUid())
                            .setInt("kid", 1).setInt("source", 1).report();
                } else {
                    new BaseTracerImpl("shorts_delneirong").setString("userid2 ", AccountManager.getInstance().getUid())
                            .setInt("kid", 3).setInt("source", 1).report();
                }
                if (listener != null) {
                    // Action 16 passes the whole CardDataBO rather than the FeedBO.
                    listener.onCardAction((byte) 16, cardData);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Looks up each child view once by id and stores itself as the view's plain tag, which
     * bindCard and getView's reuse check both read.
     */
    public static class InsImgCardHolder extends RecyclerView.ViewHolder {

        View cardUserHeader;
        RoundImageView avatarImg;
        TextView nameText;

        ImageView genderImg;
        TextView levelText;
        TextView publishTimeText;
        TextView reviewNumText;
        ImageView insImgAnimation;
        LowMemImageView insImg;

        ViewGroup videoFollowRoot;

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
        TextView insImgDesc;

        public InsImgCardHolder(View v) {
            super(v);

            cardUserHeader = v.findViewById(R.id.card_user_header);
            avatarImg = (RoundImageView) v.findViewById(R.id.avatar_img);
            insImgAnimation = (ImageView) v.findViewById(R.id.ins_img_animation);
            nameText = (TextView) v.findViewById(R.id.name_tv);
            genderImg = (ImageView) v.findViewById(R.id.gender_img);
            levelText = (TextView) v.findViewById(R.id.level_tv);
            publishTimeText = (TextView) v.findViewById(R.id.publish_time_tv);
            reviewNumText = (TextView) v.findViewById(R.id.review_num_tv);
            insImg = (LowMemImageView) v.findViewById(R.id.ins_img);
            feedBottom = v.findViewById(R.id.feed_bottom);
            likeImg = (ImageView) v.findViewById(R.id.feed_like_img);
            commentImg = (ImageView) v.findViewById(R.id.feed_comment_img);
            shareImg = (ImageView) v.findViewById(R.id.feed_share_img);
            deleteImg = (ImageView) v.findViewById(R.id.feed_delete_img);
            videoFollowRoot = (ViewGroup) v.findViewById(R.id.video_follow_root);

            commentsNumText = (TextView) v.findViewById(R.id.ins_comments_num);
            likeNumText = (TextView) v.findViewById(R.id.ins_like_num);
            commentsDesText = (TextView) v.findViewById(R.id.ins_comments_des);
            likeDesText = (TextView) v.findViewById(R.id.ins_like_des);

            nameLayout = v.findViewById(R.id.name_layout);
            feedDescRoot = v.findViewById(R.id.feed_desc_root);
            insImgDesc = (TextView) v.findViewById(R.id.ins_img_desc);

            v.setTag(this);
        }

    }
}

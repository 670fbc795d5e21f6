package com.cmcm.homepage.view.card;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.dynamic.presenter.LikePresenter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.dynamic.view.activity.DynamicDetailActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.view.PraiseView;

/**
 * Base of the feed cards that show a post with its like and comment counts: keeps the context the
 * card was made with and the page it is shown on, opens the post's comments from the counts, and
 * likes or unlikes the post (with the heart animation on its media).
 */
public abstract class CommentBaseCard extends BaseCard {

    public Context context;
    /**
     * The page the card is shown on (1 is the moments list); passed back in onCardBind.
     */
    public int pageType;

    /**
     * Taps on the comment and like counts and their labels open the post's detail page at its
     * comments (or at its likes, for the like views).
     */
    public View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cardData == null || !(cardData.data instanceof FeedBO)) {
                return;
            }
            FeedBO feedBO = (FeedBO) cardData.data;
            int id = v.getId();
            boolean likes = id == R.id.ins_like_num || id == R.id.ins_like_des;
            DynamicDetailActivity.start(context, feedBO, likes ? 2 : 1);
            if (listener != null) {
                listener.onCardAction((byte) 11, feedBO);
            }
        }
    };

    public void setLayoutType(int pageType) {
        this.pageType = pageType;
    }

    /**
     * Shows the post's comment count under the media; a tap on it opens the comments.
     */
    protected void bindComments(Context context, int pageType, FeedBO feedBO, View root) {
        if (root == null) {
            return;
        }
        ViewParent parent = root.getParent();
        View card = parent instanceof View ? (View) parent : root;
        View allComments = card.findViewById(R.id.all_comments_tv);
        if (allComments instanceof TextView) {
            if (feedBO.commentCount > 0) {
                allComments.setVisibility(View.VISIBLE);
                ((TextView) allComments).setText(context.getString(R.string.feed_all_comments,
                        PraiseView.formatCount(feedBO.commentCount)));
                if (this instanceof View.OnClickListener) {
                    allComments.setOnClickListener((View.OnClickListener) this);
                }
            } else {
                allComments.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The heart over the media is hidden until the post is liked.
     */
    protected void bindAnimation(ImageView animationImage, FeedBO feedBO) {
        if (animationImage != null) {
            animationImage.clearAnimation();
            animationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Likes the post, or takes the like back; the counts and the like button change at once and
     * go back when the server refuses.
     */
    protected void onLikeClicked(final FeedBO feedBO, final ImageView animationImage) {
        final boolean pre = feedBO.isLiked;
        applyLike(feedBO, animationImage, !pre);
        if (!pre) {
            playLikeAnimation(animationImage);
        }
        new LikePresenter(feedBO).addLike(pre, new AsyncActionCallback() {
            @Override
            public void onResult(int resultCode, Object obj) {
                if (resultCode == 2 || resultCode == 4) {
                    if (animationImage != null) {
                        animationImage.post(new Runnable() {
                            @Override
                            public void run() {
                                applyLike(feedBO, animationImage, pre);
                            }
                        });
                    } else {
                        applyLike(feedBO, null, pre);
                    }
                }
            }
        });
    }

    private void applyLike(FeedBO feedBO, ImageView animationImage, boolean liked) {
        if (feedBO.isLiked != liked) {
            feedBO.likeCount = liked ? feedBO.likeCount + 1 : Math.max(0, feedBO.likeCount - 1);
            feedBO.isLiked = liked;
        }
        // The nearest view above the heart that holds the like button is this card's own view.
        View card = animationImage;
        while (card != null && card.findViewById(R.id.feed_like_img) == null) {
            ViewParent parent = card.getParent();
            card = parent instanceof View ? (View) parent : null;
        }
        if (card == null) {
            return;
        }
        View likeImg = card.findViewById(R.id.feed_like_img);
        if (likeImg instanceof ImageView) {
            ((ImageView) likeImg).setImageResource(liked ? R.drawable.video_follow_like_red
                    : R.drawable.video_follow_like_black);
        }
        View likeNum = card.findViewById(R.id.ins_like_num);
        if (likeNum instanceof TextView) {
            ((TextView) likeNum).setText(PraiseView.formatCount(feedBO.likeCount));
        }
    }

    private static void playLikeAnimation(final ImageView view) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(1f, 1.4f, 1f, 1.4f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(300);
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setStartOffset(500);
        fade.setDuration(400);
        set.addAnimation(scale);
        set.addAnimation(fade);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(set);
    }
}

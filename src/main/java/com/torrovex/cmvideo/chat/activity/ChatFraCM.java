/*
 * Abstract chat fragment layer that keeps the host's follow state, draws the follow button from
 * it, and slides a topic banner in and out. loadFollowState fetches the state and subscribes to
 * follow changes. toggleFollow flips it optimistically, then settles it from the server reply on
 * the main thread. Both paths redraw through refreshViewerCount, via refreshIfShown once
 * onPageShown has marked the page visible. The banner runs showTopicBanner, animateBanner(true),
 * hideBannerRunnable eight seconds later, then animateBanner(false); onDestroy stops the animator
 * and the pending hide.
 */
package com.torrovex.cmvideo.chat.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.cm.common.run.MainThreadHandler;
import com.cm.specifictracer.SpecificTracerReport;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.dialog.AnchorDialogCacheManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.AccountUtil;
import com.torrovex.cmvideo.chat.util.VideoTopicUtil;

import de.greenrobot.event.EventBus;

public abstract class ChatFraCM extends ChatFraBase implements IShowEndLiveInterface, IShowPlayerLoadingInterface {

    protected ChatFraCMCallBack callBack;

    /**
     * Each flag is cleared after the first successful follow or unfollow in a playback room, so
     * each notification is posted at most once per fragment.
     */
    protected boolean notifyFollowPending = true;

    protected boolean notifyUnfollowPending = true;
    // 关注按钮
    protected TextView followButton;

    protected ImageView followIcon;
    protected ImageView followIconEnd;
    private ValueAnimator bannerAnimator;
    private Animation followStartAnim;
    private Animation followEndAnim;
    // 关注状态
    public boolean isFollowing;
    public FeedBO feed;
    public boolean shouldShowFollow = false;
    private boolean bannerVisible = false;
    protected boolean pageVisible = false;

    //异步加载是否关注
    protected void loadFollowState() {
        if (followButton != null) {
            followButton.setText(R.string.follow);
        }
        // Needs a host uid and a cache manager; otherwise the button only gets the follow text.
        if (!TextUtils.isEmpty(hostUid) && anchorDialogCacheManager != null) {
            anchorDialogCacheManager.requestFriend(hostUid, new AnchorDialogCacheManager.UserInfoCallBack() {
                @Override
                public final void onSuccess(Object friend) {
                    if (friend != null && friend instanceof AccountActionUtil.AnchorFriend) {
                        // A state of 1 means the current user follows the host; any other value
                        // counts as not following.
                        boolean isFriend = ((AccountActionUtil.AnchorFriend) friend).state == 1;
                        setFollowing(isFriend);
                        refreshIfShown();
                    }
                }

                @Override
                public final void onFailure() {
                    Toast.makeText(act, R.string.operate_failed, Toast.LENGTH_SHORT).show();
                }
            });

            // A plain assignment: the manager holds a single follow callback, so the latest caller
            // replaces the previous one.
            anchorDialogCacheManager.followCallBack = new AnchorDialogCacheManager.FollowCallBack() {
                @Override
                public final void onFollowChanged(FollowAdapter.ItemValue friend) {
                    if (friend == null ||
                            TextUtils.isEmpty(hostUid)) {
                        return;
                    }
                    // Only changes for this host apply; follow changes for other users are
                    // ignored.
                    if (TextUtils.equals(hostUid, friend.uid)) {
                        setFollowing(friend.followed);
                        refreshIfShown();
                    }
                }
            };
        }
    }

    public final void setCallBack(ChatFraCMCallBack callBack) {
        this.callBack = callBack;
    }

    protected final void refreshViewerCount() {
        if (followButton == null) {
            return;
        }
        if (videoInfo == null) {
            return;
        }
        if (followIcon == null) {
            return;
        }
        if (videoInfo == null) {
            return;
        }
        //加载"关注"按钮
        if (!isFollowing && !TextUtils.equals(videoInfo.userId, AccountManager.getInstance().getUid())) {
            followIcon.setVisibility(View.VISIBLE);
            followButton.setVisibility(View.VISIBLE);
            followButton.setText(R.string.follow);
            followButton.setTextColor(Color.parseColor("#000000"));
            followButton.setBackgroundResource(R.drawable.bg_main_live);
        } else {
            followButton.setVisibility(View.GONE);
            followIcon.setVisibility(View.INVISIBLE);
        }

    }

    protected final void setFollowing(boolean following) {
        if (isFollowing != following) {
            isFollowing = following;
        }
    }


    /**
     * Set while a follow request is in flight; toggleFollow ignores taps until the reply clears
     * it.
     */
    private boolean followInProgress;

    protected void toggleFollow() {
        if (followInProgress) {
            return;
        }
        if (hostUid != null && videoInfo != null) {
            SpecificTracerReport.getInstance().addFollowEvent(videoInfo.videoId, hostUid);
        }
        if (AccountManager.getInstance().isLoggedIn()) {
            followInProgress = true;
            AccountUtil.reportFollowAction(true, 1,
                    hostUid);
            // Flipped before the request, and the new value is what gets sent; e.g. false becomes
            // true and a follow is requested, and onFailure flips it back to false.
            setFollowing(!isFollowing);
            FollowCommonManager.followWithManager(anchorDialogCacheManager, hostUid, isFollowing, new FollowCommonManager.FollowCommonCallBack() {
                @Override
                public final void onSuccess(Object object, final boolean followed) {
                    // UI work is posted to the main thread, where isFollowing is finally set from
                    // the server's followed value and the view is redrawn with it.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            refreshViewerCount();
                            if (followed) {
                                if (getContext() != null) {
                                    followStartAnim = AnimationUtils.loadAnimation(getContext(), R.anim.chat_fra_follow_anim_start);
                                    followEndAnim = AnimationUtils.loadAnimation(getContext(), R.anim.chat_fra_follow_anim_end);
                                    followIcon.startAnimation(followStartAnim);
                                    followIconEnd.startAnimation(followEndAnim);
                                }
                                if (getContext() != null) {
                                    AppsFlyerLib.getInstance().trackEvent((getContext()), "clckfollow", null);
                                }
                            }

                            followInProgress = false;
                            isFollowing = followed;
                            refreshViewerCount();
                        }
                    });
                    // These notifications run on the callback's thread, outside the Runnable
                    // above.
                    if (isPlaybackRoom() && followed && notifyFollowPending) {
                        EventBus.getDefault().post(new IMStateMachine.FollowBoZhuNotication(followed, hostUid, roomTitle));
                        notifyFollowPending = false;
                    }
                    if (isPlaybackRoom() && !followed && notifyUnfollowPending) {
                        EventBus.getDefault().post(new IMStateMachine.FollowBoZhuNotication(followed, hostUid, roomTitle));
                        notifyUnfollowPending = false;
                    }
                }

                @Override
                public final void onFailure() {
                    setFollowing(!isFollowing);
                    followInProgress = false;
                }
            });
        } else {
            // When not logged in, no request is made and the login screen opens instead.
            followInProgress = false;
            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 17);
        }
    }

    public void onPageShown() {
        pageVisible = true;
        refreshIfShown();
    }

    public final void refreshIfShown() {
        // Skips the redraw until onPageShown has run and the button is bound.
        if (!pageVisible || followButton == null) {
            return;
        }
        refreshViewerCount();
    }

    public void dismissPopups() {
        boolean isMorePopupShowing = morePopup != null && morePopup.isShowing();
        if (isMorePopupShowing) {
            morePopup.dismiss();
        }
        boolean isHelpInfoPopupShowing = helpInfoPopup != null && helpInfoPopup.isShowing();
        if (isHelpInfoPopupShowing) {
            helpInfoPopup.dismiss();
        }
    }

    protected final void showTopicBanner() {
        if (this.isDetached()) {
            return;
        }
        if (!this.isAdded()) {
            return;
        }

        // With no banner view or no topic text, nothing is shown.
        if (topicBanner == null) {
            return;
        }

        if (TextUtils.isEmpty(topicText)) {
            return;
        }

        topicBanner.setText(topicText);

        topicBanner.setBackground(VideoTopicUtil.getTopicDrawable(topicStyle));


        // Posted rather than run inline, so the animator reads the banner's width on a later pass.
        topicBanner.post(new Runnable() {
            @Override
            public final void run() {
                animateBanner(true);
            }
        });


    }

    protected final void animateBanner(final boolean start) {
        // Only one animator runs at a time; a running one is ended before the new one is built.
        if (bannerAnimator != null) {
            bannerAnimator.end();
            bannerAnimator = null;
        }
        bannerAnimator = new ValueAnimator();
        bannerAnimator.setDuration(800);
        // A single int value makes the animator run from 0 up to the banner width over 800ms.
        bannerAnimator.setIntValues(topicBanner.getWidth());
        bannerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(final ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                if (start) {
                    // Showing moves translationX from the full width to 0, e.g. for 300px: 300 at
                    // the start, 0 at the end; hiding moves it from 0 out to 300.
                    topicBanner.setTranslationX(topicBanner.getMeasuredWidth() - value);
                } else {
                    topicBanner.setTranslationX(value);
                }
            }
        });
        bannerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(Animator animator) {
                topicBanner.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationEnd(Animator animator) {
                if (start) {
                    // A finished slide-in schedules the slide-out 8 seconds later; a finished
                    // slide-out hides the banner.
                    MainThreadHandler.postDelayed(hideBannerRunnable, 8000);
                } else {
                    topicBanner.setVisibility(View.GONE);
                }
                bannerAnimator.removeAllListeners();
                bannerAnimator.removeAllUpdateListeners();
            }

            @Override
            public final void onAnimationCancel(Animator animator) {
            }

            @Override
            public final void onAnimationRepeat(Animator animator) {

            }
        });
        bannerAnimator.start();
    }

    private Runnable hideBannerRunnable = new Runnable() {
        @Override
        public final void run() {
            animateBanner(false);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bannerAnimator != null) {
            bannerAnimator.end();
            bannerAnimator = null;
        }
        // Drops a pending slide-out so it never runs on a destroyed fragment.
        MainThreadHandler.removeCallbacks(hideBannerRunnable);
    }


    /**
     * Default true; subclasses may override to turn following off.
     */
    public boolean isFollowEnabled() {
        return true;
    }

    /**
     * Stored by setCallBack for subclasses; the shown class never calls it.
     */
    public interface ChatFraCMCallBack {
        public void onAnchorInfo(String user_id, int live_type);

        public void onStateChanged(int state);

        public void onBannerShown(boolean shown);

        public void onLiveStart();

        public void onLiveEnd();
    }

    public interface CMVideoPlayerFraDelegate {

    }

    /**
     * No-op hooks here; subclasses override the ones they need.
     */
    public void setPlayerDelegate(CMVideoPlayerFraDelegate delegate) {

    }

    public void onPlayerStart() {

    }

    public void onHostReady() {

    }

    public boolean canShowBanner() {
        return true;
    }


    // the path of the last screenshot to share
    protected String sharePath;
    PopupWindow morePopup;
    PopupWindow helpInfoPopup;
    // the topic of the video: its name and the style index of its banner
    TextView topicBanner;
    String topicText;
    String topicStyle;
    /**
     * Each subclass defines how its content is refreshed.
     */
    public abstract void refreshContent();

    interface PlayerStateCallBack {
        void onShow();

        void onHide();
    }
}

/*
 * Builds the end-of-video screen inside a CMVideoPlayerActivity. The host first calls
 * setEndParams. onCreateView then inflates the layout once, reads the current video and like count
 * from the activity's current fragment, and picks share icons, description text and button
 * visibility from the end state. When the watch duration is below RemoteConfig.getPeopleMaximum(),
 * it queries the server for counts and the poster and posts the result to the main thread;
 * otherwise it shows the pending video's name and avatar. The follow flag is loaded through the
 * fragment's anchor dialog cache, flipped in onClick before the request is sent, and rolled back
 * if the request fails.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.LiveQueryMessage;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.BitmapUtils;
import com.cmcm.shorts.utils.Blur;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.dialog.AnchorDialogCacheManager;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.AccountUtil;
import com.cmcm.view.RoundRectImageView;
import com.torrovex.money.util.KCoinInfo;
import com.torrovex.tasksystem.TaskShareCallBack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment of live end.
 */
public class WatchVideoEndFragment extends ShareBaseFragment implements View.OnClickListener {
    /**
     * Stored by setEndParams.
     */
    protected AccountInfo accountInfo;
    /**
     * Like count taken from the chat fragment's feed; the displayed like count is the larger of
     * this and the server's likeNum.
     */
    long baseLikeNum = 0;
    /**
     * When set, and its coinNum exceeds the current fragment's coinCount, this value replaces the
     * coin text at the end of onCreateView.
     */
    public KCoinInfo coinInfo = null;
    /**
     * Chooses the layout branch in onCreateView: 0 is the normal end and 1 to 4 are error screens;
     * any other value leaves the text and visibility as they were.
     */
    private int endState = 0;
    private boolean following;
    private boolean isLive = false;
    /**
     * Compared against RemoteConfig.getPeopleMaximum() to decide between querying the server and
     * showing pendingVideoInfo.
     */
    private int watchDuration;
    private VideoDataInfo pendingVideoInfo = null;
    /**
     * Taken from the player's current fragment on each onCreateView, and replaced by the parsed
     * server response when parseVideoInfo succeeds.
     */
    VideoDataInfo videoInfo4;

    CMVideoPlayerActivity playerActivity;

    private Bitmap captureBitmap;
    private Bitmap blurBitmap;

    /*start ui var*/
    private View rootView;

    private View closeView;
    private ImageView videoEndBg;

    private View shareArea;
    private ImageView shareImageFirst, shareImageSecond, shareImageThird; // three share img

    TextView watchNumText; // watch num
    TextView likeNumText; // great num
    private View liveNumArea; //watch info

    TextView coinText; // coin num

    private TextView followButton;//follow btn
    private View luckyButton;

    private TextView descText;//des text
    /**
     * Pixel size read at inflate time so state 0 can restore it after an error state has set the
     * text to 18dip.
     */
    private float descTextSize;

    RoundRectImageView userAvatar; // user avatar img
    TextView userNameText; // user name

    /*end ui var*/

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is kept across calls, so lookups and listeners are wired only once; everything
        // after this block runs on every onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.layout_watch_video_end, container, false);

            shareImageFirst = (ImageView) findView(R.id.img_share_first);
            shareImageSecond = (ImageView) findView(R.id.img_share_second);
            shareImageThird = (ImageView) findView(R.id.img_share_third);

            likeNumText = (TextView) findView(R.id.txt_live_end_like_num);
            watchNumText = (TextView) findView(R.id.txt_live_end_watch_num);

            luckyButton = findView(R.id.txt_lucky);
            descText = (TextView) findView(R.id.txt_end_watch_desc);
            descTextSize = descText.getTextSize();
            liveNumArea = findView(R.id.area_live_end_num);
            followButton = (TextView) findView(R.id.txt_watch_end_follow);

            shareArea = findView(R.id.share_area);
            coinText = (TextView) findView(R.id.txt_live_end_watch_coin);
            userAvatar = (RoundRectImageView) findView(R.id.live_end_user_image);
            userNameText = (TextView) findView(R.id.live_end_user_name_tv);
            userAvatar.setImageResource(R.drawable.video_shot_default);

            closeView = findView(R.id.closebtn_live_end);
            videoEndBg = (ImageView) findView(R.id.video_end_bg);


            luckyButton.setOnClickListener(this);
            followButton.setOnClickListener(this);
            closeView.setOnClickListener(this);
            // Clicks on the root match no branch in onClick, so they do nothing.
            rootView.setOnClickListener(this);
        }

        // init state
        loadFollowState();
        // Copied into finals for the anonymous callbacks, so later setEndParams calls don't change
        // what this pass uses.
        final int endState = this.endState;
        final int duration = watchDuration;
        final VideoDataInfo pending = pendingVideoInfo;


        FragmentActivity activity = getActivity();
        if (null != activity) {
            // Assumes the host is a CMVideoPlayerActivity; any other host throws
            // ClassCastException here.
            playerActivity = (CMVideoPlayerActivity) activity;
            videoInfo4 = playerActivity.mCurrentFragment.videoInfo;
            if (playerActivity.mCurrentFragment.chatFragment != null && playerActivity.mCurrentFragment.chatFragment.feed != null) {
                // Updated only when a chat feed exists; otherwise the previous value, initially 0,
                // is kept.
                baseLikeNum = playerActivity.mCurrentFragment.chatFragment.feed.likeCount;
            }

        }

        if (videoInfo4 != null) {
            isLive = videoInfo4.isStatusDefault();
            int type = isLive ? 515 : 516;
            if (shareMgr == null || shareMgr.shareScene != type) {
                // Live uses share type 515, anything else 516. onClick picks the type the same way
                // so the share ids line up with these icons. shareMgr is rebuilt when the type
                // changes.
                shareMgr = new ShareMgr(this, type);
            }
            // The first three icons map to the three share views, and onClick uses the same
            // indexes into getShareIds.
            int[] icons = shareMgr.getIcons();

            shareImageFirst.setImageResource(icons[0]);
            shareImageSecond.setImageResource(icons[1]);
            shareImageThird.setImageResource(icons[2]);

            shareImageFirst.setOnClickListener(this);
            shareImageSecond.setOnClickListener(this);
            shareImageThird.setOnClickListener(this);

            // Shown by default; the state branches and the host check below may hide it again.
            followButton.setVisibility(View.VISIBLE);

            if (endState == 0) {
                followButton.setVisibility(View.VISIBLE);
                descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, descTextSize);
                shareArea.setVisibility(View.VISIBLE);
                descText.setText(isLive ? R.string.live_end_desc : R.string.replay_end_desc);
            } else if (endState == 1) {
                followButton.setVisibility(View.INVISIBLE);
                // Error states use a fixed 18dip size, which is why state 0 restores descTextSize
                // explicitly.
                descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                shareArea.setVisibility(View.INVISIBLE);
                descText.setText(R.string.tips_connection_error);
            } else if (endState == 2) {
                descText.setText(R.string.watch_end_desc_error_deleted);
                descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                shareArea.setVisibility(View.INVISIBLE);
                followButton.setVisibility(View.VISIBLE);
            } else if (endState == 3) {
                descText.setText(R.string.watch_end_desc_error_crowded);
                followButton.setVisibility(View.VISIBLE);
                descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                shareArea.setVisibility(View.INVISIBLE);
            } else if (endState == 4) {
                descText.setText(R.string.video_end_block_desp);
                followButton.setVisibility(View.VISIBLE);
                descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                shareArea.setVisibility(View.INVISIBLE);
            }

            if (duration < RemoteConfig.getPeopleMaximum()) {
                liveNumArea.setVisibility(View.VISIBLE);

                String videoid = videoInfo4.videoId;
                if (!TextUtils.isEmpty(videoid)) {
                    // The callback accepts only errCode 1 with a JSONObject payload and touches
                    // views only through MainThreadHandler.post.
                    LiveQueryMessage message = new LiveQueryMessage(AccountManager.getInstance().getUid(), videoid, new AsyncActionCallback() {
                        @Override
                        public void onResult(final int errCode, Object obj) {
                            if (errCode == 1 && obj != null && obj instanceof JSONObject) {
                                JSONObject jsonObj = (JSONObject) obj;
                                // On success parseVideoInfo has already replaced videoInfo4, so
                                // the posted runnable reads the server's values.
                                if (parseVideoInfo(jsonObj)) {
                                    MainThreadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            watchNumText.setText(videoInfo4.watchLivePerson + "");
                                            // For example, a server likeNum of 12 with baseLikeNum
                                            // 15 shows 15, so the count never drops below what the
                                            // feed showed.
                                            likeNumText.setText((videoInfo4.likeNum > baseLikeNum ? videoInfo4.likeNum : baseLikeNum) + "");
                                            userNameText.setText(videoInfo4.uname);
                                            userAvatar.loadImage(videoInfo4.captureUrl, R.drawable.video_shot_default);
                                            coinText.setText(playerActivity.mCurrentFragment.coinCount + "");
                                        }
                                    });
                                }
                            }
                        }
                    });

                    // Queues the request; the callback above fires when it completes.
                    HttpManager.getInstance().add(message);
                }
            } else {
                // hide watch num area
                liveNumArea.setVisibility(View.INVISIBLE);
                // Name and avatar are set only when the pending info has non-empty values,
                // otherwise the layout defaults stay.
                if (pending != null) {
                    MainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!TextUtils.isEmpty(pending.uname)) {
                                userNameText.setText(pending.uname);
                            }
                            if (!TextUtils.isEmpty(pending.captureUrl)) {
                                userAvatar.loadImage(pending.captureUrl, R.drawable.video_shot_default);
                            }
                        }
                    });
                }
            }
            if (AccountManager.getInstance().getUid().equals(videoInfo4.userId)) {
                // the host can't follow himself
                followButton.setVisibility(View.INVISIBLE);
            }
            // Non-default status is reported as a replay event; default status is reported as a
            // live event with the video id.
            if (!videoInfo4.isStatusDefault()) {//replay
                BaseTracerImpl tracer = new BaseTracerImpl("shorts_100001");
                tracer.report();
            } else {//live
                BaseTracerImpl tracer = new BaseTracerImpl("shorts_80001");
                tracer.putInt("kid", 2).putString("liveid2", videoInfo4.videoId).report();
            }
        }

        // Applies the current following flag before any server answer; loadFollowState may change
        // it later.
        updateFollowButton();
        if (null != rootView) {
            rootView.setVisibility(View.VISIBLE);
        }

        // init state data
        loadFollowState();

        //blur bg
        if (playerActivity != null) {
            // Prefers the player's last frame and falls back to the cached head image when there
            // is none.
            captureBitmap = playerActivity.mCurrentFragment.getLastFrame();
            Bitmap bitmap = captureBitmap;
            if (bitmap == null) {
                bitmap = Commons.getCachedBitmap(playerActivity, playerActivity.mCurrentFragment.getHeadImageUrl());
            }
            new StringBuilder("bitmap == ").append(bitmap);
            if (bitmap != null && !bitmap.isRecycled()) {

                Bitmap sourceBitmap = null;

                // Scales so the longer side is at most 50px while keeping the aspect ratio, which
                // keeps the blur cheap.
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if (w != 0 && h != 0) {
                    float scaleX, scaleY;
                    scaleX = 1;
                    scaleY = 1;
                    if (w > 50) {
                        scaleX = 50.0F / w;
                    }
                    if (h > 50) {
                        scaleY = 50.0F / h;
                    }

                    // Example: 400x200 gives scaleX 0.125 and scaleY 0.25; the minimum 0.125 is
                    // used for both, giving 50x25.
                    scaleX = Math.min(scaleX, scaleY);
                    scaleY = scaleX;

                    sourceBitmap = BitmapUtils.scaleBitmap(bitmap, scaleX, scaleY);
                }
                blurBitmap = Blur.blur(sourceBitmap, 3, true);

                videoEndBg.setVisibility(View.VISIBLE);
                videoEndBg.setImageBitmap(blurBitmap);
            } else {
                //black bg
                videoEndBg.setVisibility(View.VISIBLE);
                videoEndBg.setBackgroundColor(Color.BLACK);
            }

            // Only the reference is dropped; the bitmap is not recycled.
            if (captureBitmap != null && !captureBitmap.isRecycled()) {
                captureBitmap = null;
            }
        }

        if (coinInfo != null && coinInfo.coinNum > playerActivity.mCurrentFragment.coinCount) {
            coinText.setText(coinInfo.coinNum + "");
        }
        return rootView;
    }

    /**
     * Asks the anchor dialog cache for the relationship with the video's user; friend state 1
     * means following. It does nothing without video info, without a player activity, or while the
     * activity is finishing.
     */
    private void loadFollowState() {
        if (videoInfo4 == null || playerActivity == null) {
            return;
        }

        if (playerActivity.isFinish2()) {
            return;
        }

        playerActivity.mCurrentFragment.anchorDialogCache.requestFriend(videoInfo4.userId, new AnchorDialogCacheManager.UserInfoCallBack() {
            @Override
            public void onSuccess(Object obj) {
                if (null != obj && obj instanceof AccountActionUtil.AnchorFriend) {
                    int state = ((AccountActionUtil.AnchorFriend) obj).state;
                    boolean isFollowing = state == 1;
                    // Redraws only when the answer differs from the current flag.
                    if (following != isFollowing) {
                        setFollowing(isFollowing);
                        updateFollowButton();
                    }
                }
            }

            @Override
            public void onFailure() {
                // Any lookup failure shows a short toast on the player activity.
                Toast.makeText(playerActivity, R.string.operate_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }


    protected final void setFollowing(boolean follow) {
        if (following != follow) {
            following = follow;
        }
    }


    /**
     * Valid only after rootView has been inflated in onCreateView.
     */
    private View findView(int id) {
        return rootView.findViewById(id);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * True only once onCreateView has run and left the root visible.
     */
    public final boolean isViewVisible() {
        return rootView != null && rootView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The blur bitmap reference is cleared 200ms after destruction; the bitmap itself is not
        // recycled.
        MainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (blurBitmap != null && !blurBitmap.isRecycled()) {
                    blurBitmap = null;
                }
            }

        }, 200);
    }

    /**
     * Skips the update when the fragment is detached or the views don't exist yet, so it is safe
     * to call from async callbacks.
     */
    public final void updateFollowButton() {
        if (playerActivity == null || followButton == null || getActivity() == null) {
            return;
        }
        followButton.setText(following ? R.string.live_end_following : R.string.live_end_follow);
        followButton.setBackgroundResource(following ? R.drawable.following_btn_bg : R.drawable.dark_red_btn_bg_selector);
        if (following) {
            followButton.setTextColor(Color.WHITE);
        } else {
            // The not-following look uses a selector so the text color follows the button's
            // pressed state.
            ColorStateList stateList = getResources().getColorStateList(R.color.follow_text_color_selector);
            followButton.setTextColor(stateList);
        }
    }

    @Override
    public void onClick(View v) {
        // Must match the share type chosen in onCreateView so the share ids line up with the shown
        // icons.
        int type = isLive ? 515 : 516;
        if (v == shareImageFirst) {
            shareVideoWithCallback(videoInfo4, getShareIds(type)[0], type, new TaskShareCallBack(getActivity(), type));
        } else if (v == shareImageSecond) {
            if (videoInfo4 == null) {
                return;
            }
            shareVideo(videoInfo4, getShareIds(type)[1], type);
        } else if (v == shareImageThird) {
            if (videoInfo4 == null) {
                return;
            }
            shareVideo(videoInfo4, getShareIds(type)[2], type);
        } else if (v == luckyButton) {
            if (this.getActivity() instanceof IPlayerFragment) {
                if (!((IPlayerFragment) getActivity()).isFullScreen()) {
                    closeView.performClick();
                }
            } else {
                closeView.performClick();
            }
        } else if (v == followButton) {
            // Tracer kid 2 marks a tap while following and kid 1 a tap while not following; both
            // are reported before the login check.
            if (following) {
                BaseTracerImpl tracer = new BaseTracerImpl("shorts_80002");
                tracer.putInt("kid", 2).report();
            } else {
                BaseTracerImpl tracer = new BaseTracerImpl("shorts_80002");
                tracer.putInt("kid", 1).report();
                if (videoInfo4 != null) {
                    AccountUtil.reportFollow(2, 10, videoInfo4.userId, AccountManager.getInstance().getUid());
                }
            }
            // Logged-out users are sent to login and the follow state is left unchanged.
            if (!AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.startWithParam(getActivity(), 2, 4);
                return;
            }

            // The flag and button toggle before the request. A failed request restores the
            // previous state.
            setFollowing(!following);
            updateFollowButton();
            BaseTracerImpl tracer = new BaseTracerImpl("shorts_100005");
            // The flag is already flipped here, so kid 1 means a follow request and kid 2 an
            // unfollow.
            tracer.putInt("kid", !following ? 2 : 1).report();
            // Snapshot of the state being requested, used to decide on rollback.
            final boolean requested = following;
            FollowCommonManager.followWithManager(playerActivity.mCurrentFragment.anchorDialogCache, videoInfo4.userId, following, new FollowCommonManager.FollowCommonCallBack() {
                @Override
                public void onSuccess(Object obj, boolean isAnchor) {

                }

                @Override
                public void onFailure() {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Rolls back only if nothing changed the flag since the request; a
                            // later toggle or server load is kept.
                            if (following == requested) {
                                setFollowing(!requested);
                                updateFollowButton();
                            }
                        }
                    });
                }
            });
        } else if (v == closeView) {
            // Live videos report one close event and others a different one; without video info
            // nothing is reported, but the activity still finishes.
            BaseTracerImpl tracer = null;
            if (videoInfo4 != null && videoInfo4.isStatusDefault()) {
                tracer = new BaseTracerImpl("shorts_80003");
            } else if (videoInfo4 != null) {
                tracer = new BaseTracerImpl("shorts_100002");
            }
            if (tracer != null) {
                tracer.report();
            }
            if (null != playerActivity) {
                playerActivity.finish();
            }
        }
    }

    /**
     * Returns true for status 200 even when video_info parses to null, in which case videoInfo4 is
     * kept. Any other status or a JSONException returns false.
     */
    private boolean parseVideoInfo(JSONObject jsonObject) {
        boolean isSuccess = true;
        try {
            int status = jsonObject.getInt("status");
            if (status == 200) {
                JSONObject data = (JSONObject) jsonObject.get("data");
                JSONObject videoinfo = data.getJSONObject("video_info");

                VideoDataInfo videoDataInfo = VideoDataInfo.fromJson(videoinfo);
                if (videoDataInfo != null) {
                    videoInfo4 = videoDataInfo;
                }

                return isSuccess;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Must be called before onCreateView, which reads these values when it builds the view;
     * errorCode becomes the endState used for the layout branches.
     */
    public final void setEndParams(int errorCode, int watchDuration, VideoDataInfo pending, AccountInfo accountInfo) {
        this.endState = errorCode;
        this.watchDuration = watchDuration;
        this.pendingVideoInfo = pending;
        this.accountInfo = accountInfo;
    }
}

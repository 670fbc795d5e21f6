/*
 * Shows share targets for a watched video and reports which target is picked. showShareFor stores
 * the video, creates ShareMgr on first use with the type from getShareType, and fills the buttons.
 * getShareType reads videoInfo3, so showShareFor must run before it. performShare logs a tracking
 * event and forwards the target to callback. Watermark progress, cancellation and loading changes
 * are also passed on to callback. onResume reports the result of an earlier share start and clears
 * the flag, and onDestroy releases ShareMgr.
 */
package com.cmcm.cmlive.activity.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.GlobalEnv;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.VideoForwardIconShapeView;
import com.cmcm.cmlive.activity.PulseEndListener;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.util.CloudConfigDefine;

public class WatchShareFragment extends DirectShareUIFragment {
    /**
     * Set only by showShareFor and null until then. performShare returns early while it is null.
     */
    private VideoDataInfo videoInfo3;
    public View shareView;
    private View shareItems;
    public TextView titleView;

    /**
     * 回调
     */
    public OnShareCallback callback;
    protected VideoForwardIconShapeView ringView;

    private LoadingDlgManager loadingManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated only once and kept, so each onCreateView call returns the same view instance.
        if (shareView == null) {
            shareView = View.inflate(getActivity(), R.layout.dialog_share_watch, null);
        }
        return shareView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shareMgr is null until the first showShareFor, and results arriving before that are not
        // forwarded.
        if (shareMgr != null) {
            shareMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        shareItems = view.findViewById(R.id.share_items);
        titleView = (TextView) view.findViewById(R.id.tv_watch_share_title);
        ringView = (VideoForwardIconShapeView) view.findViewById(R.id.circle_ring);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume hides any loading dialog.
        setCanShare(false);
        // No result is reported for share types 256, 257 and 269, or for short videos. Clearing
        // shareStarted afterwards means one share start is reported only once.
        if (shareType != 256
                && shareType != 257
                && shareType != 269
                && videoInfo3 != null && !videoInfo3.isShortVideo) {
            reportShareResult(shareStarted);
        }
        shareStarted = false;
    }

    public final void showShareFor(VideoDataInfo videoInfo, int captureMode) {
        videoInfo3 = videoInfo;
        // The manager is created once, with the type worked out from the first video shown; later
        // calls reuse it and change only captureMode.
        if (shareMgr == null) {
            shareMgr = new ShareMgr(this, getShareType());
        }
        shareMgr.captureMode = captureMode;
        // Child views are hidden first, and populateShareButtons then fills the share view.
        hideChildViews(shareItems);
        populateShareButtons(shareView);
    }

    public final void startRingAnimation() {

        // Returns early when onViewCreated has not yet found the ring view.
        if (ringView == null) {
            return;
        }
        if (CloudConfigDefine.isRecheezShow() == false) {//隐藏
            ringView.setVisibility(View.GONE);
            return;
        }
        ringView.clearAnimation();
        ringView.setVisibility(View.VISIBLE);
        ringView.setAlpha(1.0F);
        VideoForwardIconShapeView ring = ringView;
        // One full turn over 1500 ms that speeds up and slows down; a PulseEndListener is attached
        // after start.
        ring.animator = ObjectAnimator.ofFloat(ring, "rotation", new float[]{0.0F, 360.0F});
        ring.animator.setDuration(1500L);
        ring.animator.setInterpolator(new AccelerateDecelerateInterpolator());
        ring.animator.start();
        ring.animator.addListener(new PulseEndListener(ring));
    }

    /**
     * 取得视频信息
     */
    @Override
    public final VideoDataInfo getVideoInfo() {
        return videoInfo3;
    }

    /**
     * 取得本次分享的类型
     */
    @Override
    public final int getShareType() {
        int stype;
        // The short-video check comes first, so a short video gets 548 or 525 even when it belongs
        // to the current user. Otherwise default status gives 513, the viewer's own video 514, and
        // any other 518.
        if (videoInfo3.isShortVideo) {
            if (GlobalEnv.isVietnamCarrier(getActivity())) {
                stype = 548;
            } else {
                stype = 525;
            }
        } else if (videoInfo3.isStatusDefault()) {
            stype = 513;
        } else if (TextUtils.equals(videoInfo3.userId, AccountManager.getInstance().getUid())) {
            stype = 514;
        } else {
            stype = 518;
        }
        return stype;
    }

    /**
     * 上报分享点击并通知回调
     */
    @Override
    public final void performShare(int shareType) {
        if(videoInfo3 == null){
            return;
        }

        String kid = "";
        String liveId = videoInfo3.videoId;
        String useId = AccountManager.getInstance().getUid();
        // The source is "1" for a video in default status and "2" for any other.
        String source = videoInfo3.isStatusDefault() ? "1" : "2";
        // Share codes not listed leave kid empty, but the event below is still reported.
        switch (shareType) {
            case 26:
                kid = "22";
                break;
            case 29:
                kid = "21";
                break;
            case 30:
                kid = "16";
                break;
            case 33:
                kid = "19";
                break;
            case 34:
                kid = "20";
                break;
            case 37:
                kid = "23";
                break;
            case 256:
                kid = "5";
                break;
            case 257:
                kid = "6";
                break;
            case 260:
                kid = "12";
                break;
            case 261:
                kid = "3";
                break;
            case 262:
                kid = "4";
                break;
            case 263:
                kid = "7";
                break;
            case 264:
                kid = "8";
                break;
            case 265:
                kid = "1";
                break;
            case 266:
                kid = "9";
                break;
            case 267:
                kid = "2";
                break;
            case 268:
                kid = "10";
                break;
            case 269:
                kid = "11";
                break;
            default:
                break;
        }
        // The event is reported before the callback, and both run on every call that passes the
        // null check.
        new BaseTracerImpl("shorts_190004").put("kid",kid).put("kid2","2").put("source",source).put("liveid2",liveId).put("userid2",useId).report();
        if (callback != null) {
            callback.onShareTarget(shareType);
        }
    }

    @Override
    public final void setCanShare(boolean canShare) {
        // The loading dialog is created on first use with the current activity.
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager(getActivity());
        }
        if (canShare) {
            // When the dialog is already showing, no second show is requested.
            if (!loadingManager.isShowing) {
                loadingManager.showWithTextRes(R.string.photostrim_tag_str_loading);
            }
        } else {
            loadingManager.hideLoading();
        }
    }


    @Override
    public void onDestroy() {
        // Share resources are released and their state cleared before the base class is destroyed.
        if (shareMgr != null) {
            shareMgr.releaseShareResources();
            shareMgr.clearShareState();
        }
        super.onDestroy();
    }

    @Override
    public final void onWatermarkProgress(int progress) {
        if (callback != null) {
            // Watermark progress is passed to callback as the argument of onShareTargetDone.
            callback.onShareTargetDone(progress);
        }
    }

    @Override
    public final void onWatermarkCancelled() {
        if (callback != null) {
            callback.onShareDismissed();
        }
    }

    @Override
    public final void setLoading(boolean loading) {
        if (callback != null) {
            callback.onLoadingChanged(loading);
        }
    }

    public final void cancelShare() {
        // Only the watermark manager is released here; ShareMgr is left alone.
        if (watermarkManager != null) {
            watermarkManager.release();
        }
    }

    /**
     * Implemented by the owner of this fragment, which assigns it to the public callback field;
     * any method can be skipped while callback is null.
     */
    public interface OnShareCallback {
        void onShareDismissed();

        /**
         * 进入目标分享流程
         */
        void onShareTarget(int target);

        /**
         * 完成流程
         */
        void onShareTargetDone(int result);

        void onLoadingChanged(boolean loading);
    }
}

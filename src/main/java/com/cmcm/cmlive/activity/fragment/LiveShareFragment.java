/*
 * Share panel for a live video, built on DirectShareUIFragment, that reports which share type was
 * picked. onCreate registers the fragment as an event callback on the host UpLiveEventBaseActivity
 * and as an account status listener, and onDestroy removes both and releases the ShareMgr.
 * bindVideo supplies the video and capture mode and rebuilds the buttons; until it runs,
 * performShare reports nothing. performShare maps the chosen type to a kid for a tracer report,
 * and setCanShare shows or hides a loading dialog.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.UpLiveEventBaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.util.LoadingDlgManager;

public class LiveShareFragment extends DirectShareUIFragment implements
                                                            UpLiveEventBaseActivity.IUpLiveEventCallback,
                                                            AccountManager.StatusChangeListener {

    public TextView titleView;
    public View shareView;
    /**
     * Video to share; it stays null until bindVideo runs, and while it is null performShare
     * reports nothing.
     */
    public VideoDataInfo videoInfo2;

    private View shareItems;
    /**
     * Created on the first setCanShare call.
     */
    private LoadingDlgManager loadingManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an UpLiveEventBaseActivity or the cast throws; the contains check stops
        // the same fragment from being added twice.
        UpLiveEventBaseActivity activity = (UpLiveEventBaseActivity)getActivity();
        if (!activity.eventCallbacks.contains(this)) {
            activity.eventCallbacks.add(this);
        }
        AccountManager.getInstance().addStatusChangeListener(this);
        // The value 517 from getShareType is passed to ShareMgr here and again in bindVideo.
        shareMgr = new ShareMgr(this, getShareType());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareMgr != null) {
            // Results are forwarded to ShareMgr only once it exists.
            shareMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final VideoDataInfo getVideoInfo() {
        return videoInfo2;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle bundle) {
        // The panel is inflated once with no parent and returned again on later onCreateView
        // calls.
        if (shareView == null) {
            shareView = View.inflate(getActivity(), R.layout.dialog_share_watch, null);
        }
        return shareView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        shareItems = view.findViewById(R.id.share_items);
        titleView = (TextView)view.findViewById(R.id.tv_watch_share_title);
        populateShareButtons(shareItems);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the fragment always hides the loading dialog.
        setCanShare(false);

        // A started share's result is reported except for types 256, 257 and 269; shareStarted is
        // then reset, so each started share is reported at most once.
        if (shareType != 256 &&
                shareType != 257 &&
                shareType != 269) {
            reportShareResult(shareStarted);
        }
        shareStarted = false;
    }

    @Override
    public void onDestroy() {
        if (shareMgr != null) {
            shareMgr.releaseShareResources();
            shareMgr.clearShareState();
        }
        AccountManager.getInstance().removeStatusChangeListener(this);
        super.onDestroy();
        // The activity is read after super.onDestroy and must still be the UpLiveEventBaseActivity
        // the fragment registered with in onCreate.
        UpLiveEventBaseActivity activity = (UpLiveEventBaseActivity)getActivity();
        if (activity.eventCallbacks.contains(this)) {
            activity.eventCallbacks.remove(this);
        }
    }

    @Override
    public final int getShareType() {
        return 517;
    }

    public final void bindVideo(final VideoDataInfo vinfo, final int captureMode) {
        videoInfo2 = vinfo;
        // Creates ShareMgr if bindVideo runs before onCreate has set one.
        if (shareMgr == null) {
            shareMgr = new ShareMgr(this, getShareType());
        }
        shareMgr.captureMode = captureMode;
        // shareItems is set in onViewCreated, so bindVideo expects the view to exist; the buttons
        // are then rebuilt from the whole shareView.
        hideChildViews(shareItems);
        populateShareButtons(shareView);
    }

    @Override
    public final void performShare(final int type) {
        if (videoInfo2 == null) {
            return;
        }
        String liveId = videoInfo2.videoId;
        String userId = AccountManager.getInstance().getUid();
        String kid;
        // For example, type 267 reports kid "2", and any type not listed reports an empty kid.
        switch (type) {
        case 265:
            kid= "1";
            break;
        case 267:
            kid = "2";
            break;
        case 256:
            kid = "5";
            break;
        case 257:
            kid = "6";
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
        case 266:
            kid = "9";
            break;
        case 268:
            kid ="10";
            break;
        case 260:
            kid = "12";
            break;
        case 269:
            kid = "11";
            break;
        default:
            kid = "";
            break;
        }
        // kid2 and source are always "1"; liveid2 and userid2 carry the video id and the current
        // uid.
        new BaseTracerImpl("shorts_190004").put("kid", kid).put("kid2", "1").put("source", "1").put("liveid2", liveId).put("userid2", userId)
        .report();
    }

    @Override
    public final void setCanShare(final boolean canShare) {
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager(getActivity());
        }
        if (canShare) {
            // Passing true does nothing while the dialog is already showing.
            if (loadingManager == null || loadingManager.isShowing) {
                return;
            }
            loadingManager.showWithTextRes(R.string.photostrim_tag_str_loading);
        } else {
            loadingManager.hideLoading();
        }
    }


    @Override
    public final void onStatusChanged(int loginsource) {
        // For login source 2, the capture url is replaced with the account's large avatar.
        // Nothing is changed while videoInfo2 is not yet bound.
        if (loginsource == 2 && videoInfo2 != null) {
            videoInfo2.captureUrl = AccountManager.getInstance().getCurrentAccount().bigHeadImgUrl;
        }
    }
}

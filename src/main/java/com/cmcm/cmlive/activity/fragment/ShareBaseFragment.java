/*
 * Creates a ShareMgr for the fragment on first use, uses it to start video shares, and reports
 * each share as a tracking event. getShareIds, shareVideo and shareVideoWithCallback each create
 * shareMgr with their shareType only if it is absent, so later calls keep the first instance even
 * when shareType differs. onActivityResult forwards results to it once it exists. shareVideo packs
 * the video and target into LiveShareData, passes it to prepareLiveShare, then reports the event.
 */
package com.cmcm.cmlive.activity.fragment;

import android.content.Intent;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.account.AccountManager;

public class ShareBaseFragment extends BaseFragment {
    /**
     * Stored by shareVideoWithCallback before the share starts, and not cleared afterward.
     */
    protected ILiveShareCallBack callback;
    private VideoDataInfo videoInfo = null;
    ShareMgr shareMgr = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shareMgr exists only after getShareIds or a share method has run. If a result arrives
        // before that, it is not forwarded.
        if (shareMgr != null) {
            shareMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns the primary ids of whichever manager exists, so the shareType argument matters only
     * on the first call that creates shareMgr.
     */
    public final int[] getShareIds(int shareType) {
        if (shareMgr == null) {
            shareMgr = new ShareMgr(this, shareType);
        }
        return shareMgr.getPrimaryShareIds();
    }

    public final void shareVideo(VideoDataInfo videoInfo, int mstShareType, int shareType) {
        if (shareMgr == null) {
            shareMgr = new ShareMgr(this, shareType);
        }
        BaseShareModule.LiveShareData liveShareData = new BaseShareModule.LiveShareData();
        liveShareData.videoInfo = videoInfo;
        liveShareData.shareType = shareType;

        liveShareData.target = mstShareType;

        liveShareData.isLocalOnly = false;

        if (shareMgr == null) {
            shareMgr = new ShareMgr(this, liveShareData.shareType);
        }

        shareMgr.prepareLiveShare(liveShareData);

        // report the share event
        String kid = "";
        String kid2;
        String source;
        // kid stays empty when mstShareType is not 256, 257 or 262.
        if (mstShareType == 256) {
            kid = "5";
        } else if (mstShareType == 257) {
            kid = "6";
        } else if (mstShareType == 262) {
            kid = "4";
        }
        // For example, shareType 512 reports kid2 1 and source 3, and any other shareType reports
        // kid2 2 and source 4.
        if (shareType == 512) {
            kid2 = "1";
            source = "3";
        } else {
            kid2 = "2";
            source = "4";
        }

        // Reads videoInfo.videoId, so a null videoInfo throws here after prepareLiveShare has
        // already run. shareVideoWithCallback returns early on null and never reaches this point.
        new BaseTracerImpl("shorts_190004")
                .set("kid", kid)
                .set("kid2", kid2)
                .set("source", source)
                .set("liveid2", videoInfo.videoId)
                .set("userid2", AccountManager.getInstance().getUid())
                .report();

    }

    public final void shareVideoWithCallback(VideoDataInfo videoInfo, int mstShareType, final int shareType,
            final ILiveShareCallBack callback) {
        if (videoInfo == null) return;

        if (shareMgr == null) {
            shareMgr = new ShareMgr(this, shareType);
        }
        // The callback is stored before shareVideo runs, replacing any earlier one.
        this.callback = callback;
        shareVideo(videoInfo, mstShareType, shareType);
    }


    public interface ILiveShareCallBack {

    }
}

/*
 * Presents the share panel for a share request that comes from a web page and reports each chosen
 * target back to that page. setShareData stores the link, image, title and content in a
 * VideoDataInfo, keeps the callback name and the allowed targets, then rebuilds the buttons.
 * loadShareList turns the comma-separated target codes into share entries, or falls back to the
 * parent's list. A chosen target reaches reportShare through performShare, or through
 * addWatermarkAndShare for ids 256 and 257. reportShare then passes the callback, a target label
 * and a watermark flag to the hosting ActivityAct.
 */
package com.cmcm.notification;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.DirectShareUIFragment;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.shorts.utils.ShareResUtil;
import com.cmcm.user.login.view.util.LoadingDlgManager;

import java.util.HashMap;
import java.util.LinkedList;

public class JSShareFragment extends DirectShareUIFragment {

    private View shareLayout;
    /**
     * Inflated once and reused, so creating the view again returns the same tree.
     */
    private View contentView;

    private LoadingDlgManager loadingManager;

    public JSShareFragment() {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ShareMgr is built with this fragment's share type; onActivityResult forwards results
        // to it and onDestroy releases it.
        shareMgr = new ShareMgr(this, getShareType());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (shareMgr != null) {
            shareMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Created lazily by setShareData and returned through getVideoInfo; it stays null until share
     * data is first set.
     */
    private VideoDataInfo videoInfo5;

    @Override
    public final VideoDataInfo getVideoInfo() {
        return videoInfo5;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = View.inflate(getActivity(), R.layout.dialog_share_watch, null);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        shareLayout = view.findViewById(R.id.msharelayout);
        // The panel starts hidden and appears only through animateShareLayout(true).
        shareLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false hides any loading dialog left over from a share flow when the fragment
        // comes back to the front.
        setCanShare(false);
    }

    @Override
    public void onDestroy() {
        if (shareMgr != null) {
            shareMgr.releaseShareResources();
            shareMgr.clearShareState();
        }
        super.onDestroy();
    }

    private String callBack;
    private String shareTypes;

    /**
     * shareData must be non-null and the view must already exist, since shareLayout is used to
     * rebuild the buttons. Repeated calls overwrite the same VideoDataInfo.
     */
    public final void setShareData(ShareData shareData) {
        if (videoInfo5 == null) {
            videoInfo5 = new VideoDataInfo();
        }
        videoInfo5.captureUrl = shareData.image;
        videoInfo5.shareUrl = shareData.url;
        videoInfo5.title = shareData.subject;
        videoInfo5.hasTwoText = true;

        // shareContent is static, so the last call on any instance wins, and getShareContent
        // returns it without needing an instance.
        shareContent = shareData.content;
        callBack = shareData.callBack;
        shareTypes = shareData.shareTypes;

        populateShareButtons(shareLayout);
    }

    @Override
    public final void performShare(int shareId) {
        // Ids 256 and 257 are not reported here; addWatermarkAndShare reports them with a
        // watermark flag of 1 or 0. Every other id is reported with watermark value 2.
        switch (shareId) {
            case 256:
            case 257:
                break;
            default:
                reportShare(callBack, shareId, 2);
                break;
        }
    }

    public final void addWatermarkAndShare(boolean isFB4, int code) {
        // Code 1 reports id 256 and code 2 reports id 257, with watermark 1 when isFB4 is true and
        // 0 otherwise; any other code reports nothing.
        if (code == 1) {
            reportShare(callBack, 256, isFB4 ? 1 : 0);
        }

        if (code == 2) {
            reportShare(callBack, 257, isFB4 ? 1 : 0);
        }
    }

    @Override
    public final void reportShareResult(boolean bSucc) {
    }

    public final void animateShareLayout(Boolean bShow) {
        if (bShow) {
            // When showing, the panel is made visible before the slide-in so it is drawn during
            // the animation. When hiding, it stays visible until the slide-out ends and is only
            // then set to GONE. bShow must not be null, because it is unboxed.
            shareLayout.setVisibility(View.VISIBLE);
            contentView.requestFocus();
            final Animation bottomOutAn = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(),
                    R.anim.chat_giftbar_show);
            bottomOutAn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    shareLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            contentView.startAnimation(bottomOutAn);
        } else {
            Animation bottomInAn = AnimationUtils.loadAnimation(BloodEyeApplication.getInstance(), R.anim.chat_giftbar_hide);
            bottomInAn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    shareLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            contentView.startAnimation(bottomInAn);
        }
    }

    @Override
    public final void setCanShare(boolean bCan) {
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager(getActivity());
        }

        if (bCan) {
            // true shows the loading dialog only if it is not already showing; false always asks
            // it to hide.
            if (loadingManager != null && !loadingManager.isShowing) {
                loadingManager.showLoading(R.string.photostrim_tag_str_loading);
                return;
            }
        } else {
            loadingManager.hideLoading();
        }
    }

    private static String shareContent;

    public static String getShareContent() {
        return shareContent;
    }

    @Override
    public final int getShareType() {
        return 520;
    }

    @Override
    public final void loadShareList() {
        // A null, empty or "0" list uses the parent's default entries. Example: "1,3,9" maps to
        // 256, 262 and 0; the first two are added if ShareResUtil has entries for them, 9 is
        // skipped, and the string's order is kept. Items are not trimmed, so " 3" maps to 0, and a
        // repeated code is added twice.
        if (!TextUtils.isEmpty(shareTypes) && !TextUtils.equals(shareTypes, "0")) {
            String[] types = shareTypes.split(",");

            // Existing entries are cleared and refilled in place; the list must be a LinkedList,
            // because it is cast to one when adding.
            shareResList.clear();

            HashMap<Integer, ShareResUtil.ShareResData> data = ShareResUtil.buildShareResMap();

            for (String s : types) {
                if (data.get(toShareCode(s)) != null) {
                    ((LinkedList) shareResList).add(data.get(toShareCode(s)));
                }
            }
        } else {
            super.loadShareList();
        }
    }

    /**
     * Maps a web-side target code from "1" to "8" to an internal share id; any other string gives
     * 0.
     */
    private static int toShareCode(String type) {
        switch (type) {
            case "1":
                return 256;
            case "2":
                return 257;
            case "3":
                return 262;
            case "4":
                return 267;
            case "5":
                return 265;
            case "6":
                return 264;
            case "7":
                return 259;
            case "8":
                return 268;
        }
        return 0;
    }

    private void reportShare(final String callback, int shareId, final int watermark) {
        // Ids without a case, and 259, send an empty label; 259 also hides the loading dialog
        // through setCanShare(false).
        String shareType = "";
        switch (shareId) {
            case 259:
                shareType = "";
                setCanShare(false);
                break;
            case 256:
                shareType = "Facebook";
                break;
            case 257:
                shareType = "Twitter";
                break;
            case 267:
                shareType = "Whatsapp";
                break;
            case 265:
                shareType = "Messenger";
                break;
            case 262:
                shareType = "Instagram";
                break;
            case 261:
                shareType = "Snapchat";
                break;
            case 264:
                shareType = "Kik";
                break;
            case 263:
                shareType = "Skype";
                break;
            case 266:
                shareType = "Pinterest";
                break;
            case 268:
                shareType = "Wechat";
                break;
            default:
                break;
        }

        // The result reaches the page only when the host activity is an ActivityAct; with any
        // other host, or when getActivity is null, nothing is sent.
        if (getActivity() instanceof ActivityAct) {
            ((ActivityAct) getActivity()).callJavascript(callback, shareType, watermark);
        }
    }


    /**
     * Carries a web page's share request. writeToParcel and the Parcel constructor must handle the
     * six fields in the same order, so a new field has to be added to both at the same position.
     */
    public static class ShareData implements Parcelable {
        public String shareTypes;
        public String url;
        public String content;
        public String image;
        public String callBack;
        public String subject;

        public ShareData() {}

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.shareTypes);
            dest.writeString(this.url);
            dest.writeString(this.content);
            dest.writeString(this.image);
            dest.writeString(this.callBack);
            dest.writeString(this.subject);
        }

        protected ShareData(Parcel in) {
            this.shareTypes = in.readString();
            this.url = in.readString();
            this.content = in.readString();
            this.image = in.readString();
            this.callBack = in.readString();
            this.subject = in.readString();
        }

        public static final Parcelable.Creator<ShareData> CREATOR = new Parcelable.Creator<ShareData>() {
            @Override
            public ShareData createFromParcel(Parcel source) {
                return new ShareData(source);
            }

            @Override
            public ShareData[] newArray(int size) {
                return new ShareData[size];
            }
        };
    }
}

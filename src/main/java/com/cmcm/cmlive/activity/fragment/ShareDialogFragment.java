/*
 * Shows a bottom-anchored share sheet for one video and hands the chosen target to ShareMgr. The
 * setters fill in the video, share type and source before onCreate builds ShareMgr from them.
 * onCreateDialog then lays out ShareMgr's share buttons in one or two rows of four. A click builds
 * a LiveShareData and may first download the capture image on an io thread or ask the user to
 * confirm an Instagram link copy; it then calls prepareLiveShare and logs action 4. ShareMgr
 * reports back through onShareResult, which logs action 5 on success, and onDestroy releases
 * ShareMgr and cancels any pending download.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.view.ShareItemView;
import com.ixvatra.security.util.MyAlertDialog;
import com.torrovex.cmvideo.chat.util.CaptureShare;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ShareDialogFragment extends DialogFragment implements View.OnClickListener, BaseShareModule.IShareResult {

    ShareMgr shareMgr;
    /**
     * Set to 1 by markDirty; nothing in this class reads it or resets it.
     */
    public int dirty = 0;

    private LoadingDlgManager loadingManager;
    /**
     * The pending capture-image download, unsubscribed on dismiss and on destroy so its callbacks
     * stop running.
     */
    private Subscription subscription;

    public VideoDataInfo videoInfo;

    private TextView shareTitleView;
    private TextView musicNameView;
    private TextView commonTitleView;
    private LinearLayout danceMusicLayout;

    /**
     * shareType picks the dialog layout and how a click is handled, shareFrom becomes ShareMgr's
     * captureMode, and types is only sent to the tracer.
     */
    public int shareType;
    public int shareFrom;
    public int types;

    /**
     * When non-empty this replaces the default text from LiveShareData.getShareText.
     */
    public String shareText = "";

    /**
     * Id tag of the last clicked share button; stays 0 until a click.
     */
    private int selectedTag = 0;

    /**
     * Must be called before the dialog is created, because bindDialogViews reads videoInfo without
     * a null check.
     */
    public final ShareDialogFragment setVideoInfo(VideoDataInfo infoIn) {
        videoInfo = infoIn;
        return this;
    }

    /**
     * Read only in onCreate, so a value set after onCreate never reaches ShareMgr.
     */
    public final ShareDialogFragment setShareFrom(int fromIn) {
        shareFrom = fromIn;
        return this;
    }

    public final ShareDialogFragment setShareType(int typeIn) {
        shareType = typeIn;
        return this;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ShareMgr is built once here, so shareType and shareFrom must already be set; newInstance
        // sets shareFrom to 0.
        shareMgr = new ShareMgr(this, shareType);
        shareMgr.captureMode = shareFrom;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext(), R.style.recordShareDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_share_dialog);
        dialog.setCanceledOnTouchOutside(true);

        // Besides finding the views, this reports whether the buttons fit in a single row, which
        // decides the height below.
        boolean rowOne = bindDialogViews(dialog);

        // Type 529 shows the dance-music block instead of the common title, and 534 only swaps the
        // title text.
        if (shareType == 529) {
            danceMusicLayout.setVisibility(View.VISIBLE);
            commonTitleView.setVisibility(View.GONE);
        }  else if (shareType == 534) {
            commonTitleView.setText(getContext().getResources().getString(R.string.Paste_to_your_friends));
        }

        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new BitmapDrawable());   //设置窗口背景
        WindowManager.LayoutParams lp = window.getAttributes();

        window.setGravity(Gravity.BOTTOM);
        lp.x = 0; // 新位置X坐标
        lp.y = 0; // 新位置Y坐标
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 窗口的实际宽度

        // Type 529 uses a fixed 292dp height; all other types pick the one-row or two-row
        // dimension from rowOne.
        if (shareType == 529) {
            lp.height = DimenUtils.dpToPx(292.0F);
        } else {
            lp.height = getResources()
                .getDimensionPixelSize(rowOne ? R.dimen.share_dialog_height_one : R.dimen.share_dialog_height_two); // 窗口的实际高度
        }

        window.setAttributes(lp);
        return dialog;
    }

    /**
     * @return true if row count is one
     */
    private boolean bindDialogViews(Dialog dialog) {
        commonTitleView = (TextView) dialog.findViewById(R.id.common_share_title);
        danceMusicLayout = (LinearLayout) dialog.findViewById(R.id.dance_music_share_layout);

        shareTitleView = (TextView) dialog.findViewById(R.id.share_title);

        musicNameView = (TextView) dialog.findViewById(R.id.music_name);
        musicNameView.setText(videoInfo.mDanceMusicName);

        int i;
        LinearLayout shareItems1 = (LinearLayout) dialog.findViewById(R.id.share_items1);
        LinearLayout shareItems2 = (LinearLayout) dialog.findViewById(R.id.share_items2);
        shareItems1.removeAllViews();
        shareItems2.removeAllViews();

        // ids, icons and titles are read at the same index, so icons and titles need at least as
        // many entries as ids.
        int ids[] = shareMgr.getTertiaryShareIds();
        int icons[] = shareMgr.getIcons();
        int titles[] = shareMgr.getTitles();

        // The first row takes up to four real buttons, each tagged with its share id so that
        // onClick can read it back.
        for (i = 0; i < ids.length && i < 4; i++) {
            ShareItemView itemView = new ShareItemView(getContext());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            itemView.setIcon(icons[i]);
            itemView.setTitle(titles[i]);
            itemView.setTag(ids[i]);
            itemView.setOnClickListener(this);
            shareItems1.addView(itemView, i);
        }

        // Pads the first row with blank views that have no tag and no listener, so the weights
        // keep four equal columns. Here i - 4 is negative, which LinearLayout treats as append;
        // with two ids, two blanks are added.
        for (; i < 4; i++) {
            ShareItemView itemView = new ShareItemView(getContext());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            shareItems1.addView(itemView, i - 4);
        }

        // Four or fewer ids fit in one row, so the second row is hidden.
        if (ids.length <= 4) {
            shareItems2.setVisibility(View.GONE);
            return true;
        }

        // The remaining ids go to the second row at index i - 4; with more than eight ids they all
        // land there and no padding follows.
        for (; i < ids.length; i++) {
            ShareItemView itemView = new ShareItemView(getContext());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            itemView.setIcon(icons[i]);
            itemView.setTitle(titles[i]);
            itemView.setTag(ids[i]);
            itemView.setOnClickListener(this);
            shareItems2.addView(itemView, i - 4);
        }

        // Pads the second row to four columns; with six ids, positions 2 and 3 get blanks.
        for (; i < 8; i++) {
            ShareItemView itemView = new ShareItemView(getContext());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            shareItems2.addView(itemView, i - 4);
        }

        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to ShareMgr, which shares need for targets that report back
        // through an activity.
        if (shareMgr != null) {
            shareMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    public final int getSelectedTag() {
        return selectedTag;
    }

    @Override
    public void onClick(View v) {
        if (videoInfo == null) {
            CustomToast.show(getContext(), R.string.data_null_tip, 2000);
            return;
        }

        final BaseShareModule.LiveShareData shareData = new BaseShareModule.LiveShareData();
        shareData.videoInfo = videoInfo.copy();
        shareData.shareType = shareType;
        // This default target is overwritten a few lines below with the clicked button's tag.
        shareData.target = shareMgr.getShareTargets()[0];
        shareData.isLocalOnly = false;
        shareData.shareText = !TextUtils.isEmpty(shareText) ? shareText : shareData.getShareText(getContext());

        // Only real buttons have this listener, so the tag is always an Integer share id.
        selectedTag = (Integer) v.getTag();
        int target = shareData.target = (Integer) v.getTag();
        // Types 522 and 526 need a local capture file. When captureUrl is not an existing
        // non-empty file, it is loaded as an image with ImageLoader and saved by CaptureShare. The
        // saved path then replaces captureUrl on shareData, not on videoInfo, before sharing.
        if (shareType == 522
            || shareType == 526) {
            File capturePic = new File(shareData.videoInfo.captureUrl);
            if (!capturePic.isFile() || !capturePic.exists() || capturePic.length() <= 0) {
                final String capture = shareData.videoInfo.captureUrl;
                subscription = Observable.just(capture)
                    .map(new Func1<String, Bitmap>() {
                        @Override
                        public Bitmap call(String s) {
                            return ImageLoader.getInstance().loadImageSync(capture, (DisplayImageOptions) null);
                        }
                    }).map(new Func1<Bitmap, String>() {
                        @Override
                        public String call(Bitmap bitmap) {
                            return CaptureShare.saveBitmap(bitmap);
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            setLoading(true);
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            setLoading(false);
                            shareData.videoInfo.captureUrl = s;
                            shareMgr.prepareLiveShare(shareData);
                        }
                    }, new Action1<Throwable>() {
                        // On failure the loading dialog is hidden and no share is started.
                        @Override
                        public void call(Throwable throwable) {
                            setLoading(false);
                        }
                    });
            } else {
                shareMgr.prepareLiveShare(shareData);
            }
        } else {
            // 262: Instagram
            if (shareData.target == 262) {
                // For a non-short video going to Instagram, the link is put on the clipboard as
                // the dialog appears. The share starts only when the user presses OK, and an
                // outside touch cannot dismiss the dialog.
                if (!shareData.videoInfo.isShortVideo) {
                    MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getContext());
                    builder.setMessage(getString(R.string.share_url_tip));
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            shareMgr.prepareLiveShare(shareData);
                        }
                    });
                    MyAlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // The clipboard URL is built for "Instagram" and then gets the kid parameter
                    // derived from shareType.
                    String share_url = shareMgr.getShareUrl(shareData.videoInfo.shareUrl,"Instagram");
                    share_url = ShareMgr.addKidParam(share_url, shareType);
                    ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("", share_url);
                    clip.setPrimaryClip(clipData);
                } else {
                    shareMgr.prepareLiveShare(shareData);
                }
            } else {
                shareMgr.prepareLiveShare(shareData);
            }
        }

        // Logs action 4 for every click that passes the null check, before the share or download
        // has finished.
        new BaseTracerImpl("shorts_video_listshare")
                .set("videoid", videoInfo.videoId)
                .set("types", types)
                .set("action", 4)
                .set("kid", ShareMgr.shareTypeCode(target))
                .report();

    }

    @Override
    public void onDestroy() {
        // Releases ShareMgr state before the subscription is cancelled and before the fragment
        // itself is torn down.
        if (shareMgr != null) {
            shareMgr.releaseShareResources();
            shareMgr.clearShareState();
        }
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cancels a running download so its callbacks do not toggle loading or start a share after
        // the dialog closes.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDismiss(dialog);
    }

    /**
     * The LoadingDlgManager is created lazily from the hosting activity. Showing is skipped while
     * it is already visible, and hiding always calls hideLoading.
     */
    public final void setLoading(boolean loading) {
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager(getActivity());
        }

        if (loading) {
            if (loadingManager != null && !loadingManager.isShowing) {
                loadingManager.showWithTextRes(R.string.photostrim_tag_str_loading);
            }
        } else {
            loadingManager.hideLoading();
        }
    }

    public final void markDirty() {
        dirty = 1;
    }

    public final void setTypes(int type) {
        types = type;
    }

    /**
     * Sets the fields directly, so shareFrom is 0 unless setShareFrom is called before onCreate.
     */
    public static ShareDialogFragment newInstance(int shareType) {
        ShareDialogFragment fragment = new ShareDialogFragment();
        fragment.shareType = shareType;
        fragment.shareFrom = 0;
        return fragment;
    }

    @Override
    public final void onShareResult(boolean success, int target) {
        // Logs action 5 only for successful shares while videoInfo is set; failures are not
        // logged.
        if (success) {
            if (videoInfo != null) {
                new BaseTracerImpl("shorts_video_listshare")
                        .set("videoid", videoInfo.videoId)
                        .set("types", types)
                        .set("action", 5)
                        .set("kid", ShareMgr.shareTypeCode(target))
                        .report();
            }
        }
    }
}

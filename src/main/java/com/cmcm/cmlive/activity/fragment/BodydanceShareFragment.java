/*
 * Shows a full-screen bottom share sheet for a dance video that a ShortVideoGenerateManager task
 * may still be producing. showShare opens the dialog and finds the task by tag, and onCreateDialog
 * lays out the target buttons from ShareMgr. A tap made before the task reaches state 3 is stored
 * as pendingShareId and starts a progress bar driven by Handler messages; the bar holds at 99
 * until generation finishes and then calls shareTo for the stored id. shareTo builds a
 * LiveShareData from the output path and hands it to ShareMgr, passing through a watermarking step
 * for one target, then reports a tracer event. onShareResult reports success, while onDismiss and
 * onDestroy stop the timer and release the watermark and share resources.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.activity.DanceVideoActivity;
import com.cmcm.bodydance.fragment.BodyDanceFinishFra;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.AppInstallUtils;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.shortvideo.ShortVidWatermarkManager;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.util.NetworkUtil;
import com.cmcm.view.LoadingProgressView;
import com.cmcm.view.ShareItemView;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import rx.Subscription;

public class BodydanceShareFragment extends DialogFragment implements View.OnClickListener, BaseShareModule.IShareResult {
    private View progressLayout;
    private ShareMgr shareManager;
    private ViewGroup rootView;
    private LoadingDlgManager loadingManager;
    private BaseMediaHelper.EditVideoInfo editVideoInfo;
    private Subscription subscription;
    private ShortVideoGenerateManager.GenerateTask generateTask;
    private LoadingProgressView progressView;
    /**
     * Progress percent shown in progressView; it counts from 0 to 101, and passing 100 triggers
     * the pending share.
     */
    private int progress;
    private static final int MSG_PROGRESS = 0x01;
    /**
     * Target id chosen while the video was still generating; -1 means none, and shareTo ignores
     * -1.
     */
    private int pendingShareId = -1;
    private VideoDataInfo videoInfo;
    /**
     * Blocks showShare from opening the dialog twice; onDismiss clears it.
     */
    private boolean isShowing;
    /**
     * Bound to the main looper so each tick can touch views; MSG_PROGRESS is its only message, and
     * each tick queues the next.
     */
    private Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROGRESS:
                    updateProgress();
                    break;
            }
        }
    };
    private ShortVidWatermarkManager watermarkManager;
    private String shareSource;
    private ReportPublishBean reportBean;
    private int shareTypes;
    /**
     * Type code passed to both ShareMgr and LiveShareData; it stays 0 unless useBodyDanceType runs
     * before onCreate, as newInstance arranges.
     */
    private int shareType;
    public int shareTarget = 0;
    /**
     * Copied into ShareMgr.captureMode in onCreate, so it must be set before the fragment is
     * created.
     */
    public int shareMode;
    /**
     * Set by the host. finishFragment receives notifyEditFinish for target 27 only when it is a
     * BodyDanceFinishFra, and coverBitmap becomes the watermark image.
     */
    public  Fragment finishFragment;
    public Bitmap coverBitmap;

    public static BodydanceShareFragment newInstance(String shareSource) {
        BodydanceShareFragment f = new BodydanceShareFragment();
        f.useBodyDanceType();
        f.shareMode = 0;
        f.shareSource = shareSource;
        return f;
    }


    public final BodydanceShareFragment useBodyDanceType() {
        shareType = 528;
        return this;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ShareMgr is built once from shareType and shareMode, so both must be set by now;
        // onCreate runs before onCreateDialog, which reads ShareMgr's id, icon and title arrays.
        shareManager = new ShareMgr(this, shareType);
        shareManager.captureMode = shareMode;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext(), R.style.recordShareDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_bodydance_share_dialog);
        dialog.setCanceledOnTouchOutside(true);

        initShareItems(dialog);
        // The window fills the screen and uses an empty BitmapDrawable as its background, with
        // content gravity at the bottom; taps on the root view around the items reach its dismiss
        // listener.
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new BitmapDrawable());
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.BOTTOM);

        lp.x = 0;
        lp.y = 0;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        return dialog;
    }

    /**
     * The host activity must be a BaseActivity, since it is cast in order to show the toast; the
     * toast is skipped while the fragment is detached.
     */
    private void showGenerateError() {
        dismissLoading();
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).showToast(getString(R.string.gen_file_error));
        }
    }

    /**
     * Scores from one dance round, kept so the finish action can send them in the
     * shorts_bodydance_result report.
     */
    public static class ReportPublishBean implements Parcelable {
        private  String bgmId;
        private  int mLevel;
        private  int mScore;
        private  String mCalorie;
        private  int mCombo;
        private boolean mIsGuideMode;

        public ReportPublishBean(String bgmId, int level, int score, String calorie, int combo, boolean isGuideMode) {
            this.bgmId = bgmId;
            this.mLevel = level;
            this.mScore = score;
            this.mCalorie = calorie;
            this.mCombo = combo;
            this.mIsGuideMode = isGuideMode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The Parcel constructor reads the fields back in exactly this order; the boolean goes
            // in as one byte, 1 for true.
            dest.writeString(this.bgmId);
            dest.writeInt(this.mLevel);
            dest.writeInt(this.mScore);
            dest.writeString(this.mCalorie);
            dest.writeInt(this.mCombo);
            dest.writeByte(this.mIsGuideMode ? (byte) 1 : (byte) 0);
        }

        protected ReportPublishBean(Parcel in) {
            this.bgmId = in.readString();
            this.mLevel = in.readInt();
            this.mScore = in.readInt();
            this.mCalorie = in.readString();
            this.mCombo = in.readInt();
            this.mIsGuideMode = in.readByte() != 0;
        }

        public static final Parcelable.Creator<ReportPublishBean> CREATOR = new Parcelable.Creator<ReportPublishBean>() {
            @Override
            public ReportPublishBean createFromParcel(Parcel source) {
                return new ReportPublishBean(source);
            }

            @Override
            public ReportPublishBean[] newArray(int size) {
                return new ReportPublishBean[size];
            }
        };
    }


    public final void showShare(FragmentManager manager, String tag, BaseMediaHelper.EditVideoInfo editVideoInfo,String taskTag, ReportPublishBean reportBean) {
        if(isShowing){
            return;
        }
        isShowing = true;
        super.show(manager, tag);
        this.reportBean = reportBean;
        this.editVideoInfo = editVideoInfo;
        // With no task under taskTag, an error is shown and isGenerateFinished stays false.
        generateTask = ShortVideoGenerateManager.getInstance().findTaskByTag(taskTag);
        if (generateTask == null) {
            showGenerateError();
        }
    }

    /**
     * The first row always takes four items, so ShareMgr must supply at least four ids, icons and
     * titles. Ids past the fourth go to the second row, and each button stores its id as its view
     * tag for onClick.
     */
    private boolean initShareItems(Dialog dialog) {
        rootView = (ViewGroup) dialog.findViewById(R.id.root);
        LinearLayout itemsContainer = (LinearLayout) dialog.findViewById(R.id.share_items1);
        LinearLayout itemsContainer2 = (LinearLayout) dialog.findViewById(R.id.share_items2);
        itemsContainer.removeAllViews();
        itemsContainer2.removeAllViews();
        final int[] ids = shareManager.getTertiaryShareIds();
        int[] icons = shareManager.getIcons();
        int[] titles = shareManager.getTitles();
        int i = 0;

        for (; i < 4; ++i) {
            ShareItemView view = new ShareItemView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            view.setLayoutParams(params);
            view.setIcon(icons[i]);
            view.setTitle(titles[i]);
            view.setTag(ids[i]);
            view.setOnClickListener(this);
            itemsContainer.addView(view, i);
        }
        // With four or fewer ids, the second row is hidden.
        if (ids.length <= 4) {
            itemsContainer2.setVisibility(View.GONE);
        }

        for (; i < ids.length; ++i) {
            ShareItemView view = new ShareItemView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            view.setLayoutParams(params);
            view.setIcon(icons[i]);
            view.setTitle(titles[i]);
            view.setTag(ids[i]);
            view.setOnClickListener(this);
            itemsContainer2.addView(view, i - 4);
        }

        // Blank cells with weight 1 pad the second row to four, so its buttons keep the same width
        // as those above; six ids give two buttons and two blanks.
        for (; i < 8; ++i) {
            ShareItemView view = new ShareItemView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            view.setLayoutParams(params);
            itemsContainer2.addView(view, i - 4);
        }

        progressLayout = dialog.findViewById(R.id.rl_progress);
        progressView = (LoadingProgressView) dialog.findViewById(R.id.widget_progress);
        TextView textView = (TextView) dialog.findViewById(R.id.tv_CW);
        textView.setText(getString(R.string.share_video_loading));

        // The overlay starts out GONE; the first updateProgress tick shows it.
        progressLayout.setVisibility(View.GONE);
        dialog.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Close sets the overlay INVISIBLE rather than GONE. Ticks keep counting but skip
                // setProgress, and once the count passes 100 the pending share is dropped because
                // the overlay is not VISIBLE.
                progressLayout.setVisibility(View.INVISIBLE);
            }
        });
        dialog.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Taps on the full-screen root outside the item views close the dialog.
                dismiss();
            }
        });
        return ids.length <= 4;
    }

    /**
     * A task state of 3 or above counts as finished; with no task it never counts as finished.
     */
    private boolean isGenerateFinished() {
        return generateTask != null && generateTask.getState() >= 3;
    }

    /**
     * Runs one tick of the progress bar, rescheduled every 300 ms while generating and every 10 ms
     * once generation is finished. The count climbs to 99 and holds until the task finishes, then
     * runs on to 101, where the ticks stop; if the overlay is visible, it is hidden and the
     * pending id is shared. Example: started after generation is done, going from 0 to 101 takes
     * about 101 ticks of 10 ms, roughly one second; before that, reaching 99 takes about 30
     * seconds.
     */
    public final void updateProgress() {
        int step = isGenerateFinished() ? 10 : 300;
        if (progress > 100) {
            progressHandler.removeMessages(MSG_PROGRESS);
            if (progressLayout.getVisibility() == View.VISIBLE) {
                hideProgress();
                shareTo(pendingShareId);
            }
        } else {
            // GONE marks a fresh start from onClick or the first layout; INVISIBLE, set by the
            // close view, is left as it is.
            if (progressLayout.getVisibility() == View.GONE) {
                progressLayout.setVisibility(View.VISIBLE);
            }
            if (progressLayout.getVisibility() == View.VISIBLE) {
                progressView.setProgress(progress);
            }
            // The next tick is queued before the hold check, so the timer keeps polling at 99
            // while the count stays put.
            progressHandler.sendEmptyMessageDelayed(MSG_PROGRESS, step);
            if (!isGenerateFinished() && progress == 99) {
                return;
            }
            progress++;
        }
    }

    private void hideProgress() {
        // Removing queued ticks first keeps a late tick from making the overlay visible again.
        progressHandler.removeMessages(MSG_PROGRESS);
        progressLayout.setVisibility(View.GONE);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The overlay goes away with the view, so the watermark job and the timer stop here too.
        releaseWatermark();
        hideProgress();
    }

    private void releaseWatermark() {
        if (watermarkManager != null) {
            watermarkManager.release();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        shareManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The tag is the share id set in initShareItems; blank filler cells have no click
        // listener, so only real ids arrive here.
        int id = (int) view.getTag();
        // 27: finish editing and close the dance page
        if (id == 27) {
            // The edit-finish notice, and the dismiss, happen only when finishFragment is a
            // BodyDanceFinishFra.
            if (finishFragment != null && finishFragment instanceof BodyDanceFinishFra) {
                ((BodyDanceFinishFra) finishFragment).notifyEditFinish();
                dismiss();
            }
            if(getActivity() instanceof DanceVideoActivity){
                if(reportBean!=null){
                    // The report sends level plus one, and isnew as 1 in guide mode and 2
                    // otherwise.
                    new BaseTracerImpl("shorts_bodydance_result")
                            .set("bgm",reportBean.bgmId)
                            .set("score",reportBean.mScore)
                            .set("level",reportBean.mLevel+1)
                            .set("cal",reportBean.mCalorie)
                            .set("action",3)
                            .set("isnew",reportBean.mIsGuideMode?1:2)
                            .set("combo",reportBean.mCombo)
                            .report();
                }
                DanceVideoActivity activity = (DanceVideoActivity) getActivity();
                Intent intent = new Intent();
                intent.setAction("action_finish");
                // The action_finish broadcast goes out through LocalBroadcastManager before the
                // activity finishes itself; target 27 never reaches shareTo.
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                activity.finish();
            }
            return;
        }

        if (id == 26 && getActivity() instanceof VideoEditActivity) {
            // Sets VideoEditActivity's static editing flag before any share path runs; shareTo
            // sets it again.
            VideoEditActivity.sEditing = true;
        }

        // While the video is still being produced, only the latest tapped id is kept. The timer
        // restarts from 0 only when no tick is queued, so a second tap while it runs just swaps
        // the pending id. Setting GONE makes the next tick show the overlay again, even after
        // close.
        if (!isGenerateFinished()) {
            pendingShareId = id;
            progressLayout.setVisibility(View.GONE);
            if (!progressHandler.hasMessages(MSG_PROGRESS)) {
                progress = 0;
                updateProgress();
            }
            return;
        }

        shareTo(id);
    }

    /**
     * Returns without sharing for id -1, a missing editVideoInfo or an empty output path; when
     * editVideoInfo has no path, it is taken from the task's media helper first.
     */
    private void shareTo(int id) {
        if (id == -1) {
            return;
        }
        if (editVideoInfo == null) {
            return;
        }
        VideoEditActivity.sEditing = true;
        videoInfo = new VideoDataInfo();
        if (TextUtils.isEmpty(editVideoInfo.mOutputPath) && generateTask != null && generateTask.client != null && generateTask.client.getMediaRecHelper() != null) {
            this.editVideoInfo.mOutputPath = generateTask.client.getMediaRecHelper().getOutputPath();
        }
        if (TextUtils.isEmpty(editVideoInfo.mOutputPath)) {
            showGenerateError();
            return;
        }
        videoInfo.shareUrl = this.editVideoInfo.mOutputPath;
        videoInfo.coverPath = editVideoInfo.mCoverPath;
        String actionType;
        BaseShareModule.LiveShareData data = new BaseShareModule.LiveShareData();
        data.videoInfo = videoInfo.copy();
        // Uses the same share type that was handed to ShareMgr.
        data.shareType = shareType;
        data.target = shareManager.getIds()[0];
        data.isLocalOnly = false;
        // The text comes from getShareText with this fragment's type; for type 528, buildShareText
        // returns an empty string.
        data.shareText = data.getShareText(getActivity());
        data.target = id;
        // 26: save to local storage
        if (id == 26) {
            Toast.makeText(getContext(), R.string.share_save_local, Toast.LENGTH_SHORT).show();
        } else {
            // Only the save-to-local target skips the network check; with no connection there is a
            // toast, and no share or report.
            if (!NetworkUtil.isNetworkAvailable(getContext())) {
                Toast.makeText(getContext(), R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                return;
            }

            // 262: Instagram, shared with a watermark
            if (id == 262) {
                shareWithWatermark(data);
            } else {
                shareManager.prepareLiveShare(data);
            }
        }

        // tracer action code for each share target
        switch (id) {
            case 26:
                actionType = "19";
                break;
            case 30:
                actionType = "16";
                break;
            case 256:
                actionType = "2";
                break;
            case 257:
                actionType = "4";
                break;
            case 262:
                actionType = "3";
                break;
            case 264:
                actionType = "10";
                break;
            case 265:
                actionType = "6";
                break;
            case 267:
                actionType = "7";
                break;
            // Ids not listed here return without any tracer report.
            default:
                return;
        }

        String videoId = videoInfo != null ? videoInfo.videoId : null;
        // Sent right after the share is started, not when it completes; completion is reported in
        // onShareResult.
        new BaseTracerImpl("shorts_video_share")
                .set("action", actionType)
                .set("issdk", 2)
                .set("videoid", videoId)
                .set("source", 8)
                .set("friend", 0)
                .set("tagid", 0)
                .set("cover", 0)
                .set("battleid", 0)
                .report();
    }

    /**
     * Any earlier watermark manager is released and replaced. On finish the share uses the
     * watermarked file; on failure it goes ahead with the unwatermarked video. If Instagram is not
     * installed, the job is never started and the loading overlay is removed.
     */
    private void shareWithWatermark(final BaseShareModule.LiveShareData data) {
        showLoading();
        if (watermarkManager != null) {
            watermarkManager.release();
            watermarkManager = null;
        }
        watermarkManager = new ShortVidWatermarkManager(getActivity(), new ShortVidWatermarkManager.ShortVidWaterMarkCallback() {
            @Override
            public void onProgress2(int progress) {

            }

            @Override
            public void onFinished(BaseMediaHelper.EditVideoInfo info) {
                dismissLoading();
                data.videoInfo.shareUrl = info.mOutputPath;
                shareManager.prepareLiveShare(data);
            }

            @Override
            public void onFailed() {
                dismissLoading();
                shareManager.prepareLiveShare(data);
            }
        });
        if (!AppInstallUtils.isAppInstalled("com.instagram.android")) {
            Toast.makeText(getContext(), getActivity().getResources().getString(R.string.share_error_instagram_not_install), Toast.LENGTH_SHORT).show();
            dismissLoading();
            ((BaseActivity) getActivity()).hideLoading();
            return;
        }
        // The watermark text is the signed-in account's nickname; the video path falls back to the
        // task's output when shareUrl is empty.
        String nickName = AccountManager.getInstance().getCurrentAccount().nickName;
        ShortVidWatermarkManager.VideoWatermarkInfo watermarkInfo = new ShortVidWatermarkManager.VideoWatermarkInfo();
        watermarkInfo.videoPath = videoInfo.shareUrl;
        watermarkInfo.userName = nickName;
        watermarkInfo.watermarkType = 1;
        watermarkInfo.squareVideo = true;
        if (TextUtils.isEmpty(watermarkInfo.videoPath) && generateTask != null && generateTask.client != null && generateTask.client.getMediaRecHelper() != null) {
            watermarkInfo.videoPath = generateTask.client.getMediaRecHelper().getOutputPath();
        }
        // coverBitmap must be set by the host before a share reaches this point.
        watermarkManager.setWatermarkBitmap(coverBitmap);
        watermarkManager.startWatermark(watermarkInfo);
    }

    @Override
    public void onDestroy() {
        // Releases and clears ShareMgr's share state when the fragment itself is destroyed.
        if (shareManager != null) {
            shareManager.releaseShareResources();
            shareManager.clearShareState();
        }
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops the ticks, the watermark job and the loading overlay, and clears isShowing so
        // showShare can open the dialog again.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        hideProgress();
        releaseWatermark();
        dismissLoading();
        isShowing = false;
        super.onDismiss(dialog);
    }

    private void showLoading() {
        // Each call makes a new LoadingDlgManager over rootView and replaces the field, so
        // dismissLoading reaches only the latest one.
        loadingManager = new LoadingDlgManager(getContext(), rootView);
        if (loadingManager != null) {
            if (!loadingManager.isShowing) {
                loadingManager.showWithTextRes(R.string.load_share);
            }
        }
    }

    public final void dismissLoading() {
        // Does nothing when no loading manager was ever made; otherwise hides it and detaches it
        // from rootView.
        if (loadingManager != null) {
            loadingManager.hideLoading();
            loadingManager.removeFromContainer();
        }
    }

    @Override
    public final void onShareResult(boolean isSuc, int shareId) {
        // Reports only on success and only after shareTo has set videoInfo, with kid taken from
        // ShareMgr.shareTypeCode for the shared id.
        dismissLoading();
        if (isSuc && videoInfo != null) {
            new BaseTracerImpl("shorts_video_listshare")
                    .set("videoid", videoInfo.videoId)
                    .set("types", shareTypes)
                    .set("action", 5)
                    .set("kid", ShareMgr.shareTypeCode(shareId))
                    .report();
        }
    }

}

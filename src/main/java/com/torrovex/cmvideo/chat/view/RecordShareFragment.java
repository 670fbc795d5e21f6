/*
 * Previews a finished recording in a muted, looping VideoView inside a dialog fragment, with
 * share-target icons and a "save video" checkbox. onCreateDialog builds the window and the icon
 * row; onShow starts playback and slides in the row only when localPath holds a valid video.
 * Tapping an icon maps its target id to a report op and hands a LiveShareData to ShareMgr; the
 * copy-link target asks first and copies the URL. Closing by back key or the close view asks for
 * confirmation until a share has begun. onDismiss stops playback, passes both paths to
 * ScreenRecorder.addSavedPath when saving is unchecked, stores the checkbox as a preference and
 * releases ShareMgr.
 */
package com.torrovex.cmvideo.chat.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.BaseShareModule;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.account.AccountManager;
import com.ixvatra.security.util.MyAlertDialog;
import com.torrovex.cmvideo.chat.util.ScreenRecorder;

public class RecordShareFragment extends DialogFragment implements DialogInterface.OnShowListener,
        View.OnClickListener, BaseShareModule.IShareResult {
    private LinearLayout playerContainer;
    public VideoDataInfo videoInfo;
    private VideoView videoView;
    public String localPath;
    public String savedPath;
    private View closeView;
    public Dialog dialog;
    private ImageView saveCheck;
    public ShareMgr shareMgr = null;
    // 正在分享的时候
    private boolean sharing = false;
    private HorizontalScrollView scrollView;
    private View loadingView;
    private Dialog exitConfirmDialog;

    public RecordShareFragment() {
        // 521 is also the shareType set on every LiveShareData in onClick.
        shareMgr = new ShareMgr(this, 521);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.recordShareDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.record_share_dialog);
        dialog.setOnShowListener(this);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the first back-key press is taken over by the confirm flow; repeats and
                // key-ups return false and fall through.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)
                        && (event.getRepeatCount() == 0)) {
                    tryDismiss();
                    return true;
                }
                return false;
            }
        });
        setupShareItems(dialog);

        Window window = dialog.getWindow();
        // An empty BitmapDrawable gives the window nothing to draw behind the layout.
        window.setBackgroundDrawable(new BitmapDrawable());
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        wlp.x = 0;
        wlp.y = 0;
        wlp.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        wlp.height = FrameLayout.LayoutParams.WRAP_CONTENT;

        window.setAttributes(wlp);
        return dialog;
    }

    private void setupShareItems(Dialog dialog) {
        // Tags come from getTertiaryShareIds and images from getIcons, both by index i, so the two
        // arrays must line up and getIcons must be at least as long.
        int[] icons = shareMgr.getTertiaryShareIds();
        LinearLayout containerLayout = (LinearLayout) dialog.findViewById(R.id.share_item_layout);
        containerLayout.removeAllViews();
        for (int i = 0; i < icons.length; i++) {
            ImageView imageView = new ImageView(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.size_64), getResources().getDimensionPixelSize(R.dimen.size_40));
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.size_9);
            imageView.setImageResource(shareMgr.getIcons()[i]);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // The share target id is stored as the tag and read back with an int cast in onClick.
            imageView.setTag(icons[i]);
            imageView.setOnClickListener(this);
            imageView.setLayoutParams(lp);
            containerLayout.addView(imageView);
        }
        playerContainer = (LinearLayout) dialog.findViewById(R.id.player_container);
        scrollView = (HorizontalScrollView) dialog.findViewById(R.id.scroll_view);
        // The share row stays hidden until onShow finds a playable video.
        scrollView.setVisibility(View.INVISIBLE);
        // Built with the application context; onDismiss detaches it from playerContainer.
        videoView = new VideoView(BloodEyeApplication.getAppContext());
        LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(lpp);
        playerContainer.addView(videoView);
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        closeView = dialog.findViewById(R.id.close_view);
        loadingView = dialog.findViewById(R.id.loading_view);
        // swallows clicks while loading
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

            }
        });
        saveCheck = (ImageView) dialog.findViewById(R.id.save_check);
        // The checkbox starts from the user's stored preference; onDismiss writes its final state
        // under "record_share_save_video" plus the uid.
        boolean selected = ServiceConfigManager.getInstance(getActivity()).getRecordShareSaveVideo(AccountManager.getInstance().getUid());
        saveCheck.setSelected(selected);
        saveCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryDismiss();
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed();
        }
        if (videoView.canPause()) {
            videoView.stopPlayback(); //停止播放
        }
        // With saving unchecked, both the local and the saved path go to
        // ScreenRecorder.addSavedPath.
        if (!saveCheck.isSelected()) {
            ScreenRecorder.addSavedPath(localPath);
            ScreenRecorder.addSavedPath(savedPath);
        }

        Activity activity = getActivity();
        // The preference is written only while the activity is still alive.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            ServiceConfigManager.getInstance(getActivity()).setBooleanPref(
                    "record_share_save_video".concat(String.valueOf(AccountManager.getInstance().getUid())),
                    saveCheck.isSelected());
        }
        // Clears the prepared listener before removing the view, so a late prepare cannot start
        // muted playback again.
        videoView.setOnPreparedListener(null);
        playerContainer.removeView(videoView);
        sharing = false;
        showLoading(false);
        shareMgr.releaseShareResources();
        // Nulled so the confirm dialog's "yes" button does nothing after this dialog is gone.
        this.dialog = null;
    }

    @Override
    public void onClick(View v) {
        int type = (int) v.getTag();
        final BaseShareModule.LiveShareData shareData = new BaseShareModule.LiveShareData();
        shareData.videoInfo = videoInfo;
        shareData.shareType = 521;
        // The share text is built while target is the first secondary id; the clicked target
        // replaces it only afterwards.
        shareData.target = shareMgr.getSecondaryShareIds()[0];
        shareData.isLocalOnly = false;
        shareData.shareText = shareData.getShareText(getActivity());
        shareData.target = type;
        sharing = true;
        // Returns 1 when the video's owner is the signed-in user, else 2, matching the viewer code
        // in RecordDialog.
        int viewer = TextUtils.equals(videoInfo.userId, AccountManager.getInstance().getUid()) ? 1 : 2;
        final int save = saveCheck.isSelected() ? 1 : 2;
        // share target id to report op code
        int op = 0;
        // For example, target 257 reports op 6; any id not listed here, such as 30, reports op 0.
        switch (type) {
            case 257:
                op = 6;
                break;
            case 267:
                op = 10;
                break;
            case 264:
                op = 11;
                break;
            case 256:
                op = 5;
                break;
            case 262:
                op = 7;
                break;
            case 265:
                op = 9;
                break;
        }
        // The loading overlay absorbs taps while target 256 is prepared; onShow and onDismiss hide
        // it.
        if (type == 256) {
            showLoading(true);
        }
        // The copy-link target copies the URL at once. Sharing and reporting wait for OK, and the
        // early return skips the trailing report.
        if (type == 262) {
            MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.share_url_tip));
            // Copied into finals so the anonymous listener can capture them.
            final int finalOp = op;
            final int finalViewer = viewer;
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    shareMgr.prepareLiveShare(shareData);
                    RecordDialog.reportRecordOp(finalOp, videoInfo.videoId, AccountManager.getInstance().getUid(), 0, finalViewer, save);

                }
            });
            MyAlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // copy the share url
            String url = shareData.videoInfo.shareUrl;
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("", url);
            clipboardManager.setPrimaryClip(clipData);
            return;
        } else {
            // Only target 30 sets this status before the share is prepared.
            if (type == 30) {
                shareData.videoInfo.status = 7;
            }
            shareMgr.prepareLiveShare(shareData);
        }
        // Every other target is reported as soon as its share is prepared, with duration 0.
        RecordDialog.reportRecordOp(op, videoInfo.videoId, AccountManager.getInstance().getUid(), 0, viewer, save);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        shareMgr.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // With an invalid file the preview stays empty and the share row stays hidden.
        if (ScreenRecorder.isValidVideoFile(localPath)) {
            videoView.setVideoPath(localPath);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // Plays muted and looping, starting as soon as the player is prepared.
                    mp.setVolume(0, 0);
                    mp.setLooping(true);
                    mp.start();
                }
            });
            // The share row slides in over 450 ms from record_share_width pixels to the right to
            // its laid-out position.
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE,
                                                                           getResources().getDimensionPixelSize(R.dimen.record_share_width), Animation.RELATIVE_TO_SELF, 0f,
                                                                           Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            translateAnimation.setDuration(450);
            scrollView.startAnimation(translateAnimation);
            scrollView.setVisibility(View.VISIBLE);
            showLoading(false);
        }
    }

    public void tryDismiss() {
        // Once a share has started, the dialog closes without asking; the state-loss variant still
        // dismisses after the fragment's state has been saved.
        if (sharing) {
            dismissAllowingStateLoss();
        } else {
            // The confirm dialog is built on first use and reused on later close attempts.
            if (exitConfirmDialog == null) {
                final MyAlertDialog.Builder builder = new MyAlertDialog.Builder(getActivity());
                builder.setMessage(R.string.discard_record);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (RecordShareFragment.this.dialog != null) {
                            RecordShareFragment.this.dialog.dismiss();
                        }
                    }
                });
                builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                exitConfirmDialog = builder.create();
                exitConfirmDialog.setCanceledOnTouchOutside(false);
            }
            exitConfirmDialog.show();
        }

    }

    public interface DismissListener {
        void onDismissed();
    }

    /**
     * Optional; if set, onDismiss calls it before any other cleanup.
     */
    public DismissListener dismissListener;

    /**
     * loadingView is looked up in setupShareItems, so this works only after onCreateDialog.
     */
    public void showLoading(boolean show) {
        loadingView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override public void onShareResult(boolean success, int target) {

    }
}

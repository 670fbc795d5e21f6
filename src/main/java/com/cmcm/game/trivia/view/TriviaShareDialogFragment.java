/*
 * Shows a bottom-anchored share dialog whose buttons come from ShareMgr's type, icon and title
 * lists, laid out in rows of four, and turns a tap into a LiveShareData built from videoInfo that
 * ShareMgr then shares. The public fields (shareMode, inviteCode, the answers, gameRound,
 * videoInfo, shareSource) must be set before the fragment is created, because onCreate and
 * onCreateDialog read them. In shareMode 3, and for target 262 in modes 1 and 2, a request goes
 * through HttpManager first. Its callback is posted to the main thread, fills in URLs, and only
 * then calls doShare. doShare downloads the capture image on an io thread and shares the saved
 * file for targets 262, 32 and 261, and shares directly for every other target. Tracking reports
 * action 4 on each tap and action 5 on each successful share.
 */
package com.cmcm.game.trivia.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.BaseShareModule;
import com.cmcm.game.trivia.data.ShareAnswerErrorResultBean;
import com.cmcm.game.trivia.data.UserGameInfo;
import com.cmcm.game.trivia.message.ShareErrorResultMsg;
import com.cmcm.game.trivia.message.UserGameInfoMsg;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.util.LoadingDlgManager;
import com.cmcm.view.ShareItemView;
import com.torrovex.cmvideo.chat.util.CaptureShare;
import com.torrovex.cmvideo.chat.util.CustomToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class TriviaShareDialogFragment
        extends DialogFragment
        implements View.OnClickListener, BaseShareModule.IShareResult {


    private ViewGroup rootView;
    private RelativeLayout rootLayout;

    /**
     * Handed to ShareMgr in onCreate and copied into every LiveShareData.
     */
    public int shareType;

    private TextView inviteCodeView;
    /**
     * 1 shows the title row, and any other value hides it. 3 selects the wrong-answer request in
     * onClick. 1 or 2 with target 262 selects the game-info request.
     */
    public int shareMode = 2;
    /**
     * Created lazily by showLoading and attached to rootView, so it is only usable after
     * onCreateDialog has run.
     */
    private LoadingDlgManager loadingManager;
    private ShareMgr shareMgr;


    //答错分享用的字段
    public String answerOne;
    /**
     * Together with answerOne above, these five answers are sent in this order in the shareMode 3
     * request.
     */
    public String answerTwo;
    public String answerThree;
    public String answerFour;
    public String answerFive;

    /**
     * Read once when the dialog views are built, so it must be set before the dialog is created.
     */
    public String inviteCode;
    /**
     * Sent as the round in both the wrong-answer and game-info requests.
     */
    public int gameRound = 0;
    public String nextMoney;
    /**
     * Copied into shareMgr.captureMode in onCreate; newInstance sets it to 0.
     */
    public int shareSource;

    /**
     * Must be non-null for a tap to share. Each share works on videoInfo.copy(), and the request
     * callbacks write their URLs into that object.
     */
    public VideoDataInfo videoInfo;
    /**
     * Reported as the "types" value in both tracking events.
     */
    private int tracerType;
    private int pendingState = 0;
    /**
     * Holds the image download started by doShare. Unsubscribing in onDismiss and onDestroy stops
     * its callbacks from touching a closed dialog.
     */
    private Subscription shareSubscription;

    /**
     * When non-empty, it replaces the text from LiveShareData.getShareText.
     */
    private String customText = "";

    public static TriviaShareDialogFragment newInstance(int shareType) {
        TriviaShareDialogFragment dialogFragment = new TriviaShareDialogFragment();
        dialogFragment.shareType = shareType;
        dialogFragment.shareSource = 0;
        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shareMgr = new ShareMgr(this, shareType);
        shareMgr.captureMode = shareSource;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getContext(), R.style.christmasResultDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.trivia_share_dialog_fragment);
        dialog.setCanceledOnTouchOutside(true);

        setupDialogViews(dialog);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Bottom gravity and MATCH_PARENT width make the dialog a full-width sheet at the bottom
        // of the screen.
        window.setGravity(Gravity.BOTTOM);
        lp.x = 0;
        lp.y = 0;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        return dialog;
    }

    /**
     * Returns true only when there are four or fewer share types. With more, it returns false
     * whether two or three rows are used.
     */
    private boolean setupDialogViews(Dialog dialog) {
        rootView = (ViewGroup) dialog.findViewById(R.id.share_root_view);

        rootLayout = (RelativeLayout) dialog.findViewById(R.id.share_root_layout);
        // Tapping the outer layout closes the dialog, together with setCanceledOnTouchOutside.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        inviteCodeView = (TextView) dialog.findViewById(R.id.invite_code);
        titleLayout = (LinearLayout)dialog.findViewById(R.id.ll_share_title);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)inviteCodeView.getLayoutParams();
        // Mode 1 shows the title row above the code with a 17.67dp gap. Otherwise the title is
        // hidden and a -10dp margin pulls the code upward.
        if (shareMode == 1){
            titleLayout.setVisibility(View.VISIBLE);
            params.topMargin = DimenUtils.dpToPx(17.67f);
            inviteCodeView.setLayoutParams(params);
        }else {
            titleLayout.setVisibility(View.GONE);
            params.topMargin = DimenUtils.dpToPx(-10);
            inviteCodeView.setLayoutParams(params);
        }
        inviteCodeView.setText(inviteCode);

        LinearLayout layout1 = (LinearLayout) dialog.findViewById(R.id.share_items1);
        LinearLayout layout2 = (LinearLayout) dialog.findViewById(R.id.share_items2);
        LinearLayout layout3 = (LinearLayout) dialog.findViewById(R.id.share_items3);

        layout1.removeAllViews();
        layout2.removeAllViews();
        layout3.removeAllViews();

        int shareTypes[] = shareMgr.getShareTypes();
        int shareIcons[] = shareMgr.getShareIcons();
        int shareTitles[] = shareMgr.getShareTitles();

        // The first row always takes four items, so the share lists need at least four entries.
        // With more than four, the second row takes up to four more.
        int index = 0;
        while (index < 4) {
            ShareItemView itemView = new ShareItemView(getContext());
            itemView.setTitleColor(getActivity().getResources().getColor(R.color.trivia_share_text_color));
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            itemView.setIcon(shareIcons[index]);
            itemView.setTitle(shareTitles[index]);
            itemView.setTag(shareTypes[index]);
            itemView.setOnClickListener(this);
            layout1.addView(itemView, index++);
        }
        // With four or fewer types only the first row is used, and the third row keeps whatever
        // visibility the layout gives it.
        if (shareTypes.length <= 4) {
            layout2.setVisibility(View.GONE);
            return true;
        }

        // Post-increment makes each row position equal index minus the row start. For example,
        // with 6 types, indices 4 and 5 land at positions 0 and 1 of the second row.
        while (index < 8 && index < shareTypes.length) { //TODO : 分享item的index写死
            ShareItemView itemView = new ShareItemView(getContext());
            itemView.setTitleColor(getActivity().getResources().getColor(R.color.trivia_share_text_color));
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            itemView.setIcon(shareIcons[index]);
            itemView.setTitle(shareTitles[index]);
            itemView.setTag(shareTypes[index]);
            itemView.setOnClickListener(this);
            layout2.addView(itemView, index++ - 4);
        }
        // With 5 to 8 types the third row is hidden, and the second row gets an 11.33dp bottom
        // margin because it is now the last row.
        if (shareTypes.length <= 8) {
            layout3.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)layout2.getLayoutParams();
            layoutParams.bottomMargin = DimenUtils.dpToPx(11.33f);
            layout2.setLayoutParams(layoutParams);
            return false;
        }

        layout3.setVisibility(View.VISIBLE);
        while (index < shareTypes.length) {
            ShareItemView itemView = new ShareItemView(getContext());
            itemView.setTitleColor(getActivity().getResources().getColor(R.color.trivia_share_text_color));
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            itemView.setIcon(shareIcons[index]);
            itemView.setTitle(shareTitles[index]);
            itemView.setTag(shareTypes[index]);
            itemView.setOnClickListener(this);
            layout3.addView(itemView, index++ - 8);
        }

        // Fills the third row with blank items up to index 11, so each weighted item keeps a
        // quarter of the width. With 10 types, indices 10 and 11 become blanks. Blanks have no
        // click listener and no tag.
        while (index < 12) {
            ShareItemView itemView = new ShareItemView(getContext());
            itemView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layout3.addView(itemView, index++ - 8);
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareMgr != null) {
            shareMgr.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(final View v) {
        if (videoInfo == null) { //分享内容为空
            CustomToast.show(getContext(), R.string.data_null_tip, 2000);
            return;
        }


        //把分享信息转成结构化数据
        final BaseShareModule.LiveShareData data = new BaseShareModule.LiveShareData();
        data.videoInfo = videoInfo.copy();
        data.shareType = shareType;
        data.target = shareMgr.getDefaultShareTypes()[0];
        data.isLocalOnly = false;
        // The custom text wins when set, and otherwise the text is generated from the share data.
        data.shareText = !TextUtils.isEmpty(customText) ? customText : data.getShareText(getContext());
        int shareId = (int) v.getTag();
        data.target = shareId;
        // The flag is "1" only for target 262, and it is sent only in the wrong-answer request.
        String twitter = shareId == 262 ? "1" : "0";

        //处理分享的数据
        if (shareMode == 3) {
            ShareErrorResultMsg shareErrorResultMsg = new ShareErrorResultMsg("0", twitter,
                    answerOne, answerTwo, answerThree, answerFour, answerFive, gameRound, new AsyncActionCallback() {
                @Override
                public void onResult(int errCode, Object result) {
                    if (errCode == 1 && result != null) {
                        ShareAnswerErrorResultBean bean = (ShareAnswerErrorResultBean) result;
                        data.videoInfo.shareUrl = bean.errorCode;
                        data.videoInfo.hasTwoText = true;
                        Uri uri = Uri.parse(data.videoInfo.shareUrl);
                        data.videoInfo.title = uri.getQueryParameter("title");
                        data.videoInfo.captureUrl = bean.errorMessage;
                        // Posting to the main looper makes the UI work run on the main thread,
                        // whichever thread delivers the callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have been removed while the request was in
                                // flight.
                                if (!isAdded()) {
                                    return;
                                }
                                // For targets 262, 32 and 261 the spinner stays up, because
                                // doShare's image download hides it when it finishes.
                                if (data.target != 262
                                        && data.target != 32
                                        && data.target != 261) {
                                    showLoading(false);
                                }
                                doShare(data);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        });
                    }
                }
            });
            showLoading(true);
            HttpManager.getInstance().add(shareErrorResultMsg);
        } else if (shareMode != 1 && shareMode != 2 || shareId != 262) {
            doShare(data);
        } else {
            // Fetches the game info, whose imgGen becomes the capture image URL. The spinner shown
            // here is hidden by doShare's subscriber, or by the failure branch.
            UserGameInfoMsg userGameInfoMsg = new UserGameInfoMsg("1", gameRound, new AsyncActionCallback() {
                @Override
                public void onResult(int errCode, Object result) {
                    if (errCode == 1 && result != null) {
                        JSONObject jsonObject = (JSONObject) result;
                        UserGameInfo userGameInfo = UserGameInfo.parseJson(jsonObject);
                        data.videoInfo.captureUrl = userGameInfo.imgGen;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                doShare(data);
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(false);
                            }
                        });
                    }
                }
            });
            showLoading(true);
            HttpManager.getInstance().add(userGameInfoMsg);
        }


        // Reported on every tap that passes the videoInfo check, before any request completes.
        new BaseTracerImpl("shorts_video_listshare")
                .put("videoid", videoInfo.videoId)
                .put("types", tracerType)
                .put("action", 4)
                .put("kid", ShareMgr.shareTypeCode(shareId))
                .report();
    }

    @Override
    public void onDestroy() {
        if (shareMgr != null) {
            shareMgr.releaseShareResources();
            shareMgr.clearShareState();
        }
        // Cancels an image download still in progress, so its subscriber never runs on a destroyed
        // fragment.
        if (shareSubscription != null && !shareSubscription.isUnsubscribed()) {
            shareSubscription.unsubscribe();
        }
        super.onDestroy();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        if (shareSubscription != null && !shareSubscription.isUnsubscribed()) {
            shareSubscription.unsubscribe();
        }
        super.onDismiss(dialog);
    }

    /**
     * Needs rootView, so it must not be called before onCreateDialog. Hiding calls dismiss even
     * when nothing is showing.
     */
    public final void showLoading(boolean isShow) {
        if (loadingManager == null) {
            loadingManager = new LoadingDlgManager(getActivity(), rootView);
        }
        if (isShow) {
            if (loadingManager != null && !loadingManager.isShowing) {
                loadingManager.show(R.string.photostrim_tag_str_loading);
            }
        } else {
            loadingManager.dismiss();
        }
    }

    private void doShare(final BaseShareModule.LiveShareData data) {

        // these targets share a locally saved image
        if (data.target == 262 || data.target == 32 || data.target == 261) {
            // subscribeOn(io) is required because loadShareImage loads the bitmap synchronously.
            // observeOn puts the sharing and toasts back on the main thread.
            shareSubscription = loadShareImage(data.videoInfo.captureUrl)
                    .subscribeOn(Schedulers.io())
                    .doOnSubscribe(new Action0() {
                        @Override
                        public void call() {
                            // In mode 3 onClick has already shown the spinner, and it is kept up
                            // on purpose.
                            if (shareMode != 3) {
                                showLoading(true);
                            }
                        }
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String imagePath) {
                            showLoading(false);
                            // An empty path means the download or the save produced no file.
                            if (!TextUtils.isEmpty(imagePath)) {
                                shareMgr.setCapturePath(imagePath);
                                data.videoInfo.captureUrl = imagePath;
                                // captureMode 1 makes ShareMgr use the saved local image. The else
                                // branch sets 0 for targets that share without it.
                                shareMgr.captureMode = 1;
                                shareMgr.share(data);
                            } else {
                                // The fragment may already be detached when the download finishes,
                                // and the toast needs its context.
                                if (getContext() != null && isAdded()) {
                                    Toast.makeText(getContext(),getContext().getResources().
                                            getString(R.string.trivia_share_down_load_fail),Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            showLoading(false);
                            if (getContext() != null && isAdded()) {
                                Toast.makeText(getContext(),getContext().getResources().
                                        getString(R.string.trivia_share_down_load_fail),Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } else {
            shareMgr.captureMode = 0;
            shareMgr.share(data);
        }


    }

    /**
     * Emits the saved file path of the image at url, or null when the bitmap could not be loaded.
     * It blocks while loading, so it must be subscribed off the main thread.
     */
    private Observable<String> loadShareImage(final String url) {
        return Observable
                .just(url)
                .map(new Func1<String, Object>() {
                    @Override
                    public Object call(String s) {
                        return ImageLoader.getInstance().loadImageSync(url, (DisplayImageOptions) null);
                    }
                })
                .map(new Func1<Object, String>() {
                    @Override
                    public String call(Object o) {
                        Bitmap bitmap = (Bitmap) o;
                        if (bitmap != null) {
                            return CaptureShare.saveBitmap(bitmap);
                        } else {
                            return null;
                        }
                    }
                });
    }

    @Override
    public final void onShareResult(boolean success, int shareId) {
        if (success && videoInfo != null) {
            new BaseTracerImpl("shorts_video_listshare")
                    .put("videoid", videoInfo.videoId)
                    .put("types", tracerType)
                    .put("action", 5)
                    .put("kid", ShareMgr.shareTypeCode(shareId))
                    .report();
        }
    }

    /**
     * Made visible only when shareMode is 1.
     */
    private LinearLayout titleLayout;
}

/*
 * Runs the standard body-dance recording screen. On first use it inflates a guide overlay with two
 * asset GIFs, sizes them as fractions of the usable screen height, locks the presenter's angle and
 * waits for the ready button; on later uses it schedules message 2 on messageHandler after two
 * seconds. readyText pulses through alternating scale-out and scale-in animations, switching
 * between two strings on each cycle, and every scale-in end schedules message 2 again.
 * onPrepareFinished stops that loop, shows the match icon, reports tracking and, one second later,
 * hides the ready layout and starts the countdown. switchToPrepareMode posts message 5 to the
 * recorder handler and, when a config flag is set, processes the dance music and posts message 1
 * on success.
 */
package com.cmcm.bodydance.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.ShortBodyDancePresenter;
import com.cmcm.bodydance.presernter.BodyDanceSoundEffectPresenter;
import com.cmcm.cmlive.activity.AddActRes;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.config.ConfigManager;
import com.felipecsl.gifimageview.library.GifImageView;
import com.lib.utils.IoUtils;
import com.torrovex.cmvideo.chat.view.StrokeTextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 标准体感舞蹈录制界面，有引导页
 */
public class BodyDanceStandard extends BodyDanceVidFra {

    /**
     * Non-null only when the guide overlay was inflated, which is why bindListeners checks it for
     * null.
     */
    private TextView guideReadyButton;
    private ViewStub guideStub;
    private LinearLayout guideLayout;
    private GifImageView gifImageOne,gifImageTwo;

    private TextView readyText;

    /**
     * Both animations are created lazily once and reused; only their listener is replaced on each
     * call.
     */
    private ScaleAnimation scaleInAnimation;
    private ScaleAnimation scaleOutAnimation;
    /**
     * Flipped after every scale-out, so consecutive cycles alternate between the two ready
     * strings.
     */
    private boolean readyTextToggle = false;

    private ImageView matchIcon;

    @Override
    protected final void initRenderer() {
        super.initRenderer();
        presenter = new ShortBodyDancePresenter(act, videoPath, renderer, this, bgmName, 1);
        // bgmPath is taken from the musicPath of the downloaded dance bean held by
        // BodyDanceDataManager.
        bgmPath = BodyDanceDataManager.getInstance().getDownloadBean().musicPath;
    }

    /**
     * Packs every argument into the fragment's Bundle under fixed keys; the save path goes under
     * shortVideoTag and the active id under battleTitle.
     */
    public static BodyDanceStandard newInstance(int paramType, int from, String videoSavePath, String bodyDanceActiveId, AddActRes activeBean, String particleId, String draftId) {
        BodyDanceStandard fragment = new BodyDanceStandard();
        Bundle bundle = new Bundle();
        bundle.putInt("param_type", paramType);
        bundle.putInt("from", from);
        bundle.putString("shortVideoTag", videoSavePath);
        bundle.putString("battleTitle", bodyDanceActiveId);
        bundle.putParcelable("activity_bean", activeBean);
        bundle.putString("particle_resId", particleId);
        bundle.putString("draft_id", draftId);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void initViews() {
        super.initViews();

        // The guide shows only while this flag is false; the branch saves it as true, so later
        // calls take the else branch.
        if (!ConfigManager.getInstance().getBoolean("config_show_body_ready_guide", false)) {
            guideStub = (ViewStub) rootView.findViewById(R.id.body_dance_guide_ready_stub);
            // After inflate the stub is replaced by the guide layout, so its child views are then
            // found through rootView.
            guideLayout = (LinearLayout) guideStub.inflate();

            gifImageOne = (GifImageView) rootView.findViewById(R.id.gif_guide_image_one);

            gifImageOne.playGif(readAssetBytes("bodydance/bodydance_guide_img_one.gif"), "bodydance_guide_img_one", Integer.MAX_VALUE);

            gifImageTwo = (GifImageView) rootView.findViewById(R.id.gif_guide_image_two);
            gifImageTwo.playGif(readAssetBytes("bodydance/bodydance_guide_img_two.gif"), "bodydance_guide_img_one", Integer.MAX_VALUE);


            guideReadyButton = (TextView) rootView.findViewById(R.id.body_dance_guide_ready_btn);

            LinearLayout topImgLL = (LinearLayout) rootView.findViewById(R.id.top_img_ll);
            TextView topImgTx = (TextView) rootView.findViewById(R.id.top_img_tx);
            LinearLayout buttomImgLL = (LinearLayout) rootView.findViewById(R.id.buttom_img_ll);
            TextView buttomImgTx = (TextView) rootView.findViewById(R.id.buttom_img_tx);

            // Each guide size is a fraction of usable height h. For h = 1920 the top block gets a
            // 199 margin (0.1038h), a 648 height (0.3378h) and an 892 width (0.3378h × 1.3761 =
            // 892.5, truncated); widths are computed from the unrounded product.
            int h = DimenUtils.getUsableHeight(getContext());
            LinearLayout.LayoutParams topImgDraweeViewParams = (LinearLayout.LayoutParams) topImgLL.getLayoutParams();
            topImgDraweeViewParams.setMargins(0, (int) (h * 0.1038),
                    0, 0);
            topImgDraweeViewParams.height = (int) (h * 0.3378);
            topImgDraweeViewParams.width = (int) (h * 0.3378 * 1.3761);
            topImgLL.setLayoutParams(topImgDraweeViewParams);

            LinearLayout.LayoutParams topImgTxParams = (LinearLayout.LayoutParams) topImgTx.getLayoutParams();
            topImgTxParams.setMargins(0, (int) (h * 0.0309),
                    0, 0);
            topImgTx.setLayoutParams(topImgTxParams);

            // GIF views are 0.2066h high with a 1.5 width ratio; for h = 1920 that gives 396 high
            // by 595 wide.
            LinearLayout.LayoutParams buttomImgDraweeViewParams = (LinearLayout.LayoutParams) gifImageOne.getLayoutParams();
            buttomImgDraweeViewParams.setMargins(0, (int) (h * 0.049),
                    0, 0);
            buttomImgDraweeViewParams.height = (int) (h * 0.2066);
            buttomImgDraweeViewParams.width = (int) (h * 0.2066 * 1.5);
            gifImageOne.setLayoutParams(buttomImgDraweeViewParams);

            LinearLayout.LayoutParams buttomImgLLParams = (LinearLayout.LayoutParams) buttomImgLL.getLayoutParams();
            buttomImgLLParams.setMargins(0, (int) (h * 0.0201),
                    0, 0);
            buttomImgLLParams.height = (int) (h * 0.3378);
            buttomImgLLParams.width = (int) (h * 0.3378 * 1.3761);
            buttomImgLL.setLayoutParams(buttomImgLLParams);

            LinearLayout.LayoutParams buttomImgTxParams = (LinearLayout.LayoutParams) buttomImgTx.getLayoutParams();
            buttomImgTxParams.setMargins(0, (int) (h * 0.0309),
                    0, 0);
            buttomImgTx.setLayoutParams(buttomImgTxParams);

            LinearLayout.LayoutParams gifImageTwoParam = (LinearLayout.LayoutParams) gifImageTwo.getLayoutParams();
            gifImageTwoParam.setMargins(0, (int) (h * 0.0196),
                    0, 0);
            gifImageTwoParam.height = (int) (h * 0.2066);
            gifImageTwoParam.width = (int) (h * 0.2066 * 1.5);
            gifImageTwo.setLayoutParams(gifImageTwoParam);

            // The button is 0.0619h high and five times as wide; for h = 1920 that gives 118 by
            // 594.
            LinearLayout.LayoutParams btnParam = (LinearLayout.LayoutParams) guideReadyButton.getLayoutParams();
            btnParam.setMargins(0, (int) (h * 0.0413),
                    0, 0);
            btnParam.height = (int) (h * 0.0619);
            btnParam.width = (int) (h * 0.0619 * 5);
            guideReadyButton.setLayoutParams(btnParam);


            // Stays locked until the guide button is clicked, which clears it and hides the
            // overlay.
            presenter.angleLocked = true;
            ConfigManager.getInstance().saveBoolean("config_show_body_ready_guide", true);
        } else {
            // Without the guide, the ready loop starts through message 2 after two seconds.
            configureRecorder();
        }

        // readyText and matchIcon are looked up in both branches; onRecordingStateChanged and
        // onPrepareFinished rely on readyText.
        readyText = (StrokeTextView) rootView.findViewById(R.id.body_dance_ready_text);
        matchIcon = (ImageView) rootView.findViewById(R.id.body_dance_match_ico);

    }

    @Override
    protected final void bindListeners() {
        super.bindListeners();
        if (guideReadyButton != null) {
            guideReadyButton.setOnClickListener(this);
        }

    }

    private void configureRecorder() {
        if (messageHandler != null) {
            // onPrepareFinished removes any pending message 2, so this delayed send is what it
            // cancels.
            messageHandler.sendEmptyMessageDelayed(2, 2000);
        }
    }

    @Override
    protected final void onRecordingStateChanged(boolean toRecord) {

        // Stops any running scale before the next one starts, so two animations never run on the
        // text at once.
        readyText.clearAnimation();

        // true grows the text from 0 to full size around its centre in 200 ms and then schedules
        // message 2 after 2 s. false shrinks it, swaps the string and calls this method again with
        // true, so a single false call gives a shrink, swap, grow sequence.
        if (toRecord) {
            if (scaleInAnimation == null) {
                scaleInAnimation = new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            }
            scaleInAnimation.setDuration(200);
            scaleInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Ends the chain if the activity is gone or finishing, or the fragment is
                    // detached, so no message is queued for a dead screen.
                    if (act == null || isDetached() || act.isFinishing()) {
                        return;
                    }
                    if (act.isDestroyed()) {
                        return;
                    }
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessageDelayed(2, 2000);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            readyText.startAnimation(scaleInAnimation);
        } else {
            if (scaleOutAnimation == null) {
                scaleOutAnimation = new ScaleAnimation(1, 0, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            }
            scaleOutAnimation.setDuration(200);
            scaleOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (act == null || isDetached() || act.isFinishing()) {
                        return;
                    }
                    if (act.isDestroyed()) {
                        return;
                    }
                    // The toggle starts false, so the first swap shows body_dance_ready_text2, the
                    // next shows body_dance_ready_text, and so on.
                    if (readyTextToggle) {
                        readyText.setText(act.getResources().getString(R.string.body_dance_ready_text));
                    } else {
                        readyText.setText(act.getResources().getString(R.string.body_dance_ready_text2));
                    }
                    readyTextToggle = !readyTextToggle;

                    onRecordingStateChanged(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            readyText.startAnimation(scaleOutAnimation);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.body_dance_ready_layout:
                // A tap on the ready layout counts only once isStarted is set.
                if (isStarted) {
                    onPrepareFinished();
                }
                break;
            case R.id.body_dance_guide_ready_btn:

                // isnew reports 2 when config_show_bodydance_guide is true and 1 otherwise; action
                // 4 marks the guide button and action 2 marks prepare finished.
                new BaseTracerImpl("shorts_bodydance_prepare")
                        .set("action", 4)
                        .set("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                        .set("source", 1)
                        .set("isnew", ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1)
                        .report();

                presenter.angleLocked = false;
                // guideLayout is non-null here, because this button exists only inside the
                // inflated guide.
                guideLayout.setVisibility(View.GONE);

                configureRecorder();
                break;
            case R.id.view_preview_surface:
                if (isStarted) {
                    // A tap on the preview while started stops recording with loading shown and
                    // silences both music and sound effects.
                    stopAndShowLoading();

                    presenter.stopMusic();
                    presenter.pauseSounds();
                }
                break;

        }
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks; the stream is closed quietly in
     * finally, and an IOException during reading returns the bytes read so far.
     */
    private byte[] readAssetBytes(String path) {
        ByteArrayOutputStream byteArrayOutputStream = null;
        InputStream stream = null;
        try {
            stream = getResources().getAssets().open(path);
            byteArrayOutputStream = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[4096];
            while (-1 != (len = stream.read(buffer))) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(stream);
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public final void switchToPrepareMode() {
        super.switchToPrepareMode();

        Handler handler = getRecorderHandler();
        if (handler != null) {
            // Message 5 goes to the recorder handler 200 ms after the parent switches to prepare
            // mode.
            handler.sendEmptyMessageDelayed(5, 200);
        }
        if (ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false)) {
            //初始化并且处理音乐，保存起来
            BodyDanceSoundEffectPresenter.getInstance();
            // audioPath is set from the dance name before processing starts, and the presenter is
            // handed to the sound-effect singleton as its player.
            audioPath = BodyDanceSoundEffectPresenter.getBodyDanceFilePath(getContext().getApplicationContext(), BodyDanceDataManager.getInstance().getDownloadBean().name);
            BodyDanceSoundEffectPresenter.getInstance().setPlayer(this.presenter);
            BodyDanceSoundEffectPresenter.getInstance().processMusic(getContext().getApplicationContext(), BodyDanceDataManager.getInstance().getDownloadBean().name, BodyDanceDataManager.getInstance().getDownloadBean().musicPath, new BodyDanceSoundEffectPresenter.OnMusicProcessListener() {

                @Override
                public void onProcessSuccess() {
                    if (messageHandler != null) {
                        // On success message 1 is posted; on failure the listener's message is
                        // passed to showFileGenError.
                        messageHandler.sendEmptyMessage(1);
                    }
                }

                @Override
                public void onProcessFailed(String msg) {
                    showFileGenError(msg);
                }
            });
        }
    }

    @Override
    protected final void onPrepareFinished() {

        if (messageHandler != null) {
            // Removing message 2 stops the ready prompt from being scheduled again once
            // preparation is done.
            messageHandler.removeMessages(2);
        }

        readyText.clearAnimation();
        readyText.setVisibility(View.INVISIBLE);

        matchIcon.setVisibility(View.VISIBLE);

        new BaseTracerImpl("shorts_bodydance_prepare")
                .set("action", 2)
                .set("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                .set("source", 1)
                .set("isnew", ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1)
                .report();

        if (getRecorderHandler() != null) {
            // After 1000 ms message 2 is removed and the animation cleared a second time, because
            // a scale-in ending during the delay could have queued message 2 again; then the ready
            // layout is hidden and the countdown begins.
            getRecorderHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (messageHandler != null) {
                        messageHandler.removeMessages(2);
                    }
                    readyText.clearAnimation();

                    readyLayout.setVisibility(View.INVISIBLE);
                    onStartCountdown();
                }
            }, 1000);
        }

    }

    @Override
    protected final void finishRecording(boolean showLoading) {
        super.finishRecording(showLoading);

        // When recording finishes without a loading screen inside ShortVideoRecorderActivity, a
        // back press leaves the screen.
        if (!showLoading && act != null && act instanceof ShortVideoRecorderActivity) {
            act.onBackPressed();
        }
    }
}

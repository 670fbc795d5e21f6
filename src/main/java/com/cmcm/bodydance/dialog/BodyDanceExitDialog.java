/*
 * Full-screen fragment dialog that loops a preview of an edited video above a person-count line
 * and offers close, quit and post buttons. show() stores the video info, count and listener, and
 * it must run before the view is created. onCreateView sizes the preview, builds the description
 * text and shows a spinner. When the surface gets its size, surfaceChanged starts an
 * Mp4InputProcessor feeding a GLRenderer, whose frames go to the surface and hide the spinner.
 * surfaceDestroyed, fatal processor errors, onPause and onResume release, pause or resume that
 * pipeline.
 */
package com.cmcm.bodydance.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cm.common.common.DimenUtils;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.fragment.BodyDanceFinishFra;
import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaEditHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;

import java.text.DecimalFormat;

public class BodyDanceExitDialog extends DialogFragment implements SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Set by the caller; post notifies it only when it is a BodyDanceFinishFra.
     */
    public Fragment finishFragment;
    /**
     * True while the spinner is showing; the frame listener checks it so hideLoading runs only for
     * the first frame after showLoading.
     */
    boolean loadingShown;
    public interface OnControlListener {
        void onExit();
    }
    /**
     * Receives onExit when quit is tapped; may be null.
     */
    private OnControlListener controlListener;
    private SurfaceView previewSurface;
    /**
     * Frame listener of the renderer, bound to the preview surface in surfaceChanged and unbound
     * in surfaceDestroyed.
     */
    private SurfaceWrapper surfaceWrapper = new SurfaceWrapper();
    private GLRenderer renderer;
    /**
     * Filled from editInfo in show() and overwritten in onCreateView from the file's video track
     * when one is found; used to size both the preview and the renderer.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    private BaseMediaHelper.EditVideoInfo editInfo;
    /**
     * Set in onPause when playback was running so that onResume resumes it; cleared whenever the
     * player is started, released or resumed.
     */
    private boolean wasPlaying;
    private MediaEditHelper editHelper;
    private TextView desText;
    private long personCount;

    private View closeView;
    private View loadingView;
    private View loadingImage;
    private Animation loadingAnimation;
    private View postView;
    private View rootView;
    private TextView quitText;
    /**
     * True from onCreateView until onDestroy; while it is set, show() ignores further calls.
     */
    private boolean viewCreated;
    private TextView failText;
    /**
     * Posted to the main thread on fatal processor errors and removed in onDestroy, so it cannot
     * run after the fragment is gone.
     */
    ExitTask exitTask = new ExitTask();

    public BodyDanceExitDialog() {
        videoRotation = 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only show() gives the video info, so a dialog the system restores without it is closed.
        if (editInfo == null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.bodyDanceExitStyle);
        return dialog;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Set first, so show() calls from now on are ignored.
        viewCreated = true;
        rootView = inflater.inflate(R.layout.dialog_body_dance_exit, container, false);
        Window window = getDialog().getWindow();
        if (window != null) {
            window.getDecorView().setPadding(0, 0, 0, 0);
            window.setWindowAnimations(0);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = DimenUtils.getScreenWidth(getContext());
            lp.height = DimenUtils.getScreenHeight(getContext());
            window.setAttributes(lp);
        }

        loadingView = rootView.findViewById(R.id.ll_loading);
        loadingImage = rootView.findViewById(R.id.iv_load_img);
        closeView = rootView.findViewById(R.id.iv_close);
        closeView.setOnClickListener(this);
        postView = rootView.findViewById(R.id.body_dance_fin_post);
        postView.setOnClickListener(this);
        quitText = (TextView) rootView.findViewById(R.id.tv_quit);
        quitText.setOnClickListener(this);
        quitText.getPaint().setFlags(quitText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        desText = (TextView) rootView.findViewById(R.id.tv_des);
        previewSurface = (SurfaceView) rootView.findViewById(R.id.surface_preview);
        previewSurface.getHolder().addCallback(this);
        failText = (TextView) rootView.findViewById(R.id.tv_process_fail);
        failText.setVisibility(View.GONE);
        // A parse failure is only printed, and the method goes on to the hasVideo check.
        MediaInfoParser parser = new MediaInfoParser();
        try {
            parser.initDataSource(editInfo.mVideoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (parser.hasVideo()) {
            int[] size = parser.getVideoSize(parser.getVideoFormat());
            videoWidth = size[0];
            videoHeight = size[1];
            videoRotation = parser.getVideoRotation();
        }
        // Portrait video, or a missing width or height, gets the fixed preview box from dimens.
        // Landscape or square video keeps the fixed width and scales the height by aspect ratio:
        // 1280×720 with a 300-pixel width gives 168 pixels.
        if (videoWidth < videoHeight || videoHeight == 0 || videoWidth == 0) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.body_exit_video_width), getResources().getDimensionPixelSize(R.dimen.body_exit_video_height), Gravity.CENTER);
            layoutParams.leftMargin = DimenUtils.dp2px(BloodEyeApplication.getInstance(), 3f);
            layoutParams.rightMargin = DimenUtils.dp2px(BloodEyeApplication.getInstance(), 3f);
            layoutParams.topMargin = DimenUtils.dp2px(BloodEyeApplication.getInstance(), 3f);
            layoutParams.bottomMargin = DimenUtils.dp2px(BloodEyeApplication.getInstance(), 3f);
            previewSurface.setLayoutParams(layoutParams);
        } else {
            int height = (int) (((float) videoHeight) / videoWidth * getResources().getDimensionPixelSize(R.dimen.body_exit_video_width));
            // Reuses the layout's own params, which must be FrameLayout params for this cast; both
            // branches add a 3 dp margin on every side.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewSurface.getLayoutParams();
            layoutParams.height = height;
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.body_exit_video_width);
            layoutParams.leftMargin = DimenUtils.dp2px(BloodEyeApplication.getInstance(), 3f);
            layoutParams.rightMargin = DimenUtils.dp2px(BloodEyeApplication.getInstance(), 3f);
            layoutParams.topMargin = DimenUtils.dp2px(BloodEyeApplication.getInstance(), 3f);
            layoutParams.bottomMargin = DimenUtils.dp2px(BloodEyeApplication.getInstance(), 3f);
            previewSurface.setLayoutParams(layoutParams);
        }

        // The edit helper carries the video info to the processor built in surfaceChanged.
        editHelper = new MediaEditHelper(BloodEyeApplication.getInstance());
        editHelper.setEditVideoInfo(editInfo);
        editHelper.setOriginalVolume(1.0f);

        // Must follow the view lookups above, since showLoading uses previewSurface without a null
        // check.
        showLoading();

        long personcount = personCount;
        // Groups digits in threes, so 1234567 becomes 1,234,567 with the locale's grouping
        // separator.
        String pc = new DecimalFormat("###,###").format(personcount);
        String template = getContext().getResources().getString(R.string.body_exit_des);
        // The spans start where the %1$s placeholder sits in the template and cover the formatted
        // count. This needs the template to contain the placeholder and nothing before it to
        // change length when formatted.
        int start = template.indexOf("%1$s");
        SpannableStringBuilder ssb = new SpannableStringBuilder(String.format(template, pc));
        ssb.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.body_dance_double_exit_person_count)), start, start + pc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(this.getContext().getResources().getDimensionPixelSize(R.dimen.body_exit_des_person_count)), start, start + pc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new StyleSpan(Typeface.BOLD), start, start + pc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        desText.setText(ssb);

        return rootView;
    }

    /**
     * Shows the spinner and a white surface background until the first frame arrives; it also runs
     * from onResume, so it hides a visible failure message too.
     */
    private void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            // Created once and reused: one full turn about the centre every 2000 ms, repeating
            // without end.
            if (loadingAnimation == null) {
                loadingAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                loadingAnimation.setInterpolator(new LinearInterpolator());
                loadingAnimation.setDuration(2000);
                loadingAnimation.setRepeatMode(Animation.RESTART);
                loadingAnimation.setRepeatCount(Animation.INFINITE);
            }
            loadingImage.setAnimation(loadingAnimation);
            loadingAnimation.start();
        }
        previewSurface.setBackgroundColor(Color.parseColor("#FFFFFF"));
        loadingShown = true;
        if (failText != null) {
            if (failText.getVisibility() == View.VISIBLE) {
                failText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the main thread after a fatal processor error: if the activity is still alive, it
     * swaps the spinner for the failure text and stops the player.
     */
    final class ExitTask implements Runnable {
        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }
            hideLoading();
            failText.setVisibility(View.VISIBLE);
            previewSurface.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // The processor is null until surfaceChanged has run, and releasePlayer needs it.
            if (processor != null) {
                releasePlayer();
            }
        }
    }

    /**
     * Stops the spinner and makes the surface background transparent so the video shows through.
     */
    final void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingImage.clearAnimation();
        }
        previewSurface.setBackgroundColor(Color.parseColor("#00000000"));
        loadingShown = false;
    }

    /**
     * Ignored once the view exists, or when editInfo or manager is null. Otherwise it stores the
     * data that onCreate and onCreateView read, then shows the dialog under a fixed tag.
     */
    public final void show(FragmentManager manager, long personCount, BaseMediaHelper.EditVideoInfo editInfo, OnControlListener controlListener) {
        if (viewCreated || editInfo == null) {
            return;
        }
        if (manager == null) {
            return;
        }
        this.personCount = personCount;
        this.editInfo = editInfo;
        this.controlListener = controlListener;
        this.videoWidth = this.editInfo.width;
        this.videoHeight = this.editInfo.height;
        super.show(manager, "BodyDanceExitDialog");
    }

    @Override
    public void onClick(View v) {
        BaseTracerImpl t;
        switch (v.getId()) {
            case R.id.iv_close:
                hideLoading();
                this.dismiss();
                break;
            // Quit dismisses the dialog, tells the listener to exit and reports retry action 2;
            // post, below, reports action 1.
            case R.id.tv_quit:
                this.dismiss();
                hideLoading();
                previewSurface.setBackgroundColor(Color.parseColor("#FFFFFF"));
                if (controlListener != null) {
                    controlListener.onExit();
                }
                t = new BaseTracerImpl("shorts_bodydance_retry");
                t.put("action", 2).report();
                break;
            case R.id.body_dance_fin_post:
                hideLoading();
                this.dismiss();

                if (finishFragment != null && finishFragment instanceof BodyDanceFinishFra) {
                    ((BodyDanceFinishFra) finishFragment).notifyEditFinish();
                }

                t = new BaseTracerImpl("shorts_bodydance_retry");
                t.put("action", 1).report();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs on each size change: the wrapper gets the new surface and size before a new
        // processor and renderer are built for it.
        surfaceWrapper.surfaceReady(holder.getSurface(), width, height);
        processor = new Mp4InputProcessor();
        processor.setMediaEditHelper(editHelper);
        processor.setDataSource(editHelper.getVideoPath(), editHelper.getAudioPath());
        processor.setPlayMode(2);
        processor.setLoop(true);
        // Takes the video play mode from the helper's controller, which releasePlayer replaces
        // with the last processor's controller, so a rebuilt player keeps that mode.
        processor.mPlayerController.setVideoPlaMode(editHelper.getMediaPlayerController().mVideoPlayMode);

        renderer = new GLRenderer(videoWidth, videoHeight, videoRotation);

        renderer.addFrameListener(surfaceWrapper);
        // hide the loading indicator once the first frame is rendered
        renderer.addFrameListener(new Frame.Listener() {
            @Override
            public void onNewFrame(final Frame frame) {
                MainThreadHandler.post(new Runnable() {
                    public void run() {
                        if (loadingShown) {
                            hideLoading();
                        }
                    }
                });
            }
        });

        // The renderer is started before it is set as the processor's surface processor.
        renderer.start();
        processor.setSurfaceProcessor(renderer);
        processor.setInfoListener(new Processor.InfoListener() {
            @Override
            public void onProcessorReady() {

            }

            @Override
            public void onProcessorError(int errorCode, String errorMsg) {
                new StringBuilder("errorCode ").append(errorCode).append(" errorMsg ").append(errorMsg);
                // Only codes -1, -3 and -4 end the preview; other error codes are ignored.
                switch (errorCode){
                    case -1:
                    case -3:
                    case -4:
                        // ExitTask touches views, so it is posted to the main thread rather than
                        // run here.
                        MainThreadHandler.post(BodyDanceExitDialog.this.exitTask);
                        break;
                }
            }

            @Override
            public void onProgress(long now, long duration) {

            }

            @Override
            public void onProcessorDestroyed() {

            }

            @Override
            public void onProcessorQosStats(Processor.QosStats qosStats) {

            }
        });
        processor.start();
        wasPlaying = false;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is stopped before the wrapper lets go of the surface.
        releasePlayer();
        surfaceWrapper.surfaceDestroyed(holder.getSurface());
    }

    private Mp4InputProcessor processor;

    private void releasePlayer() {
        // Hands the processor's controller back to the edit helper before stopping, so the next
        // surfaceChanged reads its play mode.
        editHelper.setMediaPlayerController(processor.mPlayerController);
        processor.stop();
        renderer.stop();
        wasPlaying = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers that playback was running so onResume can resume it.
        if (processor != null && processor.isPlaying()) {
            processor.pause();
            wasPlaying = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the spinner again; the next rendered frame hides it.
        showLoading();
        if (processor != null && wasPlaying) {
            processor.goOnPlay(true);
            wasPlaying = false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewCreated = false;
        // Cancels a pending ExitTask so it cannot touch views after destruction; clearing
        // viewCreated lets show() work again.
        MainThreadHandler.removeCallbacks(this.exitTask);
    }
}

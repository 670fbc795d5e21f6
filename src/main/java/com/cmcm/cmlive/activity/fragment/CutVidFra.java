/*
 * Lets the user pick a time range of a local video and export it as a new clip. A SurfaceView
 * shows a looping preview produced by an Mp4InputProcessor feeding a GLRenderer. A horizontal
 * thumbnail strip and a cut box with left and right drag handles select the range: each strip
 * pixel counts as pixelsPerMs milliseconds, so the left handle width plus the strip scroll gives
 * startTime, and the box width gives the length. Touch, scroll, click and lifecycle callbacks
 * re-seek or pause the preview through updatePlayback, while surface callbacks rebuild it through
 * startPlayer. The confirm button stops the preview, clamps the range and passes it to
 * generateClipVideo, whose callback either restarts the preview on failure or hands the result to
 * the caller screen.
 */
package com.cmcm.cmlive.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.ShortVideoCutActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.shortvideo.ShortCutVideoManager;
import com.cmcm.shortvideo.ShortCutRecorderListener;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.BackgroundThread;
import com.cmcm.view.LowMemImageView;
import com.cmcm.view.MyRecyclerView;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.ShortVideoGenerateClient;
import com.ralviria.recordlib.service.model.processor.GLRenderer;
import com.ralviria.recordlib.service.model.processor.Mp4InputProcessor;
import com.ralviria.recordlib.service.model.processor.SurfaceWrapper;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
import com.ralviria.recordlib.service.util.MediaInfoParser;
import com.ralviria.recordlib.service.util.MediaRecHelper;

public class CutVidFra
        extends BaseFra
        implements SurfaceHolder.Callback,
        View.OnClickListener,
        View.OnTouchListener {
    private static final String canonicalName = CutVidFra.class.getCanonicalName();
    private ShortVideoCutActivity.Info info;
    private SurfaceView previewSurface;
    /**
     * Created only when export starts; onDestroy and the export error paths cancel it.
     */
    ShortCutVideoManager videoManager;
    /**
     * Full length of the source video in milliseconds, taken from the "info" argument in onCreate.
     */
    long durationMs;

    private Button leftButton;
    private Button rightButton;
    private LowMemImageView backImage;
    private LowMemImageView okImage;
    private LowMemImageView leftImage;
    private LowMemImageView rightImage;
    private LowMemImageView stopImage;
    /**
     * Layout params of the cut box; dragHandle resizes them, and their width, converted to
     * milliseconds, is the selected length.
     */
    private RelativeLayout.LayoutParams cutLayoutParams;
    /**
     * Layout params of whichever handle image is being dragged. Set on ACTION_DOWN and cleared on
     * ACTION_UP, so dragHandle does nothing outside a drag.
     */
    private RelativeLayout.LayoutParams handleLayoutParams;
    private MyRecyclerView thumbRecycler;
    private VideoNewCutAdapter cutAdapter;
    private RelativeLayout cutContainer;
    private View rootView = null;
    private SurfaceWrapper surfaceWrapper = new SurfaceWrapper();
    private Mp4InputProcessor inputProcessor;
    private GLRenderer renderer;
    private String videoPath = "";
    /**
     * Whether the preview should be running. It survives onStop, so onStart and a rebuilt player
     * return to the same state.
     */
    boolean playing = true;
    private boolean isLandscape = false;
    private boolean isExporting = false;
    private TextView timeText;

    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    /**
     * Horizontal scroll of the thumbnail strip in pixels, never below zero; added to
     * leftHandleWidth to find the start position.
     */
    int scrollX;
    /**
     * Despite the name, this holds milliseconds per pixel: 30000 divided by the screen width, set
     * in onViewCreated.
     */
    private float pixelsPerMs;
    /**
     * Measured content width of the thumbnail strip, used as the box width for short videos and as
     * a bound for right-handle drags.
     */
    private float recyclerWidth;
    private float touchStartX;
    /**
     * Cut box width, margin and handle width captured on ACTION_DOWN; each move is applied as an
     * offset from these, not from the previous move.
     */
    private int initialWidth;
    private int initialMargin;
    private int handleStartWidth;
    /**
     * Width of the left handle image in pixels. It is the offset of the range start inside the
     * visible strip.
     */
    private int leftHandleWidth;

    private Handler handler = null;
    private boolean ready = true;
    /**
     * Left margin of the cut box captured when a right-handle drag starts.
     */
    private int rightStartLeftMargin;


    /**
     * The Info goes into the arguments under "info"; onCreate reads it back from there.
     */
    public static CutVidFra newInstance(ShortVideoCutActivity.Info info) {
        CutVidFra cut = new CutVidFra();
        Bundle bundle = new Bundle();
        bundle.putSerializable("info", info);
        cut.setArguments(bundle);
        return cut;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The cast relies on the bundle holding the Info put in by newInstance.
            info = (ShortVideoCutActivity.Info) bundle.getSerializable("info");
            videoPath = info.path;
            durationMs = info.time;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (inputProcessor != null) {
            inputProcessor.pause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updatePlayback(playing,false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied here.
        rootView = inflater.inflate(R.layout.fra_cut_video, null);
        previewSurface = (SurfaceView) rootView.findViewById(R.id.surface_preview);
        timeText = (TextView) rootView.findViewById(R.id.cut_time);
        thumbRecycler = (MyRecyclerView) rootView.findViewById(R.id.recyclerview_horizontal);
        stopImage = (LowMemImageView) rootView.findViewById(R.id.stop_image);
        stopImage.setVisibility(View.GONE);
        backImage = (LowMemImageView) rootView.findViewById(R.id.cut_back);
        okImage = (LowMemImageView) rootView.findViewById(R.id.cut_ok);
        cutContainer = (RelativeLayout) rootView.findViewById(R.id.video_new_cut_relative1);
        leftButton = (Button) rootView.findViewById(R.id.video_new_cut_txt_left);
        rightButton = (Button) rootView.findViewById(R.id.video_new_cut_txt_right);
        leftImage = (LowMemImageView) rootView.findViewById(R.id.video_new_cut_img_left);
        rightImage = (LowMemImageView) rootView.findViewById(R.id.video_new_cut_img_right);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbRecycler.setLayoutManager(llm);
        // The adapter gets the source and the total duration to build the thumbnail strip.
        cutAdapter = new VideoNewCutAdapter(info.sor, durationMs);
        thumbRecycler.setAdapter(cutAdapter);
        // The cut container starts as a square of screen width; onViewCreated later replaces its
        // width with the range width.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) cutContainer.getLayoutParams();
        lp.width = DimenUtils.getScreenWidth();
        lp.height = DimenUtils.getScreenWidth();
        cutContainer.setLayoutParams(lp);
        previewSurface.getHolder().addCallback(this);
        // Size from the Info is the fallback; the parser result below replaces it whenever the
        // file reports a video track.
        videoWidth = info.width;
        videoHeight = info.high;
        MediaInfoParser mediaInfoParser = new MediaInfoParser();
        try {
            mediaInfoParser.initDataSource(videoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaInfoParser.hasVideo()) {
            int[] videoSize = mediaInfoParser.getVideoSize(mediaInfoParser.getVideoFormat());
            videoWidth = videoSize[0];
            videoHeight = videoSize[1];
            videoRotation = mediaInfoParser.getVideoRotation();
        }

        // Orientation is decided on width and height as reported, without the rotation. Landscape
        // preview height keeps the aspect ratio at screen width: a 1920x1080 video on a 1080-pixel
        // screen gets (1080/1920)*1080 = 607 pixels.
        if (videoWidth >= videoHeight) {
            isLandscape = true;
            int height = (int) (((float) videoHeight / (float) videoWidth) * (DimenUtils.getScreenWidth()));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    height, Gravity.CENTER);
            previewSurface.setLayoutParams(layoutParams);
        } else {
            isLandscape = false;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            previewSurface.setLayoutParams(layoutParams);
        }
        leftButton.setOnTouchListener(this);
        rightButton.setOnTouchListener(this);
        backImage.setOnClickListener(this);
        okImage.setOnClickListener(this);
        // Tapping anywhere else toggles playback; with isClick true a resume continues in place
        // instead of seeking back to the range start.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updatePlayback(!playing,true);
            }
        });
        thumbRecycler.setOnItemScrollChangeListener(new MyRecyclerView.OnItemScrollChangeListener() {


            @Override
            public void onScrollStateChanged(int newState) {
                // Both scroll callbacks are ignored for videos of 30 seconds or less.
                if (durationMs <= 30000) {
                    return;
                }
                // When scrolling stops, the preview restarts from the newly computed range.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updatePlayback(true,false);
                }
            }

            @Override
            public void onFirstItemScrolled(View view, int firstItemPosition) {
                if (durationMs <= 30000) {
                    return;
                }
                // Scroll offset from the first visible item: an item 100 px wide at position 3
                // with left -40 gives 3*100 + 40 = 340 px. The preview pauses while scrolling and
                // the label is refreshed.
                scrollX = (view.getWidth() * firstItemPosition) - view.getLeft();
                if (scrollX <= 0) {
                    scrollX = 0;
                }
                updatePlayback(false,false);
                updateTimeText();
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the scale so one screen width equals 30000 ms; on a 1080-pixel screen each pixel is
        // about 27.8 ms.
        pixelsPerMs = (30000.0F / (float) DimenUtils.getScreenWidth());
        // Measuring with an UNSPECIFIED width spec gives the strip's full content width rather
        // than the on-screen width.
        thumbRecycler.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 0);
        recyclerWidth = thumbRecycler.getMeasuredWidth();
        // Initial end of range: the whole video, capped at 30 seconds.
        endTime = durationMs < 30000L ? durationMs : 30000L;
        // The box is sized to recordLimitMs in pixels when the video is longer than that.
        // Otherwise it spans the strip's measured content width.
        float width = durationMs > ShortCutVideoManager.recordLimitMs ? ShortCutVideoManager.recordLimitMs / pixelsPerMs : recyclerWidth;
        int width1 = DimenUtils.getScreenWidth();
        int i = (int) width;
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
        // The right handle image fills the rest of the screen to the right of the box, so the two
        // widths add up to the screen width.
        rp.width = width1 - i;
        rightImage.setLayoutParams(rp);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cutContainer.getLayoutParams();
        this.cutLayoutParams = layoutParams;
        this.cutLayoutParams.width = i;
        cutContainer.setLayoutParams(this.cutLayoutParams);
        //设置文字
        long duration = this.durationMs;
        // The label shows the full length clamped to minDurationMs..recordLimitMs.
        if (this.durationMs < ShortCutVideoManager.minDurationMs) {
            duration = ShortCutVideoManager.minDurationMs;
        }
        if (this.durationMs > ShortCutVideoManager.recordLimitMs) {
            duration = ShortCutVideoManager.recordLimitMs;
        }
        // Rounds seconds to one decimal: 12345 ms gives 12.345*10 = 123.45, rounded to 123, shown
        // as 12.3.
        float time = Math.round((float) duration / 1000 * 10) / 10f;
        String format = act.getString(R.string.cut_cut_time, String.valueOf(time));
        timeText.setText(format);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (inputProcessor != null) {
            inputProcessor.stop();
            inputProcessor = null;
        }
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }
        if (videoManager != null) {
            videoManager.cancel();
        }
        hideLoading();
    }


    /**
     * Does nothing when there is no processor, and then playing is left unchanged as well. The
     * stop icon is not touched during export, because export manages it itself.
     */
    private void updatePlayback(boolean play,boolean isClick) {
        if (play) {
            if (inputProcessor != null) {
                if (!isExporting) {
                    stopImage.setVisibility(View.GONE);
                }
                // Recomputes the range from the handle and scroll: with 27.8 ms per pixel,
                // leftHandleWidth 108 and scrollX 0 give about 3000 ms; a 540-pixel box adds about
                // 15000 ms, plus 500 ms, so end is about 18500.
                startTime = (long) ((leftHandleWidth + scrollX) * pixelsPerMs);
                endTime = startTime + ((long) (cutLayoutParams.width * pixelsPerMs) + 500);
                if (isClick){
                    // A click resumes from the current position; other callers seek so playback
                    // loops within the selected range.
                    inputProcessor.goOnPlay(false);
                }else {
                    inputProcessor.seek(startTime >= 0 ? startTime : 0, endTime, false);
                }
                playing = true;
            }
        } else {
            if (inputProcessor != null) {
                inputProcessor.pause();
                if (!isExporting) {
                    stopImage.setVisibility(View.VISIBLE);

                }
                playing = false;
            }
        }
    }

    /**
     * deltaX is measured from the touch-down point, positive when the box shrinks: for the left
     * handle, movement to the right; for the right handle, movement to the left.
     */
    private void dragHandle(float deltaX, boolean rightHandle) {
        if (cutLayoutParams == null || handleLayoutParams == null) return;

        //获得控件移动后视频的开始和结束时间ms
        long newX = (long) ((leftHandleWidth + scrollX) * pixelsPerMs);
        long newY = newX + (long) (cutLayoutParams.width * pixelsPerMs) - 10;

        float v1 = newY - newX;
        if (rightHandle) {
            // Widening is allowed only while the span is under recordLimitMs, shrinking only while
            // it is over minDurationMs. The span is the one before this move is applied.
            if ((deltaX < 0 && v1 < ShortCutVideoManager.recordLimitMs) || (deltaX > 0 && v1 > ShortCutVideoManager.minDurationMs)) {
                int offset = initialWidth - (int) deltaX;
                // Refuses to widen beyond the whole video's width in pixels plus a 20-pixel slack.
                if (offset > (float) durationMs / pixelsPerMs + 20 && deltaX < 0) {
                    return;
                }
                if (deltaX < 0 && newY >= durationMs) {
                    //结束小于视频总长度
                    return;
                }
                // Refuses to widen when the box would reach more than 60 pixels past the strip's
                // content width.
                if (deltaX < 0 && rightStartLeftMargin + cutLayoutParams.width > recyclerWidth + 60) {
                    return;
                }
                // The right handle image cannot get a negative width.
                if ((handleStartWidth + (int) deltaX) < 0 && deltaX < 0) {
                    return;
                }
                cutLayoutParams.width = offset;
                // Box width, right margin and handle width all move by the same deltaX, so the
                // box's left edge stays put.
                cutLayoutParams.rightMargin = initialMargin + (int) deltaX;
                handleLayoutParams.width = handleStartWidth + (int) deltaX;
                // Apply changes to views
                cutContainer.setLayoutParams(cutLayoutParams);
                rightImage.setLayoutParams(handleLayoutParams);
            }
        } else {
            // Same min/limit rule as the right handle, mirrored for the left edge.
            if ((deltaX > 0 && v1 > ShortCutVideoManager.minDurationMs) || (deltaX < 0 && v1 < ShortCutVideoManager.recordLimitMs)) {
                if (deltaX < 0 && newX <= 0) {
                    //向左拉开始时间最小为0
                    return;
                }
                // Keeps the left margin from going more than 10 pixels negative.
                if (initialMargin + (int) deltaX < -10 && deltaX < 0) {
                    //最小margin
                    return;
                }
                int offset = initialWidth - (int) deltaX;
                cutLayoutParams.width = offset;

                // Set new margins here to maintain position (margin left)
                cutLayoutParams.leftMargin = initialMargin + (int) deltaX;
                handleLayoutParams.width = handleStartWidth + (int) deltaX;
                // Apply changes to views
                cutContainer.setLayoutParams(cutLayoutParams);
                leftImage.setLayoutParams(handleLayoutParams);

                // Storing the new handle width is what moves the start time used by updatePlayback
                // and updateTimeText.
                leftHandleWidth = handleLayoutParams.width;
            }
        }
        // The label follows the box during the drag; playback restarts only on ACTION_UP.
        updateTimeText();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A new processor and renderer are built on every surfaceChanged. The next surfaceChanged
        // or surfaceDestroyed stops them.
        surfaceWrapper.surfaceReady(holder.getSurface(), width, height);
        stopPlayer();
        startPlayer();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is stopped before the wrapper drops the surface.
        stopPlayer();
        surfaceWrapper.surfaceDestroyed(holder.getSurface());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops the player and sets the surface GONE, which destroys it; showing it again
        // recreates the surface, and surfaceChanged then rebuilds the player.
        if (previewSurface != null) {
            if (hidden) {
                stopPlayer();
                previewSurface.setVisibility(View.GONE);
            } else {
                previewSurface.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a new processor and renderer each time without reusing old ones; callers stop the
     * previous pair first.
     */
    private void startPlayer() {
        inputProcessor = new Mp4InputProcessor();
        inputProcessor.setDataSource(videoPath, "");
        inputProcessor.setLoop(true);
        inputProcessor.setPlayMode(2);
        renderer = new GLRenderer(videoWidth, videoHeight, videoRotation);
        // The wrapper holding the preview surface is registered as the renderer's frame listener,
        // and the renderer is started before the processor is attached to it and started.
        renderer.addFrameListener(surfaceWrapper);
        renderer.start();
        inputProcessor.setSurfaceProcessor(renderer);
        inputProcessor.start();
        if (isExporting) {
            // During export, after 600 ms the preview is paused and parked on the start frame.
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (inputProcessor != null && inputProcessor.isWorking()) {
                        inputProcessor.pause();
                        inputProcessor.dragSeek(startTime, Integer.MAX_VALUE, true);
                    }
                }
            }, 600);
        } else {
            if (playing) {
                stopImage.setVisibility(View.GONE);
                startTime = (long) ((leftHandleWidth + scrollX) * pixelsPerMs);
                endTime = startTime + ((long) (cutLayoutParams.width * pixelsPerMs) + 500);
                // Caps the range when the span, including the 500 ms padding, exceeds the whole
                // video.
                if ((endTime - startTime) > durationMs) {
                    endTime = durationMs;
                }
                inputProcessor.seek(startTime >= 0 ? startTime : 0, endTime, false);
                playing = true;
            } else {
                // A paused preview is restarted and then, 600 ms later, paused on the start frame
                // so it shows a still image.
                MainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (inputProcessor != null) {
                            inputProcessor.pause();
                            inputProcessor.dragSeek(startTime, Integer.MAX_VALUE, true);
                        }
                    }
                }, 600);

                stopImage.setVisibility(View.VISIBLE);
                playing = false;
            }
        }
    }

    /**
     * Stops without dropping references; startPlayer replaces them and onDestroy clears them.
     */
    private void stopPlayer() {
        if (inputProcessor != null) {
            inputProcessor.stop();
        }
        if (renderer != null) {
            renderer.stop();
        }
    }

    /**
     * Selected range in milliseconds, recomputed by updatePlayback and startPlayer and clamped
     * before export.
     */
    private long startTime;
    private long endTime;


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.video_new_cut_txt_left:
                switch (event.getAction()) {
                    // Pauses the preview and records the box and handle geometry that each
                    // ACTION_MOVE offsets from.
                    case MotionEvent.ACTION_DOWN:
                        touchStartX = event.getRawX();
                        updatePlayback(false,false);
                        cutLayoutParams = (RelativeLayout.LayoutParams) cutContainer.getLayoutParams();
                        handleLayoutParams = (RelativeLayout.LayoutParams) leftImage.getLayoutParams();
                        initialWidth = cutLayoutParams.width;
                        initialMargin = cutLayoutParams.leftMargin;
                        handleStartWidth = handleLayoutParams.width;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Positive when the finger moves right, which shrinks the box from the
                        // left.
                        float deltaX = event.getRawX() - touchStartX;
                        dragHandle(deltaX, false);
                        break;
                    // Releasing the handle restarts the preview from the new range; the cleared
                    // handle params stop further moves.
                    case MotionEvent.ACTION_UP:
                        updatePlayback(true,false);
                        handleLayoutParams = null;
                    default:
                        break;
                }
                break;
            case R.id.video_new_cut_txt_right:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        updatePlayback(false,false);
                        touchStartX = event.getRawX();
                        cutLayoutParams = (RelativeLayout.LayoutParams) cutContainer.getLayoutParams();
                        handleLayoutParams = (RelativeLayout.LayoutParams) rightImage.getLayoutParams();
                        initialWidth = cutLayoutParams.width;
                        initialMargin = cutLayoutParams.rightMargin;
                        handleStartWidth = handleLayoutParams.width;
                        rightStartLeftMargin = cutLayoutParams.leftMargin;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Reversed sign: positive when the finger moves left, which shrinks the
                        // box from the right.
                        float deltaX = touchStartX - event.getRawX();
                        dragHandle(deltaX, true);
                        break;
                    case MotionEvent.ACTION_UP:
                        updatePlayback(true,false);
                        handleLayoutParams = null;
                    default:
                        break;
                }
                break;

        }
        // Returning false lets the Button's own touch handling run; a clickable Button consumes
        // ACTION_DOWN, so MOVE and UP still arrive here.
        return false;
    }

    /**
     * Shows the selected length clamped to minDurationMs, then to the video length, then to
     * recordLimitMs, rounded to one decimal like the initial label.
     */
    final void updateTimeText() {
        long newX = (long) ((leftHandleWidth + scrollX) * pixelsPerMs);
        long newY = newX + (long) (cutLayoutParams.width * pixelsPerMs);

        float v = newY - newX;
        if (v < ShortCutVideoManager.minDurationMs) {
            v = (float) ShortCutVideoManager.minDurationMs;
        }
        if (v > durationMs) {
            v = durationMs;
        }
        if (v > ShortCutVideoManager.recordLimitMs) {
            v = (float) ShortCutVideoManager.recordLimitMs;
        }
        float time = Math.round(v / 1000 * 10) / 10f;
        String format = act.getString(R.string.cut_cut_time, String.valueOf(time));
        timeText.setText(format);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cut_back:
                if (handler == null && act != null) {
                    if (act instanceof ShortVideoCutActivity) {
                        // The handler is taken from the activity once and cached for later back
                        // presses.
                        handler = ((ShortVideoCutActivity) act).recordHandler;
                    }
                }
                handler.sendEmptyMessage(1);
                break;
            case R.id.cut_ok:
                // Set first so startPlayer and updatePlayback leave the stop icon alone during
                // export.
                isExporting = true;
                videoManager = new ShortCutVideoManager();
                updatePlayback(false,false);
                stopImage.setVisibility(View.GONE);
                // The preview is stopped before encoding so the processor and renderer are not
                // used at the same time as the encoder.
                if (renderer != null) {
                    renderer.stop();
                }
                if (inputProcessor != null) {
                    inputProcessor.stop();
                }

                showLoading(R.string.cut_video_clip);
                try {
                    BackgroundThread.sleep(100);
                    // Clamps the range to the video: with a 60000 ms video and startTime 40000, an
                    // endTime of 70500 becomes 60000, then the span is capped at recordLimitMs.
                    if (endTime > durationMs) {
                        endTime = durationMs;
                    }
                    if ((endTime - startTime) > ShortCutVideoManager.recordLimitMs) {
                        endTime = startTime + ShortCutVideoManager.recordLimitMs;
                    }
                    // Output size comes from the activity when set, else from the source. A
                    // non-zero activity height also tells generateClipVideo that a target size was
                    // given.
                    generateClipVideo(videoManager, getContext(), videoPath,
                            videoWidth, videoHeight, ((ShortVideoCutActivity) act).videoWidth != 0 ? ((ShortVideoCutActivity) act).videoWidth : videoWidth, ((ShortVideoCutActivity) act).videoHigh != 0 ? ((ShortVideoCutActivity) act).videoHigh : videoHeight,
                            videoRotation, isLandscape,
                            startTime, endTime, ((ShortVideoCutActivity) act).videoHigh != 0, new ShortCutVideoManager.ShortCutactionCall() {
                                @Override
                                public void onError() {
                                    if (videoManager != null) {
                                        videoManager.cancel();
                                        videoManager = null;
                                    }
                                    if (isActivityAlive()) {
                                        Toast.makeText(act, R.string.cut_video_clip_err, Toast.LENGTH_SHORT).show();
                                        hideLoading();
                                        isExporting = false;
                                        stopImage.setVisibility(View.VISIBLE);
                                    }
                                    startPlayer();
                                }

                                @Override
                                public void onResult(Object result) {
                                    // This info is the export result and shadows the field of the
                                    // same name.
                                    final BaseMediaHelper.EditVideoInfo info = (BaseMediaHelper.EditVideoInfo) result;
                                    // A result without both a video and an audio path is treated
                                    // as a failure.
                                    if (info == null || StringUtil.isEmpty(info.mVideoPath) || StringUtil.isEmpty(info.mAudioPath)) {
                                        onError();
                                    } else {
                                        hideLoading();

                                        //upload
                                        boolean inRange = durationMs / 1000 <= ShortCutVideoManager.recordLimitMs / 1000
                                                && durationMs / 1000 >= ShortCutVideoManager.minDurationMs / 1000;
                                        // Action 1 when the whole source length, in whole seconds,
                                        // lies within min and limit; otherwise 3. The reported
                                        // duration is the selected span in whole seconds.
                                        int i = inRange ? 1 : 3;
                                        BaseTracerImpl tracer = new BaseTracerImpl("shorts_video_upload");
                                        tracer.putLong("duration", (endTime - startTime) / 1000)
                                                .putInt("action", i)
                                                .putInt("issdk", 2)
                                                .report();

                                        // The result carries the selected span so the next screen
                                        // knows the clip length.
                                        info.durationMs = endTime - startTime;
                                        if (isActivityAlive()) {
                                            ShortVideoCutActivity act = (ShortVideoCutActivity) CutVidFra.this.act;
                                            // From the main flow, the edit screen is opened with
                                            // the clip and any gathered music, then this activity
                                            // closes.
                                            if (act.from.equalsIgnoreCase("from_main")) {
                                                SongSelectFra.MusicInfo musicInfo = new SongSelectFra.MusicInfo();
                                                if (act.gatherMusic != null) {
                                                    musicInfo.setInfo(act.gatherMusic.id, act.gatherMusic.getUseType(), act.gatherMusic.getCoverUrl(), act.gatherMusic.getDisplayTitle(), -1, true);
                                                }
                                                VideoEditActivity.start(act.source, act, 8, act.type, act.battleTitle,
                                                        info, act.videoTag, act.localVideo, musicInfo, act.gatherMusic, act.activityBean);
                                                act.finish();
                                            } else if (act.from.equalsIgnoreCase("from_edit")) {
                                                BaseMediaHelper.EditVideoInfo videoInfo = info;
                                                Intent intent = act.getIntent();
                                                intent.putExtra("extra", videoInfo);
                                                act.setResult(Activity.RESULT_OK, intent);
                                                act.finish();
                                            }
                                        }
                                        // Cleared even when the activity is gone, so a later
                                        // player rebuild acts as a normal preview.
                                        isExporting = false;
                                    }
                                }
                            });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Same recovery as onError: cancel, tell the user, restore the preview.
                    if (videoManager != null) {
                        videoManager.cancel();
                        videoManager = null;
                    }
                    if (isActivityAlive()) {
                        Toast.makeText(act, R.string.cut_video_clip_err, Toast.LENGTH_SHORT).show();
                        hideLoading();
                        isExporting = false;
                        stopImage.setVisibility(View.VISIBLE);
                    }
                    startPlayer();
                }
                break;
        }
    }

    // Sets up the encoder for the selected range; landscape output is scaled down to 720 wide.
    private void generateClipVideo(ShortCutVideoManager manager, Context context, String path, int width, int height,
                                   int outWidth, int outHeight, int rotation, boolean landscape, long start, long end,
                                   boolean hasTargetSize, ShortCutVideoManager.ShortCutactionCall call) {
        // Landscape output wider than 720 is scaled to 720 wide and its height rounded down to a
        // multiple of 16: 1920x1080 gives 720/1920*1080 = 405, stored as 400. Other outputs keep
        // their own size unaligned.
        int encodeWidth = 720;
        if (landscape && outWidth > 720) {
            outHeight = (int) (720.0F / outWidth * outHeight);
            if (outHeight % 16 != 0) {
                outHeight = outHeight / 16 * 16;
            }
        } else {
            encodeWidth = outWidth;
        }
        // With no target size, portrait input dimensions are replaced by those of the remotely
        // configured recording level.
        if (!hasTargetSize && !landscape) {
            width = MediaRecHelper.getVidWidthConfig(RemoteConfig.getShortRecLevel());
            height = MediaRecHelper.getVidHeightConfig(RemoteConfig.getShortRecLevel());
        }
        // Encoder settings: codec profile, bitrate, frame rate, keyframe interval and audio
        // bitrate come from the remote configuration; the size is the one computed above.
        KsyRecordClientConfig.Builder builder = new KsyRecordClientConfig.Builder();
        builder.setMode(2);
        builder.setVideoProfile(MediaRecHelper.getQuality(RemoteConfig.getShortRecLevel()));
        builder.setVideoWidth(encodeWidth);
        builder.setVideoHeigh(outHeight);
        builder.setVideoBitRate(RemoteConfig.getShortExportBr());
        builder.setVideoFrameRate(RemoteConfig.getShortRecVfr());
        builder.setVideoKeyframeInterval(RemoteConfig.getShortRecVki());
        builder.setAudioBitRate(RemoteConfig.getShortRecAbr());
        builder.setMediaCodecEnabled(true);
        builder.setRotateByCodec(false);
        KsyRecordClientConfig config;
        try {
            // A failed or null build reports onError to the caller and sets up no encoder.
            config = builder.build();
        } catch (Exception e) {
            call.onError();
            e.printStackTrace();
            return;
        }
        if (config == null) {
            call.onError();
        } else {
            // The client gets the input size and rotation, while the config carries the output
            // size. The client is stored on the manager so cancel can reach it.
            manager.generateClient = new ShortVideoGenerateClient(context, width, height, rotation, 36, 0, 1);
            // The listener gets the manager, the callback and the range; note that end is passed
            // before start.
            manager.generateClient.getShortVideoRecorder().setOnVideoListener(new ShortCutRecorderListener(manager, call, end, start));
            manager.generateClient.setConfig(config);
            manager.generateClient.setInPath(path, "");
            // Encoding covers only start through end of the input file.
            manager.generateClient.setUpEncoder(start, end, null, null);
        }
    }
}

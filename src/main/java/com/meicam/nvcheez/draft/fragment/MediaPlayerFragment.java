/*
 * Plays one video file on a loop on a SurfaceView sized to the video's aspect ratio, and passes
 * taps to an optional listener. The path comes from the fragment arguments in onCreate.
 * onCreateView then builds the view, creates the MediaPlayer and resizes the surface. After that,
 * the surface callbacks drive playback: creation resets and starts the player, and destruction
 * stops it. One MediaPlayer instance is reused across surface re-creations and is released in
 * onDestroy.
 */
package com.meicam.nvcheez.draft.fragment;

import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.fra.BaseFra;
import com.ralviria.recordlib.service.util.MediaInfoParser;

public class MediaPlayerFragment extends BaseFra implements SurfaceHolder.Callback {

    /**
     * Argument key for the file path read in onCreate; if it is absent, mVideoPath stays null and
     * both the size probe and setDataSource receive null.
     */
    public static final String KEY_VIDEO_PATH = "key_video_path";
    private MediaPlayer mMediaPlayer;
    private String mVideoPath;
    private SurfaceView mSurfaceView;
    private View mRootView;
    private ClickListener mClickListener;

    public interface ClickListener {
        void clickOnSurface();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (null != arguments) {
            mVideoPath = arguments.getString(KEY_VIDEO_PATH);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_mediaplayer, container, false);
        initView(mRootView);
        initListener();

        // Must run after initView because it sets layout params on mSurfaceView.
        changeSurfaceSize();

        return mRootView;
    }

    private void initView(View view) {
        mSurfaceView = (SurfaceView) view.findViewById(R.id.mSurfaceView);
        // This registration is what starts playback: surfaceCreated fires once the surface exists,
        // so the player never gets a display before then.
        mSurfaceView.getHolder().addCallback(this);

        if (null == mMediaPlayer) {
            mMediaPlayer = new MediaPlayer();
        }
    }

    private void initListener() {
        // Taps anywhere on the root view reach the listener, not only taps on the surface; with no
        // listener set, a tap is ignored.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mClickListener) {
                    mClickListener.clickOnSurface();
                }
            }
        });
    }

    /**
     * Makes the surface full width and centred, with its height set to the screen width times the
     * video's height/width ratio. For a 720x1280 video and a screen width of 1080, the scale is
     * about 1.778 and the height is 1920. A failed parse is only printed, and both sizes stay 0
     * when no video track is reported.
     */
    private void changeSurfaceSize() {
        MediaInfoParser mediaInfoParser = new MediaInfoParser();
        try {
            mediaInfoParser.initDataSource(mVideoPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        int videoWidth = 0;
        int videoHeight = 0;

        boolean hasVideo = mediaInfoParser.hasVideo();
        if (hasVideo) {
            MediaFormat videoFormat = mediaInfoParser.getVideoFormat();
            int[] videoSize = mediaInfoParser.getVideoSize(videoFormat);
            videoWidth = videoSize[0];
            videoHeight = videoSize[1];
        }

        // The float cast matters: integer division would truncate 1280/720 to 1.
        float videoScale = (float) videoHeight / videoWidth;
        int viewHeight = (int) (videoScale * DimenUtils.getScreenWidth());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                viewHeight,
                Gravity.CENTER);
        mSurfaceView.setLayoutParams(layoutParams);
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPlayer(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopPlayer(holder);
    }


    /**
     * reset returns the reused player to the idle state, which MediaPlayer requires before
     * setDataSource. prepare runs synchronously, and any failure in the chain is printed and
     * leaves playback off.
     */
    private void startPlayer(SurfaceHolder holder) {
        try {
            if (null != mMediaPlayer) {
                mMediaPlayer.reset();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMediaPlayer.setDisplay(holder);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setDataSource(mVideoPath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only while the player is playing, and the holder is unused. An IllegalStateException
     * is printed, not thrown.
     */
    private void stopPlayer(SurfaceHolder holder) {
        try {
            if (null != mMediaPlayer && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player; nothing may touch mMediaPlayer after this.
        mMediaPlayer.release();
    }

    public void setClickListener(ClickListener clickListener) {
        mClickListener = clickListener;
    }

}

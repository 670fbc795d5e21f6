/*
 * Plays a looping, muted preview video from the app's assets on a full-screen guide dialog, and
 * records on dismissal that the guide has been seen. showGuide builds, styles and shows the
 * dialog. onCreate wires the layout, creates the MediaPlayer and registers a surface callback.
 * When the surface is created, that callback resets, configures and starts the player against the
 * dialog's holder, and when the surface is destroyed it stops playback. dismiss saves a config
 * flag, releases the player, unregisters the callback and then notifies the optional Callback
 * listener.
 */
package com.cmcm.bodydance.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.config.ConfigManager;

import java.lang.ref.WeakReference;

public class DancePropsDialog extends Dialog {
    private TextView startButton, nextButton;
    private SurfaceHolder surfaceHolder;

    private DancePropsSurfaceCallback surfaceCallback;
    protected MediaPlayer mediaPlayer;
    /**
     * Set to false wherever playback is started; nothing shown here sets it to true.
     */
    protected boolean paused = false;

    /**
     * Optional listener, called last in dismiss, after the player has been released and the
     * surface callback removed.
     */
    public Callback callback;

    /**
     * Private, so instances come only from showGuide, which applies the window flags before the
     * dialog is shown.
     */
    private DancePropsDialog(@NonNull Context context) {
        super(context, R.style.danceprops);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_danceprops_guide);

        nextButton = (TextView) findViewById(R.id.danceprops_next);
        startButton = (TextView) findViewById(R.id.danceprops_start);
        // The callback holds the dialog through a weak reference, so surface events that arrive
        // after the dialog has been collected do nothing.
        surfaceCallback = new DancePropsSurfaceCallback(this);

        surfaceHolder = ((SurfaceView) findViewById(R.id.danceprops_surfaceview)).getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        // The player gets no data source here; surfaceCreated sets it once a surface exists to
        // draw on.
        mediaPlayer  = new MediaPlayer();

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 启动播放
        try {
            // Any IllegalStateException that start throws in the player's current state is logged
            // rather than propagated; surfaceCreated starts playback again after preparing.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                paused = false;
            }
        }catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static DancePropsDialog showGuide(Activity activity) {
        DancePropsDialog dialog = new DancePropsDialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FEATURE_NO_TITLE has to be requested before content is set, and onCreate sets content
        // during show, so all window setup comes before show.
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.color.black_transsparent_40);
        }
        dialog.show();

        return dialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Writing false under this key is how the guide is marked as seen; it is written on every
        // dismissal, whatever closed the dialog.
        ConfigManager.getInstance().saveBoolean("show_danceprops_guide", false);
        // 释放播放器
        if (mediaPlayer != null){
            mediaPlayer.release();
        }
        if (surfaceHolder != null) {
            // Unregistering stops the holder from driving a player that has just been released.
            surfaceHolder.removeCallback(surfaceCallback);
        }
        if (callback != null) {
            callback.onDismissed();
        }
    }


    /**
     * Static nested class, so the surface holder never keeps a strong link to the dialog.
     */
    static final class DancePropsSurfaceCallback implements SurfaceHolder.Callback{
        private WeakReference<DancePropsDialog> dialogRef;

        public DancePropsSurfaceCallback(DancePropsDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            DancePropsDialog dialog = null;
            if (dialogRef != null) {
                dialog = dialogRef.get();
            }
            if (dialog == null) {
                return;
            }
            MediaPlayer mediaPlayer = dialog.mediaPlayer;
            if(mediaPlayer != null){
                try{
                    // reset returns the player to idle, so setDataSource is legal even if an
                    // earlier surface creation already configured it.
                    mediaPlayer.reset();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // 设置媒体的类型
                    mediaPlayer.setDisplay(dialog.surfaceHolder);//设置显示视频的surfaceHolder
                    mediaPlayer.setLooping(true);//循环播放动画

                    //此处获取Assets目录下的“yulan.mp4”
                    AssetFileDescriptor afd = dialog.getContext().getAssets().openFd("bodydance/yulan.mp4");
                    if(afd == null) return;
                    try {
                        // The asset is addressed as offset and length inside the APK's file
                        // descriptor; the descriptor is closed in finally whether or not
                        // setDataSource succeeds.
                        mediaPlayer.setDataSource(afd.getFileDescriptor(),
                                afd.getStartOffset(), afd.getLength());
                    } finally {
                        afd.close();
                    }
                    // prepare blocks the calling thread until the video is ready; volume 0,0 then
                    // mutes both channels, so the preview plays silently.
                    mediaPlayer.prepare();//准备
                    mediaPlayer.setVolume(0, 0); // 左右声道
                    mediaPlayer.start();
                    dialog.paused = false;
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            DancePropsDialog dialog = null;
            if (dialogRef != null) {
                dialog = dialogRef.get();
            }
            if (dialog == null) {
                return;
            }

            MediaPlayer mediaPlayer = dialog.mediaPlayer;
            if(mediaPlayer!=null){
                try{
                    // stop is called only while playing; the catch also covers a player that
                    // dismiss has already released.
                    if (mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                }catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface Callback {
        void onDismissed();
    }
}

/*
 * Wraps an ijkplayer IMediaPlayer in a FrameLayout that also hosts the render view, so a screen
 * can play a stream, drive it through MediaController.MediaPlayerControl and collect playback
 * statistics. setVideoPath and setVideoUrl lead to openVideo, which hands any previous player to a
 * background thread for release, builds a configured IjkMediaPlayer, wires this class's listeners
 * and calls prepareAsync. The prepared, info, surface and error listeners then move playerState
 * toward targetState and start, pause, seek or retry as needed. Player and loading events raised
 * before a callback is attached are queued as Runnables and replayed once one is set. Native
 * invoke messages fill KewlPlayerVideoPlayStats, answer IP lookups from DnsCache and set the live
 * chasing speed.
 */
package com.cmcm.kewlplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;

import com.cm.common.util.DnsCache;
import com.cm.common.util.NetTimeHelper;
import com.cmcm.kewlplayer.quality.VideoQualityUrl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.example.services.MediaPlayerService;
import tv.danmaku.ijk.media.example.widget.media.IMediaController;
import tv.danmaku.ijk.media.example.widget.media.IRenderView;
import tv.danmaku.ijk.media.example.widget.media.SurfaceRenderView;
import tv.danmaku.ijk.media.example.widget.media.TextureRenderView;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class KewlPlayerVideoHolder extends FrameLayout implements MediaController.MediaPlayerControl, IjkMediaPlayer.OnAudioDataOutputListener, IjkMediaPlayer.OnNativeInvokeListener {
    private static String TAG = "KewlPlayerVideoView";
    /**
     * Static registry filled by registerInstance and emptied entry by entry by
     * takeRegisteredInstance. A holder stays strongly referenced here until its id is taken.
     */
    private static Map<String, Object> sHolders = new HashMap<>();
    /**
     * Set true by the buffering-start info event and false by the buffering-end event, whether or
     * not the stall was counted in the stats.
     */
    public boolean isBuffering;
    public boolean useSharedService;
    public IMediaPlayer mediaPlayer = null;
    /**
     * When true at a buffering start, that stall is not counted. It is passed to
     * stats.onBufferingEnd and cleared at every buffering end.
     */
    public boolean bufferingStatsPaused = false;
    public boolean useMediaPlayerService = false;
    /**
     * Callback events raised while playerCallback is null, in arrival order. setCallback replays
     * them on mainHandler, and release clears them so a released player's events never reach a
     * later callback.
     */
    ArrayList<Runnable> pendingCallbackTasks = new ArrayList<>(10);
    Context appContext;
    IKewlPlayerCallback playerCallback;
    /**
     * Surface created while no player existed. It is bound when the info listener sees rendering
     * start, then cleared.
     */
    IRenderView.ISurfaceHolder pendingSurface;
    private Uri videoUri;
    private Map<String, String> headers;
    private int videoWidth;
    private int videoHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    private IMediaController mediaController;
    private int retryCount;
    /**
     * States as this class sets them: -1 error, 0 idle or released, 1 preparing, 2 prepared, 3
     * started, 4 paused, 5 completed.
     */
    private int playerState = 0;
    /**
     * The state callers asked for, using the same numbers. Listeners read it to finish a start or
     * pause that was requested before the player or surface was ready.
     */
    private int targetState = 0;
    /**
     * Seek position kept until the player reaches a playback state. Zero means none, so a request
     * to seek to 0 before preparing is not remembered.
     */
    private int pendingSeekPosition;
    private int playCacheMs = 0;
    private IRenderView renderView;
    private KewlPlayerVideoPlayStats stats = new KewlPlayerVideoPlayStats();
    private int videoSarNum;
    private int videoSarDen;
    private IKewlPlayerConfiguration configuration;
    private IKewlPlayerSettings settings;
    private int videoRotation;
    private VideoQualityUrl.QualityLevel qualityLevel;
    private boolean cacheEnabled;
    /**
     * Reads the size and sample aspect ratio from the player rather than from the arguments, and
     * ignores reports where either dimension is 0. Landscape is width >= height: 1280x720 and
     * 720x720 count as landscape, 720x1280 does not. The external listener gets the original
     * arguments.
     */
    IMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener = new IMediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            videoSarNum = mp.getVideoSarNum();
            videoSarDen = mp.getVideoSarDen();
            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoLand(videoWidth >= videoHeight);
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                }

                requestLayout();
                if (videoSizeListener != null)
                    videoSizeListener.onVideoSizeChanged(mp, width, height, sarNum, sarDen);
            }
        }
    };
    private IMediaPlayer.OnVideoSizeChangedListener videoSizeListener;
    IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // State 2 has to be set first, because the seekTo and start calls below only act while
            // isInPlaybackState is true.
            playerState = 2;
            if (mediaPlayer instanceof IjkMediaPlayer || playCacheMs != 0)
                ((IjkMediaPlayer) mediaPlayer)._setPlayCache(playCacheMs);

            // Stats timestamps in this class are written only while a stats session has started
            // and not stopped, so late events from an old session leave the new one alone.
            if (!stats.isStopped() && stats.isStarted())
                stats.preparedTime = SystemClock.elapsedRealtime();

            if (playerCallback == null) {
                // The queued task re-adds itself if the callback is still null when it runs, so
                // the prepared event is never dropped before a callback appears.
                pendingCallbackTasks.add(new Runnable() {
                    @Override
                    public final void run() {
                        if (playerCallback == null)
                            pendingCallbackTasks.add(this);
                        else
                            playerCallback.onPlayerPrepared();
                    }
                });
            } else
                playerCallback.onPlayerPrepared();

            if (mediaController != null)
                mediaController.setEnabled(true);

            // The size is read again from the player here; the sample aspect ratio still comes
            // from the last size-changed event.
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // Seeks requested before preparation are applied now that state 2 makes seekTo act
            // directly.
            int seekPos = pendingSeekPosition;
            if (seekPos != 0)
                seekTo(seekPos);

            if (videoWidth != 0 && videoHeight != 0) {
                if (renderView != null) {
                    renderView.setVideoSize(videoWidth, videoHeight);
                    renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
                    // When renderView.shouldWaitForResize() is true, start waits until the surface size equals the
                    // video size. The render callback starts playback once they match.
                    if (!renderView.shouldWaitForResize() || (surfaceWidth == videoWidth && surfaceHeight == videoHeight)) {
                        if (targetState == 3)
                            start();
                    }
                }
            } else if (targetState == 3)
                start();

            // A pause requested during preparation takes effect here.
            if (targetState == 4)
                pause();
        }
    };
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(IMediaPlayer mp) {
            // The last frame is grabbed before any state change, while the native player still
            // holds it. getLastFrame keeps the bitmap, so it stays available after the player is
            // released.
            getLastFrame();
            stopProgressTicker();
            // Both states become 5, so a later surface change does not restart playback;
            // onSurfaceChanged only starts when targetState is 3.
            playerState = 5;
            targetState = 5;

            if (playerCallback == null) {
                if (pendingCallbackTasks != null) {
                    pendingCallbackTasks.add(new Runnable() {
                        @Override
                        public final void run() {
                            if (playerCallback == null) {
                                if (pendingCallbackTasks != null)
                                    pendingCallbackTasks.add(this);
                            } else
                                playerCallback.onPlayerEnd();
                        }
                    });
                }
            } else
                playerCallback.onPlayerEnd();

            // playListener is called directly and is never queued, unlike playerCallback.
            if (playListener != null)
                playListener.onEnded();
        }
    };
    private IMediaPlayer.OnInfoListener infoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, final int arg1, final int arg2) {
            // Every info event is forwarded, or queued, before the local handling below. The
            // method returns true for all codes.
            if (playerCallback == null) {
                pendingCallbackTasks.add(new Runnable() {
                    @Override
                    public final void run() {
                        if (playerCallback == null)
                            pendingCallbackTasks.add(this);
                        else
                            playerCallback.onPlayerInfo(arg1, arg2);
                    }
                });
            } else
                playerCallback.onPlayerInfo(arg1, arg2);

            switch (arg1) {
                case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // The view stays invisible from openVideo until this delayed task runs 50 ms
                    // after the first rendered frame. It then shows the view, hides loading, binds
                    // any surface parked in pendingSurface, takes audio focus and attaches the
                    // controller.
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(VISIBLE);
                            setLoadingVisible(false);
                            if (pendingSurface != null) {
                                if (mediaPlayer != null)
                                    pendingSurface.bindToMediaPlayer(mediaPlayer);
                                pendingSurface = null;
                            }
                            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                            // Focus is requested with a null listener, so focus loss is not
                            // observed here. release abandons focus with null as well.
                            audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                            attachMediaController();
                            requestFocus();
                        }
                    }, 50);

                    if (!stats.isStopped() && stats.isStarted())
                        stats.videoRenderStartTime = SystemClock.elapsedRealtime();
                    break;
                case IMediaPlayer.MEDIA_INFO_BUFFERING_START: {
                    isBuffering = true;
                    boolean statsPaused = bufferingStatsPaused;
                    // Stalls count only after the first frame, so the initial load is never a
                    // buffering event, and not while bufferingStatsPaused is set.
                    if (!stats.isStopped() && stats.isStarted() && stats.hasFirstFrame() && !statsPaused) {
                        // close a buffering period that never got its end event
                        if (stats.bufferingStartTime > 0)
                            stats.onBufferingEnd(statsPaused);
                        stats.bufferingStartTime = SystemClock.elapsedRealtime();
                        stats.bufferingCount += 1;
                    }
                    break;
                }
                case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                    isBuffering = false;
                    // Every end event reaches stats.onBufferingEnd, with the paused flag it had,
                    // even when the matching start was not counted.
                    stats.onBufferingEnd(bufferingStatsPaused);
                    bufferingStatsPaused = false;
                    break;
                case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
                    break;
                case IMediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                    break;
                case IMediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                    break;
                case IMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    break;
                case IMediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                    break;
                case IMediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                    break;
                case IMediaPlayer.MEDIA_INFO_VIDEO_ROTATION_CHANGED:
                    // Kept so setRenderView can apply the rotation to a render view attached
                    // later.
                    videoRotation = arg2;
                    if (renderView != null)
                        renderView.setVideoRotation(arg2);
                    break;
                case IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START:
                    if (!stats.isStopped() && stats.isStarted())
                        stats.audioRenderStartTime = SystemClock.elapsedRealtime();
                    break;
                case 10101: // first video packet received
                    if (!stats.isStopped() && stats.isStarted())
                        stats.firstVideoPacketTime = SystemClock.elapsedRealtime();
                    break;
                case 10102: // first audio packet received
                    if (!stats.isStopped() && stats.isStarted())
                        stats.firstAudioPacketTime = SystemClock.elapsedRealtime();
                    break;
                default:
                    break;
            }

            return true;
        }
    };
    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
            // Up to ten retries are scheduled, each 4000 ms after the error. retryCount grows only
            // when a retry runs: errors one to ten each schedule a reopen, and the eleventh error
            // is reported as final. retryTask is kept so release can cancel a pending retry.
            if (retryCount < 10) {
                retryTask = new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(appContext, "Retrying...", Toast.LENGTH_SHORT).show();
                        retryCount++;
                        if (mediaPlayer != null)
                            mediaPlayer.release();
                        // initialize runs again, which resets state and size and swaps in a new
                        // SurfaceRenderView. openVideo then reopens the stored videoUri at the
                        // stored quality level.
                        initialize(appContext, configuration);
                        openVideo(qualityLevel);
                    }
                };
                mainHandler.postDelayed(retryTask, 4000);
            } else {
                // Both states become -1, so isInPlaybackState stays false and start, pause and
                // seekTo only record targets.
                playerState = -1;
                targetState = -1;
                setLoadingVisible(false);
                final int arg1 = framework_err;
                final int arg2 = impl_err;
                if (playerCallback == null) {
                    pendingCallbackTasks.add(new Runnable() {
                        @Override
                        public final void run() {
                            if (playerCallback == null)
                                pendingCallbackTasks.add(this);
                            else {
                                // When the queued error finally runs, it is delivered only if a
                                // player still exists. An error drained after release is dropped.
                                if (mediaPlayer != null)
                                    playerCallback.onPlayerError(arg1, arg2);
                            }
                        }
                    });
                } else {
                    if (mediaPlayer != null)
                        playerCallback.onPlayerError(framework_err, impl_err);
                }
                Toast.makeText(appContext, "Play Error", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            // The last reported percent. openVideo resets it to 0, and getBufferPercentage returns
            // it only while a player exists.
            bufferPercentage = percent;
        }
    };
    IRenderView.IRenderCallback renderCallback = new IRenderView.IRenderCallback() {
        @Override
        public void onSurfaceChanged(@NonNull IRenderView.ISurfaceHolder holder, int w, int h) {
            // Callbacks from a render view that is no longer current, for example one replaced
            // through setRenderView, are ignored.
            if (holder.getRenderView() != renderView) {
                return;
            }

            surfaceWidth = w;
            surfaceHeight = h;
            // This start covers the case where onPrepared ran before the surface matched the video
            // size. The condition mirrors the one in onPrepared.
            boolean isValidState = (targetState == 3);
            boolean hasValidSize = !renderView.shouldWaitForResize() || (videoWidth == w && videoHeight == h);
            if (mediaPlayer != null && isValidState && hasValidSize) {
                if (pendingSeekPosition != 0)
                    seekTo(pendingSeekPosition);
                start();
            }

            if (mediaPlayer != null)
                ((IjkMediaPlayer) mediaPlayer)._setForceDisplay();
        }

        @Override
        public void onSurfaceCreated(@NonNull IRenderView.ISurfaceHolder holder) {
            if (holder.getRenderView() != renderView) {
                return;
            }

            // With no player yet, the holder is parked and bound later at rendering start.
            // Otherwise it is bound to the current player at once.
            pendingSurface = null;
            if (mediaPlayer == null) {
                pendingSurface = holder;
                return;
            }

            if (holder == null)
                mediaPlayer.setDisplay(null);
            else
                holder.bindToMediaPlayer(mediaPlayer);
        }

        @Override
        public void onSurfaceDestroyed(@NonNull IRenderView.ISurfaceHolder holder) {
            if (holder.getRenderView() != renderView) {
                return;
            }

            // Detaching the display keeps the player from drawing into a surface that is going
            // away. The player itself keeps running.
            setLoadingVisible(false);
            IMediaPlayer mp = mediaPlayer;
            if (mp != null)
                mp.setDisplay(null);
        }
    };

    /**
     * A Handler built with no arguments uses the looper of the constructing thread, so every post
     * below runs on the thread that created this view.
     */
    private Handler mainHandler = new Handler();
    private Runnable retryTask;
    private boolean progressTickScheduled = false;
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself before doing any work, so it fires once a second until
            // stopProgressTicker removes it. Ticks that find no callback are dropped, not queued.
            mainHandler.postDelayed(progressTicker, 1000);
            if (mediaPlayer != null) {
                if (playerCallback != null)
                    playerCallback.onPlayerPlayingTick(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
            }
        }
    };
    private OnPlayListener playListener;
    private int bufferPercentage;
    private Bitmap lastFrame;
    /**
     * Chasing state shared across native speed requests: the last accepted factor, the wall-clock
     * time it was accepted, and whether the last request changed it. The last flag is passed to
     * the policy as reportAgain.
     */
    private float lastChasingScale = 1.0f;
    private long lastChasingTime = 0;
    private boolean lastChasingChanged = false;
    /**
     * Fallback policy that always answers 1, normal speed. getChasingPolicy returns it unless
     * useSharedService is set.
     */
    private IKewlPlayerChasingPolicy defaultChasingPolicy = new IKewlPlayerChasingPolicy() {
        @Override
        public float getSpeedFactor(int leftMs, boolean reportAgain) {
            return 1;
        }
    };
    private IKewlPlayerChasingPolicy chasingPolicy;
    /**
     * Used by initialize when a null configuration is passed. With these values createMediaPlayer
     * keeps its water marks unchanged, as traced there.
     */
    private IKewlPlayerConfiguration defaultConfiguration = new IKewlPlayerConfiguration() {

        @Override
        public boolean isChasingEnabled() {
            return true;
        }

        @Override
        public boolean useMaxChasingScale() {
            return false;
        }

        @Override
        public float getScale() {
            return 4f;
        }

        @Override
        public int getCacheDurationMs() {
            return 5000;
        }

        @Override
        public int getMinCacheDurationMs() {
            return 2000;
        }

        @Override
        public int findIndex(String host) {
            return 5;
        }

        @Override
        public int getNextHighWaterMarkMs() {
            return 2000;
        }

        @Override
        public int getLastHighWaterMarkMs() {
            return 5000;
        }

        @Override
        public boolean useFrameLayoutParams() {
            return false;
        }

        @Override
        public int getDecoderFlag() {
            return 0;
        }

        @Override
        public int getFirstHighWaterMarkMs() {
            return 500;
        }
    };
    private IjkMediaPlayer.OnAudioDataOutputListener audioDataListener;
    private boolean cacheVideos;

    public KewlPlayerVideoHolder(Context context, IKewlPlayerConfiguration configuration) {
        this(context, configuration, false);
    }

    /**
     * When cacheVideos is true, openVideo routes network URIs through the VideoCacheMgr proxy URL.
     */
    public KewlPlayerVideoHolder(Context context, IKewlPlayerConfiguration configuration, boolean cacheVideos) {
        super(context);
        this.cacheVideos = cacheVideos;
        initialize(context, configuration);
    }

    public static void loadNativeLibraries() {
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_setLogLevel(3);
    }

    /**
     * Runs from the constructor and again from each error retry, so everything it sets is rebuilt
     * on retry. The chasing policy uses scale 1000 when useMaxChasingScale is true, and otherwise
     * getScale. The defaults give scale 4, cache 5000 ms and minimum 2000 ms.
     */
    private void initialize(Context context, IKewlPlayerConfiguration configuration) {
        ViewGroup.LayoutParams params;
        appContext = context.getApplicationContext();

        this.configuration = configuration;

        if (this.configuration == null)
            this.configuration = defaultConfiguration;

        if (this.configuration.useFrameLayoutParams())
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        else
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setLayoutParams(params);

        settings = KewlPlayerDefaultSettings.getInstance();

        if (this.configuration.isChasingEnabled())
            this.chasingPolicy = new KewlPlayerSimpleChasingPolicy(this.configuration.useMaxChasingScale() ? 1000f : this.configuration.getScale(), this.configuration.getCacheDurationMs(), this.configuration.getMinCacheDurationMs());
        else
            this.chasingPolicy = this.defaultChasingPolicy;

        initPlayerSource();

        // Render type 1 is a SurfaceRenderView. The holder stays invisible until the first
        // rendered frame.
        setRender(1);
        videoWidth = 0;
        videoHeight = 0;
        setFocusable(true);
        setFocusableInTouchMode(true);
        playerState = 0;
        targetState = 0;
        setVisibility(INVISIBLE);
    }

    /**
     * True only when a player exists and the current URI string equals one of the quality URLs, so
     * a holder that has not opened anything reports false.
     */
    public final boolean isCurrentUrl(VideoQualityUrl qualityUrl) {
        if (mediaPlayer == null || videoUri == null) {
            return false;
        }

        return qualityUrl.qualityUrls.values().contains(videoUri.toString());
    }

    /**
     * Does nothing if baseView is already the parent; otherwise the view is detached from any old
     * parent before being added, since a View can have only one parent.
     */
    public void setParentView(ViewGroup baseView) {
        ViewGroup parent = (ViewGroup) this.getParent();
        if (parent != null) {
            if (parent == baseView) {
                return;
            }
            parent.removeView(this);
        }
        baseView.addView(this);
    }

    public void setmScreenChangedListener(IMediaPlayer.OnVideoSizeChangedListener listener) {
        this.videoSizeListener = listener;
    }

    public int getmVideoWidth() {
        return videoWidth;
    }

    public int getmVideoHeight() {
        return videoHeight;
    }

    /**
     * Returns null, and registers nothing, while a callback is attached. The id is the URI string,
     * or the hash code when no URI is set. Registering under an id already present replaces the
     * older holder.
     */
    public final String registerInstance() {
        if (playerCallback != null) {
            return null;
        }
        String id;
        if (videoUri != null) {
            id = "" + videoUri.toString();
        } else {
            id = String.valueOf(this.hashCode());
        }
        sHolders.put(id, this);
        return id;
    }

    /**
     * One-shot lookup: a found holder is removed, so a second call with the same id returns null.
     */
    public static KewlPlayerVideoHolder takeRegisteredInstance(String id) {
        Object holder = sHolders.get(id);
        if (holder != null) {
            sHolders.remove(id);
        }
        return (KewlPlayerVideoHolder) holder;
    }

    public final void setVolume(float left, float right) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(left, right);
        }
    }

    /**
     * Fully detaches the old view first: display cleared, callback removed, child view removed. A
     * null argument leaves the holder with no render view. Size, sample aspect ratio and rotation
     * already known are pushed into the new view before it is attached.
     */
    public void setRenderView(IRenderView renderView) {
        if (this.renderView != null) {
            if (mediaPlayer != null)
                mediaPlayer.setDisplay(null);

            View renderUIView = this.renderView.getView();
            this.renderView.removeRenderCallback(renderCallback);
            this.renderView = null;
            removeView(renderUIView);
        }

        if (renderView == null)
            return;

        this.renderView = renderView;
        renderView.setAspectRatio(1);
        if (videoWidth > 0 && videoHeight > 0)
            renderView.setVideoSize(videoWidth, videoHeight);
        if (videoSarNum > 0 && videoSarDen > 0)
            renderView.setVideoSampleAspectRatio(videoSarNum, videoSarDen);

        View renderUIView = this.renderView.getView();
        // Centered and wrap_content, so the render view sizes itself from the video size it was
        // given.
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        renderUIView.setLayoutParams(lp);
        addView(renderUIView);

        this.renderView.addRenderCallback(renderCallback);
        this.renderView.setVideoRotation(videoRotation);
    }

    /**
     * Type 0 removes the render view, 1 uses a SurfaceRenderView and 2 a TextureRenderView; other
     * values are ignored.
     */
    public void setRender(int render) {
        switch (render) {
            case 0:
                setRenderView(null);
                break;
            case 1:
                setRenderView(new SurfaceRenderView(getContext()));
                break;
            case 2: {
                TextureRenderView renderView = new TextureRenderView(getContext());
                if (mediaPlayer != null) {
                    // The texture view is bound to the current player, and given its size and
                    // aspect ratio, before it is attached. A surface view is instead bound from
                    // onSurfaceCreated.
                    renderView.getSurfaceHolder().bindToMediaPlayer(mediaPlayer);
                    renderView.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    renderView.setVideoSampleAspectRatio(mediaPlayer.getVideoSarNum(), mediaPlayer.getVideoSarDen());
                    renderView.setAspectRatio(1);
                }

                setRenderView(renderView);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Takes effect only in states 2 or 3 with an IjkMediaPlayer; in any other state the value is
     * ignored.
     */
    public void setPlayCache(int timeMS) {
        if ((playerState == 2 || playerState == 3) && mediaPlayer instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mediaPlayer)._setPlayCache(timeMS);
        }
    }

    public void setVideoPath(String path) {
        setVideoURI(Uri.parse(path));
    }

    public void setVideoPath(VideoQualityUrl qualityUrl) {
        setVideoUrl(qualityUrl, true);
    }

    public final void setVideoUrl(VideoQualityUrl qualityUrl, boolean enableCache) {
        if (qualityUrl == null) {
            return;
        }

        // url and quality are read after select() runs, so they reflect whatever select() leaves
        // in them.
        qualityUrl.select();

        String url = qualityUrl.url;
        VideoQualityUrl.QualityLevel qualityLevel = qualityUrl.quality;

        // An empty URL returns before setSource, so the current playback is left untouched.
        if (TextUtils.isEmpty(url))
            return;

        setSource(Uri.parse(url), qualityLevel, enableCache);
    }

    public void setVideoURI(Uri uri) {
        setSource(uri, VideoQualityUrl.QualityLevel.Unknown, true);
    }

    /**
     * Headers and any pending seek are cleared for the new source. The quality level and cache
     * flag are stored so an error retry can reopen the same source.
     */
    private void setSource(Uri uri, VideoQualityUrl.QualityLevel qualityLevel, boolean cacheEnabled) {
        videoUri = uri;
        headers = null;
        pendingSeekPosition = 0;
        this.qualityLevel = qualityLevel;
        this.cacheEnabled = cacheEnabled;
        openVideo(qualityLevel);
    }

    private void openVideo(VideoQualityUrl.QualityLevel qualityLevel) {
        setVisibility(INVISIBLE);
        // The previous player is released first. Its events are cut off by release clearing the
        // queue and nulling mediaPlayer before this new player is assigned.
        release(null);

        IMediaPlayer mp = createMediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(preparedListener);
        mp.setOnVideoSizeChangedListener(videoSizeChangedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        mp.setOnInfoListener(infoListener);
        mp.setOnBufferingUpdateListener(bufferingUpdateListener);

        if (mp instanceof IjkMediaPlayer) {
            ((IjkMediaPlayer) mp).setOnNativeInvokeListener(this);
            ((IjkMediaPlayer) mp).setOnAudioDataOutputListener(this);
        }

        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setScreenOnWhilePlaying(true);

        Uri proxyUri = videoUri;
        // Paths starting with "/storage/" skip the proxy. An empty proxy URL falls back to the
        // original URI.
        if (cacheVideos && !videoUri.toString().startsWith("/storage/")) {
            String proxyUrl = VideoCacheMgr.getInstance(appContext).getProxyUrl(videoUri.toString());
            if (!TextUtils.isEmpty(proxyUrl)) {
                proxyUri = Uri.parse(proxyUrl);
            }
        }

        try {
            bufferPercentage = 0;

            // Headers are passed only on API levels above Ice Cream Sandwich; older levels get the
            // plain URI string.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mp.setDataSource(appContext, proxyUri, headers);
            } else {
                mp.setDataSource(proxyUri.toString());
            }
        } catch (IOException e) {
            playerState = -1;
            targetState = -1;
            // A data-source failure is routed through the error listener with code 1, so it counts
            // toward the retry limit like any player error.
            errorListener.onError(mediaPlayer, 1, 0);
            return;
        }

        // Loading is shown before prepareAsync returns, and the stats session starts right after
        // it, so timestamps from this player's events land in a fresh session.
        setLoadingVisible(true);
        mp.prepareAsync();
        stats.reset();
        stats.onStart();
        stats.qualityLevel = qualityLevel;
        playerState = 1;
    }

    public void setMediaController(IMediaController controller) {
        if (mediaController != null)
            mediaController.hide();

        mediaController = controller;
        attachMediaController();
    }

    /**
     * Does nothing until both a player and a controller exist, which is why it runs again at
     * rendering start. The anchor is the parent view when there is one, and the controller is
     * enabled only in a playback state.
     */
    final void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * Without a loading callback the request is queued; setLoadingCallback replays the queue in
     * order.
     */
    private void setLoadingVisible(final boolean visible) {
        if (loadingCallback == null) {
            pendingLoadingTasks.add(new Runnable() {
                @Override
                public void run() {
                    setLoadingVisible(visible);
                }
            });
            return;
        }

        loadingCallback.onPlayerLoadingShouldShow(visible);
    }

    /**
     * Cancels the ticker and any scheduled retry. mediaPlayer is nulled before the worker thread
     * starts, so calls made after this see no player. The callback is always posted to
     * mainHandler: right away when there was no player, or after reset and release finish on the
     * worker thread.
     */
    public final void release(final Runnable callback) {
        stopProgressTicker();
        if (retryTask != null)
            mainHandler.removeCallbacks(retryTask);
        MediaPlayerService.setMediaPlayer(null);

        final IMediaPlayer playerToRelease = mediaPlayer;
        if (playerToRelease != null) {
            // the player is reset and released off the main thread
            ReleaseTask task = new ReleaseTask(playerToRelease, mainHandler, callback);
            mediaPlayer = null;

            Thread thread = new Thread(task);
            thread.start();
            playerState = 0;
            targetState = 0;
            AudioManager am = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(null);
        } else {
            if (callback != null)
                mainHandler.post(callback);
        }

        pendingCallbackTasks.clear();
    }

    /**
     * Runs reset and release off the calling thread, then posts the optional task back through the
     * given handler.
     */
    static final class ReleaseTask implements Runnable {
        private IMediaPlayer player;
        private Handler handler;
        private Runnable task;

        ReleaseTask(IMediaPlayer player, Handler handler, Runnable task) {
            this.player = player;
            this.handler = handler;
            this.task = task;
        }

        @Override
        public final void run() {
            player.reset();
            player.release();
            player = null;

            if (task != null)
                handler.post(task);
        }
    }

    @Override
    public void start() {
        try {
            if (isInPlaybackState()) {
                mediaPlayer.start();
                playerState = 3;
            }

            targetState = 3;

            // The first tick comes after 100 ms and then every 1000 ms. The flag stops repeated
            // start calls from stacking tickers; stopProgressTicker clears it.
            if (!progressTickScheduled) {
                progressTickScheduled = true;
                mainHandler.removeCallbacks(progressTicker);
                mainHandler.postDelayed(progressTicker, 100);
            }

            if (playListener != null)
                playListener.onStarted();
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void pause() {
        if (isInPlaybackState()) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playerState = 4;
                if (playListener != null)
                    playListener.onPaused();
            }
        }
        targetState = 4;
    }

    @Override
    public int getDuration() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getDuration();
        }

        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return (int) mediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    /**
     * Available only from an IjkMediaPlayer in a playback state; otherwise 0.
     */
    public double getCurrentTime() {
        if (isInPlaybackState() && mediaPlayer instanceof IjkMediaPlayer) {
            return ((IjkMediaPlayer) mediaPlayer).getCurrentTime();
        }

        return 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            pendingSeekPosition = 0;
        } else {
            pendingSeekPosition = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        if (mediaPlayer != null) {
            return bufferPercentage;
        }

        return 0;
    }

    public void setLoop(boolean isLoop) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(isLoop);
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * True for states 2, 3, 4 and 5 with a live player.
     */
    public final boolean isInPlaybackState() {
        return (mediaPlayer != null && playerState != -1 && playerState != 0 && playerState != 1);
    }

    /**
     * The water marks come from configuration. Last is raised to at least next, and both may then
     * be lowered to the per-host cache duration. With the defaults, findIndex gives 5, so 5 * 1000
     * = 5000 > 2000 and the cache duration is 5000. That is not below next (2000) or last (5000),
     * so neither is overridden.
     */
    private IMediaPlayer createMediaPlayer() {
        IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "opensles", 0);

        String pixelFormat = settings.getPixelFormat();

        if (TextUtils.isEmpty(pixelFormat)) {
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        } else {
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", pixelFormat);
        }

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 0);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "http-detect-range-support", 0);

        long nextHighWaterMark = configuration.getNextHighWaterMarkMs();
        long lastHighWaterMark = configuration.getLastHighWaterMarkMs();

        // Example: next 2000 and last 1500 give last 2000.
        if (lastHighWaterMark < nextHighWaterMark) // last mark is never lower than the next mark
            lastHighWaterMark = nextHighWaterMark;

        long firstHighWaterMark = configuration.getFirstHighWaterMarkMs();

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "first-high-water-mark-ms", firstHighWaterMark);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", nextHighWaterMark);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", lastHighWaterMark);
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "decoder-flag-enabled", configuration.getDecoderFlag());

        long flvCacheDuration = configuration.getCacheDurationMs();

        long defValue = configuration.getMinCacheDurationMs();

        if (videoUri != null) {
            String hostName = videoUri.getHost();

            if (!TextUtils.isEmpty(hostName)) {
                // The host index is scaled by 1000 and replaces the configured cache duration only
                // when it is above the minimum. For example, index 1 gives 1000, which is not
                // above 2000, so the configured 5000 stays.
                int val = configuration.findIndex(hostName) * 1000;

                if (val > 0 && val > defValue) {
                    flvCacheDuration = val;

                    // update the chasing policy threshold
                    if (chasingPolicy != null && chasingPolicy instanceof KewlPlayerSimpleChasingPolicy)
                        ((KewlPlayerSimpleChasingPolicy) chasingPolicy).highThreshold = (int) flvCacheDuration;
                }
            }
        }

        // These overrides can only lower the water marks. A cache duration of 1500 with next 2000
        // and last 5000 sets both to 1500.
        if (flvCacheDuration > 0 && flvCacheDuration < nextHighWaterMark)
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "next-high-water-mark-ms", flvCacheDuration);

        if (flvCacheDuration > 0 && flvCacheDuration < lastHighWaterMark)
            ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "last-high-water-mark-ms", flvCacheDuration);

        // Earlier in this method start-on-prepared was written as 0; the value written last is 1.
        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 1);

        ijkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "nosound", 0);

        return ijkMediaPlayer;
    }

    private void initPlayerSource() {
        useMediaPlayerService = false;

        if (useMediaPlayerService) {
            MediaPlayerService.intentToStart(getContext());
            mediaPlayer = MediaPlayerService.getMediaPlayer();
        }
    }

    /**
     * Settings are read in createMediaPlayer, so a change applies to the next player opened. Null
     * falls back to the default settings.
     */
    public void setPlayerSettings(IKewlPlayerSettings settings) {
        this.settings = settings;
        if (this.settings == null)
            this.settings = KewlPlayerDefaultSettings.getInstance();
    }

    private IKewlPlayerLoadingCallback loadingCallback;
    private IKewlPlayerLoadingCallback pendingLoadingCallback;
    private ArrayList<Runnable> pendingLoadingTasks = new ArrayList<>(10);
    private IKewlPlayerCallback pendingCallback;

    /**
     * With nothing queued the callback is set at once. Otherwise it becomes active only when the
     * posted task runs, and until then setLoadingVisible keeps queuing. The drain loop stops if
     * the new callback is null, leaving the remaining tasks queued.
     */
    public void setLoadingCallback(IKewlPlayerLoadingCallback newCallback) {
        if (pendingLoadingTasks.size() == 0) {
            loadingCallback = newCallback;
            return;
        }

        pendingLoadingCallback = newCallback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingCallback = pendingLoadingCallback;
                pendingLoadingCallback = null;

                while (loadingCallback != null && pendingLoadingTasks.size() != 0) {
                    Runnable r = pendingLoadingTasks.get(0);
                    pendingLoadingTasks.remove(0);
                    r.run();
                }
            }
        });
    }

    /**
     * Same scheme as setLoadingCallback. Queued events are replayed in arrival order on
     * mainHandler, and tasks that run while the callback is still null re-queue themselves.
     */
    public void setCallback(IKewlPlayerCallback newCallback) {
        if (pendingCallbackTasks.size() == 0) {
            playerCallback = newCallback;
            return;
        }

        pendingCallback = newCallback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                playerCallback = pendingCallback;
                pendingCallback = null;

                while (playerCallback != null && pendingCallbackTasks.size() != 0) {
                    Runnable r = pendingCallbackTasks.get(0);
                    pendingCallbackTasks.remove(0);
                    r.run();
                }
            }
        });
    }

    private void stopProgressTicker() {
        mainHandler.removeCallbacks(progressTicker);
        progressTickScheduled = false;
    }

    /**
     * Copies the player's last frame into a reused ARGB_8888 bitmap, recreating it when the video
     * size changes. With no player, or no video size, the previous bitmap, possibly null, is
     * returned.
     */
    public Bitmap getLastFrame() {
        if (mediaPlayer == null)
            return lastFrame;

        if (mediaPlayer instanceof IjkMediaPlayer) {
            try {
                IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mediaPlayer;

                int videoWidth = ijkPlayer.getVideoWidth();
                int videoHeight = ijkPlayer.getVideoHeight();

                if (videoWidth <= 0 || videoHeight <= 0)
                    return lastFrame;

                if (lastFrame == null) {
                    lastFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                } else if (lastFrame.getWidth() != videoWidth || lastFrame.getHeight() != videoHeight) {
                    releaseLastFrame();
                    lastFrame = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
                }

                // Four bytes per pixel: 640x360 needs 921,600 bytes.
                byte[] bytes = new byte[videoWidth * videoHeight * 4];
                int len = ijkPlayer.getLastFrame(bytes);

                // The bitmap is updated only when the native call fills the whole buffer;
                // otherwise the old pixels stay.
                if (len == bytes.length && lastFrame != null)
                    lastFrame.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On OutOfMemoryError the bitmap is recycled and the method returns null.
                releaseLastFrame();
            }
        }

        return lastFrame;
    }

    private void releaseLastFrame() {
        if (lastFrame != null && !lastFrame.isRecycled())
            lastFrame.recycle();

        lastFrame = null;
    }

    public KewlPlayerVideoPlayStats getStats() {
        return stats;
    }

    /**
     * Does nothing without an IjkMediaPlayer.
     */
    public final void collectStats() {
        if (mediaPlayer != null && mediaPlayer instanceof IjkMediaPlayer) {
            stats.updateFromPlayer((IjkMediaPlayer) mediaPlayer);
        }
    }

    @Override
    public boolean onNativeInvoke(int what, Bundle args) {
        switch (what) {
            case 73730: { // tcp connect finished
                if (args == null)
                    return true;

                boolean connected = args.getInt("error") == 0;
                String ip = args.getString("ip", "");

                if (!stats.isStopped() && stats.isStarted()) {
                    stats.tcpConnectTime = SystemClock.elapsedRealtime();
                    stats.tcpConnectOk = connected;
                    // On a failed connect the server IP is stored as empty.
                    stats.serverIp = connected ? ip : "";
                }
            }
            break;
            case 74244: { // bytes read from the network
                if (args == null)
                    return true;

                int bytes = args.getInt("bytes");

                // Byte counts from every read are summed into the session total; zero or negative
                // counts are skipped.
                if (!stats.isStopped() && stats.isStarted() && bytes > 0)
                    stats.receivedBytes = bytes + stats.receivedBytes;
            }
            break;
            case 74496: { // dns request started
                if (args == null)
                    return true;

                String host = args.getString("hostname", "");

                if (!stats.isStopped() && stats.isStarted()) {
                    // A new DNS start clears the previous end time and result, so the finish
                    // branch below can record again.
                    stats.dnsEndTime = 0;
                    stats.dnsOk = false;
                    stats.dnsHost = host;
                    stats.dnsStartTime = SystemClock.elapsedRealtime();
                }
            }
            break;
            case 74497: { // dns request finished
                if (args == null)
                    return true;

                boolean resolved = args.getInt("error") == 0;

                // Only the first finish after a recorded start is kept; later finishes see a
                // nonzero end time.
                if (!stats.isStopped() && stats.isStarted() && stats.dnsStartTime > 0 && stats.dnsEndTime == 0) {
                    stats.dnsEndTime = SystemClock.elapsedRealtime();
                    stats.dnsOk = resolved;
                }
            }
            break;
            case 74752: { // sei info carrying the encode time
                if (args == null)
                    return true;

                String info = args.getString("info");
                if (TextUtils.isEmpty(info))
                    return true;

                // firstSeiTime and firstEncodeTime are set once, from the first SEI message and
                // the first parsed encode time.
                if (stats.firstSeiTime <= 0)
                    stats.firstSeiTime = SystemClock.elapsedRealtime();

                try {
                    long encodeTime = new JSONObject(info).getLong("et");
                    if (stats.firstEncodeTime <= 0)
                        stats.firstEncodeTime = encodeTime;

                    long netTime = NetTimeHelper.currentTimeMillis();
                    if (netTime > 0 && encodeTime > 0) {
                        long delay = netTime - encodeTime;
                        // Running mean of delay: with an average of 100 over 3 samples and a new
                        // delay of 200, (100 * 3 + 200) / 4 = 125.
                        stats.averageDelay = (stats.averageDelay * stats.delaySampleCount + delay) / (stats.delaySampleCount + 1);
                        stats.delaySampleCount += 1;
                        stats.liveDelay = delay;

                        if (stats.firstSeiTime > 0 && stats.firstEncodeTime > 0 && stats.initialDelay <= 0)
                            stats.initialDelay = NetTimeHelper.convert(stats.firstSeiTime) - stats.firstEncodeTime;
                    }
                } catch (JSONException e) {
                }

                stats.seiCount += 1;
            }
            break;
            case 75008: { // avc start
                if (!stats.isStopped() && stats.isStarted())
                    stats.avcStartTime = SystemClock.elapsedRealtime();
            }
            break;
            case 75009: { // i-frame received
                if (!stats.isStopped() && stats.isStarted())
                    stats.iFrameTime = SystemClock.elapsedRealtime();
            }
            break;
            case 75264: { // resolve ip request
                if (args == null)
                    return true;

                String domain = args.getString("query_arg");

                int ret = 0;
                String ip = "";
                if (!TextUtils.isEmpty(domain)) {
                    // The cached address is narrowed to int. result is 1 when that value is
                    // nonzero, and 0 for an empty domain or no cached address.
                    ret = (int) DnsCache.getInstance().getAddressAsLong(domain);
                    ip = DnsCache.getInstance().getHostAddress(domain);
                }

                args.putInt("result", ret == 0 ? 0 : 1);
                args.putInt("result_int1", ret);
                args.putInt("result_int2", 0);
                args.putInt("result_int3", 0);
                args.putString("result_data", ip != null ? ip : "");
            }
            break;
            case 75265: { // chasing speed request
                if (args == null)
                    return true;

                // The policy's factor is returned scaled by 1000. A factor of 1.5 is sent as 1500.
                int start_ms = args.getInt("query_int1");

                IKewlPlayerChasingPolicy policy = getChasingPolicy();

                float spd = policy.getSpeedFactor(start_ms, lastChasingChanged);

                if (spd != lastChasingScale) {
                    long nowtime = new Date().getTime();

                    // leaving normal speed is allowed at most once a minute
                    if (Math.abs((lastChasingScale - 1.0f)) > 0.001f || nowtime >= (lastChasingTime + 60 * 1000)) {
                        lastChasingScale = spd;
                        lastChasingTime = nowtime;
                        lastChasingChanged = true;
                    } else {
                        spd = lastChasingScale;
                        lastChasingChanged = false;
                    }
                }

                args.putInt("result", 1);
                args.putInt("result_int1", (int) (spd * 1000));
            }
            break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Builds a multi-line debug text from IjkMediaPlayer counters; with any other player, or none,
     * it returns an empty string.
     */
    public String getPlayerInfoText() {
        StringBuilder sb = new StringBuilder();

        if (mediaPlayer != null && mediaPlayer instanceof IjkMediaPlayer) {
            IjkMediaPlayer ijkPlayer = (IjkMediaPlayer) mediaPlayer;

            long videoCacheDuration = ijkPlayer.getVideoCachedDuration();
            long videoCachePackets = ijkPlayer.getVideoCachedPackets();
            long videoCacheBytes = ijkPlayer.getVideoCachedBytes();

            boolean isEstimated = false;

            // When the player reports no video cache duration, it is estimated from packets and
            // output FPS and marked "(*)". For example, 50 packets at 25 fps gives 2000 ms.
            if (videoCacheDuration == 0 && videoCachePackets > 0 && videoCacheBytes > 0) {
                float fps = ijkPlayer.getVideoOutputFramesPerSecond();

                if (fps > 0) {
                    videoCacheDuration = Math.round((double) videoCachePackets * 1000 / fps);
                    isEstimated = true;
                }
            }

            sb.append("CACHE:A = ");
            sb.append(ijkPlayer.getAudioCachedDuration()).append(" ms, ");
            sb.append(ijkPlayer.getAudioCachedPackets()).append(" packets, ");
            sb.append(ijkPlayer.getAudioCachedBytes()).append(" bytes\n");

            sb.append("CACHE:V = ");
            sb.append(videoCacheDuration).append(" ms").append(isEstimated ? "(*)" : "").append(", ");
            sb.append(videoCachePackets).append(" packets, ");
            sb.append(videoCacheBytes).append(" bytes\n");

            sb.append("FPS(Decode/Output) = ");
            sb.append(ijkPlayer.getVideoDecodeFramesPerSecond());
            sb.append(" / ");
            sb.append(ijkPlayer.getVideoOutputFramesPerSecond()).append('\n');

            sb.append("TOTAL:A = ");
            sb.append(ijkPlayer.getAudioPacketCount()).append(" packets, ");
            sb.append(ijkPlayer.getAudioPacketSize()).append(" bytes\n");

            sb.append("TOTAL:V = ");
            sb.append(ijkPlayer.getVideoPacketCount()).append(" packets, ");
            sb.append(ijkPlayer.getVideoPacketSize()).append(" bytes\n");

            long total_bytes = ijkPlayer.getAudioPacketSize() + ijkPlayer.getVideoPacketSize();
            long dt = SystemClock.elapsedRealtime() - stats.tcpConnectTime;
            // Bytes since the TCP connect time, in kilobits per second with 1024 as the unit:
            // 1,280,000 bytes over 10,000 ms gives 1000.
            double session_bitrate = (dt <= 0) ? 0 : 1000.0 * total_bytes * 8 / dt / 1024;

            sb.append("TOTAL:A+V = ").append(total_bytes).append(" bytes, ");
            sb.append(session_bitrate).append(" kbps\n");

            sb.append("EAGAIN = ").append(ijkPlayer.getReadEAGAIN()).append(", ");
            // EAGAIN reads per 10000 read tries: 5 of 200 tries prints 250/10000, and no tries
            // prints 0.
            sb.append(ijkPlayer.getPacketReadTries() <= 0 ? 0 : (int) (ijkPlayer.getReadEAGAIN() * 10000.0 / ijkPlayer.getPacketReadTries())).append("/10000\n");

            sb.append("LIVE_DELAY = ").append(stats.liveDelay <= 0 ? "N/A" : String.valueOf(stats.liveDelay)).append(" ms\n");
        }

        return sb.toString();
    }

    /**
     * The configured chasing policy is used only when useSharedService is true; otherwise the
     * constant 1 policy is used.
     */
    public IKewlPlayerChasingPolicy getChasingPolicy() {
        if (useSharedService) {
            return this.chasingPolicy;
        }

        return this.defaultChasingPolicy;
    }

    public void setAudioDataListener(IjkMediaPlayer.OnAudioDataOutputListener l) {
        this.audioDataListener = l;
    }

    @Override
    public void onAudioDataOutput(int sampleRate, int channel, ByteBuffer data) {
        if (audioDataListener != null)
            audioDataListener.onAudioDataOutput(sampleRate, channel, data);
    }

    /**
     * Only two channel-layout values are recognised. Any other layout, or no player, returns 0.
     */
    public int getAudioChannel() {
        if (mediaPlayer == null) {
            return 0;
        }

        if (4L == mediaPlayer.getMediaInfo().mMeta.mAudioStream.mChannelLayout) {
            return 1;
        } else if (3L == mediaPlayer.getMediaInfo().mMeta.mAudioStream.mChannelLayout) {
            return 2;
        }

        return 0;
    }

    public int getAudioSampleRate() {
        if (mediaPlayer == null) {
            return 0;
        }

        return mediaPlayer.getMediaInfo().mMeta.mAudioStream.mSampleRate;
    }

    /**
     * onEnded comes from completion, and onPaused only when a playing player is paused. onStarted
     * fires on every start call.
     */
    public interface OnPlayListener {

        void onEnded();

        void onPaused();

        void onStarted();
    }

    public void setOnPlayListener(OnPlayListener listener) {
        this.playListener = listener;
    }
}

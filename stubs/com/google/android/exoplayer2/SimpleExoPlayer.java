// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): the player. It has no decoders, so it plays
// nothing: preparing a source ends in onPlayerError (and the idle state); positions and durations stay 0.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);
    private SeekParameters seekParameters = SeekParameters.DEFAULT;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Unlike ExoPlayer, which loads and plays the source, this only posts to the main thread one
     * renderer error and then STATE_IDLE for each listener.
     */
    public void prepare(MediaSource mediaSource) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ExoPlaybackException error = ExoPlaybackException.createForRenderer(new IllegalStateException("No decoder available"));
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                    listener.onPlayerStateChanged(playWhenReady, STATE_IDLE);
                }
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public void seekTo(long positionMs) {
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters == null ? SeekParameters.DEFAULT : seekParameters;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    /**
     * Only drops a posted prepare error not yet delivered; unlike ExoPlayer, no listener hears of
     * the stop.
     */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    public long getCurrentPosition() {
        return 0;
    }

    public long getContentPosition() {
        return 0;
    }

    public long getDuration() {
        return 0;
    }
}

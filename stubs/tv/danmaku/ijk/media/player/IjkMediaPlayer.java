// Stand-in for ijkplayer (tv.danmaku.ijk.media.player, a native player, not served by any registry): the player. Its native engine is not there, so it
// plays nothing: prepareAsync answers through the error listener (MEDIA_ERROR_UNSUPPORTED), no frame or audio
// is produced and every statistic is 0.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.Map;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV32 = 0x32335652;
    public interface OnAudioDataOutputListener {
        void onAudioDataOutput(int sampleRate, int channels, ByteBuffer data);
    }

    public interface OnNativeInvokeListener {
        boolean onNativeInvoke(int what, Bundle args);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private OnNativeInvokeListener onNativeInvokeListener;
    private OnAudioDataOutputListener onAudioDataOutputListener;
    private String dataSource;
    private boolean looping;

    /**
     * Ignores the loader and loads nothing, whereas ijkplayer loads its native libraries through
     * it.
     */
    public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    }

    public static void native_setLogLevel(int level) {
    }

    public static void native_profileBegin(String libName) {
    }

    /**
     * Options are dropped here, whereas ijkplayer hands them to its native engine.
     */
    public void setOption(int category, String name, String value) {
    }

    public void setOption(int category, String name, long value) {
    }

    public void setOnNativeInvokeListener(OnNativeInvokeListener listener) {
        onNativeInvokeListener = listener;
    }

    public void setOnAudioDataOutputListener(OnAudioDataOutputListener listener) {
        onAudioDataOutputListener = listener;
    }

    public void _setPlayCache(long cacheMs) {
    }

    public void _setForceDisplay() {
    }

    public long getCurrentTime() {
        return 0;
    }

    /** Copies the last decoded frame into buffer; there is none, so 0 bytes. */
    public int getLastFrame(byte[] buffer) {
        return 0;
    }

    public long getVideoCachedDuration() {
        return 0;
    }

    public long getVideoCachedPackets() {
        return 0;
    }

    public long getVideoCachedBytes() {
        return 0;
    }

    public long getAudioCachedDuration() {
        return 0;
    }

    public long getAudioCachedPackets() {
        return 0;
    }

    public long getAudioCachedBytes() {
        return 0;
    }

    public float getVideoOutputFramesPerSecond() {
        return 0;
    }

    public float getVideoDecodeFramesPerSecond() {
        return 0;
    }

    public long getAudioPacketCount() {
        return 0;
    }

    public long getAudioPacketSize() {
        return 0;
    }

    public long getAudioPacketAbandonCount() {
        return 0;
    }

    public long getAudioPacketAbandonSize() {
        return 0;
    }

    public long getVideoPacketCount() {
        return 0;
    }

    public long getVideoPacketSize() {
        return 0;
    }

    public long getVideoPacketAbandonCount() {
        return 0;
    }

    public long getVideoPacketAbandonSize() {
        return 0;
    }

    public long getReadEAGAIN() {
        return 0;
    }

    public long getPacketReadTries() {
        return 0;
    }

    public long getPacketReadLoops() {
        return 0;
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
    }

    public void setSurface(android.view.Surface surface) {
    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        dataSource = uri == null ? null : uri.toString();
    }

    @Override
    public void setDataSource(String path) {
        dataSource = path;
    }

    @Override
    public void prepareAsync() {
        // The error is posted to the main looper, so it arrives only after this call returns. The
        // listener is read when the post runs, so a listener set just after this call still gets
        // the error, and release() cancels a post that has not run yet. No prepared, size, info or
        // completion callback ever comes, unlike ijkplayer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onErrorListener != null) {
                    onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED);
                }
            }
        });
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public int getVideoWidth() {
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void seekTo(long msec) {
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void release() {
        // Cancels an error from prepareAsync that has not been delivered yet; there is no native
        // player to free, unlike ijkplayer's release.
        handler.removeCallbacksAndMessages(null);
        reset();
    }

    @Override
    public void reset() {
        dataSource = null;
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
    }

    @Override
    public MediaInfo getMediaInfo() {
        return new MediaInfo();
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public int getVideoSarNum() {
        return 0;
    }

    @Override
    public int getVideoSarDen() {
        return 0;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }
}

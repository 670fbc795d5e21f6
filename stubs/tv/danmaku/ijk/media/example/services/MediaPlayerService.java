// Stand-in for the ijkplayer sample app (tv.danmaku.ijk.media.example, never published): the service that keeps one
// player alive in the background. intentToStart(context) starts it, setMediaPlayer(player) hands it the player to
// keep (null: none), getMediaPlayer() gives it back.
package tv.danmaku.ijk.media.example.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MediaPlayerService extends Service {
    private static IMediaPlayer mediaPlayer;

    public static void intentToStart(Context context) {
        context.startService(new Intent(context, MediaPlayerService.class));
    }

    public static void setMediaPlayer(IMediaPlayer player) {
        if (mediaPlayer != null && mediaPlayer != player) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        mediaPlayer = player;
    }

    public static IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

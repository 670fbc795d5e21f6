// Stand-in for the ijkplayer sample app (tv.danmaku.ijk.media.example, never published; the first commit calls it
// under shrunk member names): the service that keeps one player alive in the background. a(context) starts it,
// a(player) hands it the player to keep (null: none), a() gives the kept player back.
package tv.danmaku.ijk.media.example.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class MediaPlayerService extends Service {
    private static IMediaPlayer mediaPlayer;

    public static void a(Context context) {
        context.startService(new Intent(context, MediaPlayerService.class));
    }

    public static void a(IMediaPlayer player) {
        if (mediaPlayer != null && mediaPlayer != player) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        mediaPlayer = player;
    }

    public static IMediaPlayer a() {
        return mediaPlayer;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

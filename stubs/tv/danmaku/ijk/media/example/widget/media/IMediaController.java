// Stand-in for the ijkplayer sample app widgets (tv.danmaku.ijk.media.example, never published; the first commit calls
// them under shrunk member names): a media controller the video view drives.
package tv.danmaku.ijk.media.example.widget.media;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
    void hide();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);
}

// Stand-in for the ijkplayer sample app widgets (tv.danmaku.ijk.media.example, never published; the first commit calls
// them under shrunk member names): a view that gives the player a surface. a(w, h)
// sets the video size, b(num, den) its sample aspect ratio, a() tells whether the player must wait for the
// surface to take the video size, a(callback) / b(callback) add / remove a surface callback.
package tv.danmaku.ijk.media.example.widget.media;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface IRenderView {
    int AR_ASPECT_FIT_PARENT = 0;
    int AR_ASPECT_FILL_PARENT = 1;

    View getView();

    boolean a();

    void a(int videoWidth, int videoHeight);

    void b(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    void setVideoLand(boolean land);

    void setAspectRatio(int aspectRatio);

    ISurfaceHolder getSurfaceHolder();

    void a(IRenderCallback callback);

    void b(IRenderCallback callback);

    /** The surface of a render view: a() is its view, a(player) binds the player to it. */
    interface ISurfaceHolder {
        void a(IMediaPlayer mp);

        IRenderView a();
    }

    /** a(holder, w, h): the surface changed size; a(holder): it was created; b(holder): it was destroyed. */
    interface IRenderCallback {
        void a(ISurfaceHolder holder, int width, int height);

        void a(ISurfaceHolder holder);

        void b(ISurfaceHolder holder);
    }
}

// Stand-in for the ijkplayer sample app widgets (tv.danmaku.ijk.media.example, never published): a view that gives
// the player a surface.
package tv.danmaku.ijk.media.example.widget.media;

import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface IRenderView {
    int AR_ASPECT_FIT_PARENT = 0;
    int AR_ASPECT_FILL_PARENT = 1;

    View getView();

    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setVideoRotation(int degree);

    void setVideoLand(boolean land);

    void setAspectRatio(int aspectRatio);

    ISurfaceHolder getSurfaceHolder();

    void addRenderCallback(IRenderCallback callback);

    void removeRenderCallback(IRenderCallback callback);

    /** The surface of a render view. */
    interface ISurfaceHolder {
        void bindToMediaPlayer(IMediaPlayer mp);

        IRenderView getRenderView();
    }

    /** The surface changed size, was created, was destroyed. */
    interface IRenderCallback {
        void onSurfaceChanged(ISurfaceHolder holder, int width, int height);

        void onSurfaceCreated(ISurfaceHolder holder);

        void onSurfaceDestroyed(ISurfaceHolder holder);
    }
}

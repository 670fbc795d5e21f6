package com.cmcm.vcall;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.tencent.av.opengl.GraphicRendererMgr;
import com.tencent.av.opengl.ui.GLView;

/**
 * One video slot of a call, drawn in the AV SDK's GL root view: which member's video it shows
 * (identifier, source type), whether it is muted, mirrored or still loading, and its background.
 * The first frame of a member is told to firstFrameListener once per setRender.
 */
public class GLVideoView extends GLView {

    public interface FirstFrameListener {
        void onFirstFrame(String identifier);
    }

    public FirstFrameListener firstFrameListener;
    public int videoSrcType;
    public boolean muted;
    public boolean mirror;
    public boolean loading;
    public int backgroundColor;
    public Bitmap background;

    private final Context context;
    private final GraphicRendererMgr rendererMgr;
    /** elapsedRealtime when the current member's first frame came, 0 before. */
    private long firstFrameTime;

    public GLVideoView(Context context, GraphicRendererMgr rendererMgr) {
        this.context = context;
        this.rendererMgr = rendererMgr;
    }

    public void setRender(String identifier, int videoSrcType) {
        this.identifier = identifier;
        this.videoSrcType = videoSrcType;
        this.firstFrameTime = 0;
        invalidate();
    }

    public void clearRender() {
        this.identifier = null;
        this.videoSrcType = 0;
        this.firstFrameTime = 0;
        invalidate();
    }

    /** Called when a frame of the member shown here arrives; the first one is reported. */
    public void onFrame() {
        if (firstFrameTime == 0) {
            firstFrameTime = SystemClock.elapsedRealtime();
            loading = false;
            if (firstFrameListener != null) {
                firstFrameListener.onFirstFrame(identifier);
            }
        }
    }

    /** How long the current member's video has shown, in ms; 0 before its first frame. */
    public long getTime() {
        return firstFrameTime == 0 ? 0 : SystemClock.elapsedRealtime() - firstFrameTime;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        invalidate();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        invalidate();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
        this.background = null;
        invalidate();
    }

    public void setBackground(Bitmap bitmap) {
        this.background = bitmap;
        invalidate();
    }

    public void reset() {
        muted = false;
        mirror = false;
        loading = false;
        background = null;
        firstFrameTime = 0;
    }

    public void release() {
        firstFrameListener = null;
        background = null;
    }
}

/*
 * Holds a Surface and its size from surface callbacks, and hands them out only while an atomic
 * started flag is set. surfaceReady stores the surface and size, then starts. surfaceDestroyed
 * stops and clears the fields, but only for the surface currently held. While stopped, the getters
 * report null and zero size even if a surface is still stored. The other processor callbacks have
 * empty bodies.
 */
package com.ralviria.recordlib.service.model.processor;

import android.view.Surface;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;

import java.util.concurrent.atomic.AtomicBoolean;

public class SurfaceWrapper implements SurfaceProcessor {
    protected Surface mSurface = null;
    protected int mWidth = 0;
    protected int mHeight = 0;
    /**
     * Written by start/stop and read by every getter; being atomic, a getter that sees true also
     * sees the fields assigned before start().
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);

    public void surfaceReady(Surface surface, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
        // The fields are assigned before start() sets the flag, so a getter that observes the
        // started state gets the new surface and size rather than the old ones.
        start();
    }

    public void surfaceDestroyed(Surface surface) {
        // A null surface or one that does not equal the stored surface is ignored, so a late
        // destroy callback for an older surface leaves the current one running.
        if (surface != null && surface.equals(mSurface)) {
            stop();
            mSurface = null;
            mWidth = 0;
            mHeight = 0;
        }
    }

    @Override
    public void start() {
        mStarted.set(true);
    }

    @Override
    public void stop() {
        mStarted.set(false);
    }

    @Override
    public Surface getSurface() {
        // For example, after stop() without surfaceDestroyed the surface is still stored, but this
        // returns null until start() is called again.
        return mStarted.get() ? mSurface : null;
    }

    @Override
    public int getWidth() {
        return mStarted.get() ? mWidth : 0;
    }

    @Override
    public int getHeight() {
        return mStarted.get() ? mHeight : 0;
    }

    @Override
    public void enable(boolean enable) {

    }

    @Override
    public void proceed() {

    }

    @Override
    public void cancel(boolean succeed) {

    }

    @Override
    public void cancel() {

    }

    @Override
    public void suspend() {

    }

    @Override
    public void addFrameListener(Frame.Listener listener) {

    }

    @Override
    public void removeFrameListener(Frame.Listener listener) {

    }

    @Override
    public void addQosListener(int frameCount, Processor.QosManager.StatsInfoListener listener) {

    }

    @Override
    public void removeQosListener(Processor.QosManager.StatsInfoListener listener) {

    }

    @Override
    public void setInfoListener(Processor.InfoListener listener) {

    }

    @Override
    public void setFrameDropping(Frame.Dropping dropping) {

    }

    @Override
    public void onNewFrame(final Frame frame) {

    }

    @Override
    public void onSurfaceUpdated(long surfaceTexture) {

    }

    @Override
    public void onSurfaceFailed() {

    }

}

/*
 * Captures one rendered frame as a Bitmap by attaching a one-shot offscreen snapshotter to a
 * GLRenderer. generateScreenShotsPicture registers the snapshotter as a frame listener, starts it
 * and asks the renderer to draw once. On success or failure, the delegate first reports to the
 * caller's callback, then stops the snapshotter and detaches it from the renderer.
 */
package com.ralviria.recordlib.service.model.processor;

import android.graphics.Bitmap;

/**
 * 通过离屏 SurfaceShot 截取一帧渲染画面
 */
public class GenerateOffscreenSurfaceShot {
    /**
     * 接口回调生成预览截图的数据
     */
    public interface Callback {

    	/**
    	 * 
    	 * @param img 图片数据
    	 * @param timestamp 时间戳
    	 */
        void screenShotTaken(Bitmap img, long timestamp);

    	/**
    	 * 获取失败
    	 */
        void snapShotFailed();
    }

    /**
     * Holds the snapshotter from the most recent call; each new call overwrites it.
     */
    OffscreenSurfaceSnapShot snapShotter;

    /**
     * @param renderer : GLRenderer instance
     * @param width : width of required bitmap to snapshot
     * @param height : height of required bitmap to snapshot
     * @param callback : notify callback
     */
    public void generateScreenShotsPicture(final GLRenderer renderer, int width, int height,
                                           final Callback callback) {
        // Invalid arguments return silently, without calling either callback method.
        if (renderer == null || callback == null || width <= 0 || height <= 0) {
            return;
        }

        // The one-element array lets the delegate reach the snapshotter, which is created only
        // after the delegate object itself.
        final OffscreenSurfaceSnapShot[] own = new OffscreenSurfaceSnapShot[1];
        snapShotter = own[0] = new OffscreenSurfaceSnapShot(renderer, width, height,
                new OffscreenSurfaceSnapShot.SnapshotDelegate() {

                    @Override
                    public void snapShotTaken(Bitmap bitmap, long pts) {
                        callback.screenShotTaken(bitmap, pts);
                        own[0].stop();
                        renderer.removeFrameListener(own[0]);
                    }

                    @Override
                    public boolean shouldTakeSnapshot(long pts) {
                        // Accepts the first frame offered, which makes the capture one-shot.
                        return true;
                    }

                    @Override
                    public void snapShotFailed() {
                        callback.snapShotFailed();
                        own[0].stop();
                        renderer.removeFrameListener(own[0]);
                    }
                });
        // The listener is added and started before doDisplayOnce, so that it is already in place
        // when the requested frame is drawn.
        renderer.addFrameListener(snapShotter);
        snapShotter.start();
        renderer.doDisplayOnce(snapShotter);
    }

}

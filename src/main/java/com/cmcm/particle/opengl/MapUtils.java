package com.cmcm.particle.opengl;

import android.graphics.PointF;

/**
 * Maps points between the camera frame and GL space.
 */
public class MapUtils {

    /**
     * A pixel of a frame of the given size to GL coordinates: x and y in -1..1, y up.
     */
    public static PointF mapOriPoint(int frameWidth, int frameHeight, PointF p) {
        if (frameWidth <= 0 || frameHeight <= 0) {
            return new PointF(p.x, p.y);
        }
        return new PointF(p.x / frameWidth * 2f - 1f, 1f - p.y / frameHeight * 2f);
    }
}

package com.ralviria.recordlib.service.model.processor;

import android.view.Surface;

import com.ralviria.recordlib.service.model.base.Processor;

/**
 * A processor that takes its input through a Surface: the renderer draws into getSurface() at
 * the given size, then tells it a frame was drawn (with its timestamp) or that drawing failed.
 */
public interface SurfaceProcessor extends Processor {

    Surface getSurface();

    int getWidth();

    int getHeight();

    void onSurfaceUpdated(long timestamp);

    void onSurfaceFailed();
}

package com.cmcm.user.lib_zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * The camera settings of the scan page: the preview format, the screen size and the preview size
 * chosen for it, no flash and a slight zoom where the camera offers them.
 */
public final class CameraConfigurationManager {

    private static final int TEN_DESIRED_ZOOM = 27;

    public final Context context;
    public int previewFormat;
    public String previewFormatString;
    public Point screenResolution;
    public Point cameraResolution;

    CameraConfigurationManager(Context context) {
        this.context = context;
    }

    /**
     * The supported preview size closest to the screen's (both in landscape); the screen size
     * itself, rounded to multiples of 8, when the camera lists none.
     */
    public static Point getCameraResolution(Camera.Parameters parameters, Point screenResolution) {
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes == null || sizes.isEmpty()) {
            return new Point((screenResolution.x >> 3) << 3, (screenResolution.y >> 3) << 3);
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - screenResolution.x) + Math.abs(size.height - screenResolution.y);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return new Point(best.width, best.height);
    }

    public static void setFlash(Camera.Parameters parameters) {
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    public static void setZoom(Camera.Parameters parameters) {
        if (!parameters.isZoomSupported()) {
            return;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        if (ratios == null) {
            return;
        }
        // Zoom ratios are in hundredths; the largest step not above 2.7x is taken.
        int zoom = 0;
        for (int i = 0; i < ratios.size() && i <= parameters.getMaxZoom(); i++) {
            if (ratios.get(i) <= TEN_DESIRED_ZOOM * 10) {
                zoom = i;
            }
        }
        parameters.setZoom(zoom);
    }
}

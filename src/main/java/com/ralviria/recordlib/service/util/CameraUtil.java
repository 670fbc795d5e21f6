/*
 * Converts between screen rotation, camera sensor orientation and recorder rotation in degrees,
 * reading the sensor angle and facing from Camera.CameraInfo; results fall in 0 to 359.
 */
package com.ralviria.recordlib.service.util;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

public class CameraUtil {

    public static int getMediaRecordRotation(int displayOrientation, int orientation, boolean mirror) {
        int rotation = displayOrientation + orientation;
        // Mirroring adds a half turn only for a non-zero multiple of 90. Example: display 90,
        // orientation 90 and mirror give 360, reduced to 0; without mirror, 180.
        if ((mirror) && (orientation != 0) && (orientation % 90 == 0)) {
            rotation = rotation + 180;
        }
        return rotation % 360;
    }

    public static int getDisplayOrientation(Activity activity, int cameraId, boolean mirror) {
        // See android.hardware.Camera.setDisplayOrientation for
        // documentation.
        int displayRotation = getDisplayOrientation(getDisplayRotation(activity), cameraId);
        getDisplayOrientation(0, cameraId);
        return (((mirror) ? displayRotation + 180 : displayRotation)) % 360;
    }

    public static int getDisplayOrientation(int degrees, int cameraId) {
        // See android.hardware.Camera.setDisplayOrientation for documentation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
            // Front camera example: sensor 270 and degrees 90 give 0, then 360 minus 0 wraps to 0;
            // back camera with sensor 90 and degrees 90 gives 0.
            result = (360 - result) % 360; // compensate the mirror
        } else { // back-facing
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    public static int getCameraOrientation(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    private static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }
}

/*
 * Sets the flash mode of the camera held by CameraManager.get(), choosing torch or off from a flag
 * and applying it only when the camera lists that mode as supported. Both public entry points pass
 * false, so the mode they request is FLASH_MODE_OFF. A missing manager or camera makes either call
 * do nothing.
 */
package com.cmcm.user.lib_zxing.camera;

import android.hardware.Camera;

import java.util.List;

/**
 * Keeps the camera's light off while the scan page uses the camera.
 */
public final class FlashlightManager {

    public static void enableFlashlight() {
        setFlashlight(false);
    }

    public static void disableFlashlight() {
        setFlashlight(false);
    }

    /**
     * A device with no flash can return null from getSupportedFlashModes, so the null check keeps
     * the call from failing there.
     */
    private static void setFlashlight(boolean active) {
        CameraManager manager = CameraManager.get();
        Camera camera = manager != null ? manager.camera : null;
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        String mode = active ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}

package com.cmcm.user.lib_zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;

import com.cmcm.shorts.R;

/**
 * The one camera of the scan page: the fragment opens and configures it, this starts the
 * preview, hands preview frames to the decode thread and asks for auto focus, and keeps the
 * framing rectangle (where on the screen a code is looked for).
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    // The framing rectangle's size and left edge on the screen (ViewfinderView sets them; a left
    // of -1 centers it), and what the last mapping to the camera used.
    public static int innerRectLeft = -1;
    public static int innerRectWidth;
    public static int innerRectHeight;
    public static int frameWidth;
    public static int frameHeight;
    public static int oldRectLeft;
    public static int oldRectRight;
    public static int oldRectTop;
    public static int oldRectBottom;
    public static int cameraResolutionX;
    public static int cameraResolutionY;
    public static int screenResolutionX;
    public static int screenResolutionY;

    public final CameraConfigurationManager configManager;
    public Camera camera;
    public boolean initialized;
    public boolean previewing;
    /** Before Cupcake (SDK 3) a one-shot preview callback could not be used. */
    public final boolean useOneShotPreviewCallback;
    public final PreviewCallback previewCallback;
    public final AutoFocusCallback autoFocusCallback;
    /** The framing rectangle in camera preview coordinates, cached by the decode handler. */
    public Rect framingRect;
    private Rect screenFramingRect;

    public static void init(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.configManager = new CameraConfigurationManager(context);
        useOneShotPreviewCallback = Integer.parseInt(Build.VERSION.SDK) > 3;
        previewCallback = new PreviewCallback(configManager, useOneShotPreviewCallback);
        autoFocusCallback = new AutoFocusCallback();
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /** Hands the next preview frame to handler as a decode message. */
    public void requestPreviewFrame(Handler handler) {
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, R.id.decode);
            if (useOneShotPreviewCallback) {
                camera.setOneShotPreviewCallback(previewCallback);
            } else {
                camera.setPreviewCallback(previewCallback);
            }
        }
    }

    /** Asks for one auto focus pass, reported to handler as an auto_focus message. */
    public void requestAutoFocus(Handler handler) {
        if (camera != null && previewing) {
            autoFocusCallback.setHandler(handler, R.id.auto_focus);
            try {
                camera.autoFocus(autoFocusCallback);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /** The framing rectangle on the screen; null until the screen size is known. */
    public Rect getFramingRect() {
        Point screenResolution = configManager.screenResolution;
        if (screenResolution == null) {
            return null;
        }
        if (screenFramingRect == null) {
            frameWidth = innerRectWidth;
            frameHeight = innerRectHeight;
            int leftOffset = innerRectLeft != -1 ? innerRectLeft : (screenResolution.x - frameWidth) / 2;
            int topOffset = (screenResolution.y - frameHeight) / 2;
            screenFramingRect = new Rect(leftOffset, topOffset, leftOffset + frameWidth, topOffset + frameHeight);
        }
        return screenFramingRect;
    }
}

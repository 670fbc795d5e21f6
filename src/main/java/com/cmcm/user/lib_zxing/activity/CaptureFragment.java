/*
 * Shows a camera preview in a fragment and drives barcode decoding through CaptureActivityHandler
 * and the shared CameraManager singleton. The camera opens only after the preview surface exists.
 * surfaceCreated registers a one-shot draw listener, and 300 ms after the first draw, initCamera
 * opens and configures the camera if the surface is still there, starts the preview, and creates
 * or resumes the handler. surfaceDestroyed stops the preview and releases the camera, so the next
 * surface reopens it. onDestroy detaches callbacks and stops the decode thread. CameraManager.init
 * in onCreate runs before any CameraManager.get() call here.
 */
package com.cmcm.user.lib_zxing.activity;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.lib_zxing.camera.CameraConfigurationManager;
import com.cmcm.user.lib_zxing.camera.CameraManager;
import com.cmcm.user.lib_zxing.camera.FlashlightManager;
import com.cmcm.user.lib_zxing.decoding.CaptureActivityHandler;
import com.cmcm.user.lib_zxing.decoding.InactivityTimer;
import com.cmcm.user.lib_zxing.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;

import java.io.IOException;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class CaptureFragment extends BaseFra implements SurfaceHolder.Callback {
    protected final String tag = "CaptureFragment";
    /**
     * Created by the first successful initCamera and reused by later ones. onDestroy marks it DONE
     * and sets it to null, and restartDecoding does nothing while it is null.
     */
    public CaptureActivityHandler handler;
    public ViewfinderView viewfinderView;
    public InactivityTimer inactivityTimer;
    public CodeUtils.AnalyzeCallback analyzeCallback;
    protected boolean cameraBusy = false;
    protected boolean decodeEnabled = false;
    /**
     * True between surfaceCreated and surfaceDestroyed; the delayed camera start checks it, so no
     * camera is opened for a surface that went away during the 300 ms wait.
     */
    private boolean surfaceReady;
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private SurfaceHolder surfaceHolder;
    /**
     * The holder last passed to surfaceCreated, used by the delayed initCamera; surfaceHolder is
     * the preview view's own holder, which registers this fragment for the callbacks.
     */
    private SurfaceHolder holder;
    private SurfaceView previewView;
    private boolean resumed;
    /**
     * This fragment's reference to the open camera, taken after initCamera succeeds;
     * surfaceDestroyed uses it to stop the preview before CameraManager's camera is released.
     */
    private Camera camera;
    ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
        @Override
        public void onDraw() {
            // Removes itself first, so only the first draw after registration schedules a camera
            // start.
            mRootView.getViewTreeObserver().removeOnDrawListener(drawListener);
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (surfaceReady) {
                        initCamera(holder);
                    }
                }
            }, 300);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraManager.init(getActivity().getApplication());
        surfaceReady = false;
        inactivityTimer = new InactivityTimer(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            int layoutId = bundle.getInt("layout_id");
            // When arguments are present, only layout_id -1 falls through to the default layout,
            // and a missing key reads as 0. A custom layout gets none of the wiring below, so no
            // surface callback is registered and this fragment never starts the camera.
            if (layoutId != -1) {
                mRootView = inflater.inflate(layoutId, null);
            }
        }
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_capture, null);
            viewfinderView = (ViewfinderView) mRootView.findViewById(R.id.viewfinder_view);
            previewView = (SurfaceView) mRootView.findViewById(R.id.preview_view);
            surfaceHolder = previewView.getHolder();
            surfaceHolder.addCallback(this);
            // Newer platform versions ignore push buffers; older ones need them for camera
            // preview.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        return mRootView;
    }

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Rewinds the finished player to the start so it can play again.
            mediaPlayer.seekTo(0);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each resume, so a handler created afterwards gets null formats and a null
        // character set.
        decodeFormats = null;
        characterSet = null;
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        inactivityTimer.cancel();
        inactivityTimer.executor.shutdown();
        // Detaches the preview and autofocus callbacks before the decode thread stops, so no frame
        // or focus result goes to a handler that is being torn down.
        CameraManager.get().previewCallback.setHandler(null, 0);
        CameraManager.get().autoFocusCallback.setHandler(null, 0);
        if (mRootView != null) {
            mRootView.getViewTreeObserver().removeOnDrawListener(drawListener);
        }
        if (handler != null) {
            handler.state = CaptureActivityHandler.State.DONE;
            CameraManager cameraManager = CameraManager.get();
            if (cameraManager.camera != null && cameraManager.previewing) {
                if (!cameraManager.useOneShotPreviewCallback) {
                    cameraManager.camera.setPreviewCallback(null);
                }
                cameraManager.camera.stopPreview();
                cameraManager.previewCallback.setHandler(null, 0);
                cameraManager.autoFocusCallback.setHandler(null, 0);
                cameraManager.previewing = false;
            }
            // Asks the decode thread to quit through its own handler, and join blocks the main
            // thread until it has exited. Pending results are removed only afterwards, so none
            // arrive once handler is null.
            Message.obtain(handler.decodeThread.getHandler(), R.id.quit).sendToTarget();
            try {
                handler.decodeThread.join();
            } catch (InterruptedException e) {
            }
            handler.removeMessages(R.id.decode_succeeded);
            handler.removeMessages(R.id.decode_failed);
            handler = null;
        }
    }

    public final void restartDecoding() {
        if (null != handler) {
            handler.restartPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!surfaceReady) {
            surfaceReady = true;
        }
        this.holder = holder;
        // Removing before adding keeps at most one registration of the listener when the surface
        // is created again.
        mRootView.getViewTreeObserver().removeOnDrawListener(drawListener);
        mRootView.getViewTreeObserver().addOnDrawListener(drawListener);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        /************************* close ************************************/
        if (camera != null)
            if (camera != null && CameraManager.get().previewing) {
                // Clears the per-frame callback only when one-shot preview callbacks are not in
                // use, then stops the preview through this fragment's camera reference.
                if (!CameraManager.get().useOneShotPreviewCallback) {
                    camera.setPreviewCallback(null);
                }
                camera.stopPreview();
                CameraManager.get().previewing = false;
            }
        CameraManager cameraManager = CameraManager.get();
        // Releasing and nulling CameraManager's camera makes the next initCamera take the
        // open-and-configure branch again; the flash is turned off before the release.
        if (cameraManager.camera != null) {
            FlashlightManager.disableFlashlight();
            cameraManager.camera.release();
            cameraManager.camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        new StringBuilder("begin initCamera: ").append(System.currentTimeMillis());
        try {
            CameraManager cameraManager = CameraManager.get();
            // With no open camera, opens the default camera and configures it. Camera.open returns
            // null when there is no back-facing camera; that becomes an IOException, which ends
            // the method without creating a handler.
            if (cameraManager.camera == null) {
                cameraManager.camera = Camera.open();
                if (cameraManager.camera == null) {
                    throw new IOException();
                }
                cameraManager.camera.setPreviewDisplay(surfaceHolder);
                // Screen size and camera resolution are worked out once per CameraManager; later
                // opens reuse the stored cameraResolution.
                if (!cameraManager.initialized) {
                    cameraManager.initialized = true;
                    CameraConfigurationManager configManager = cameraManager.configManager;
                    Camera.Parameters parameters = cameraManager.camera.getParameters();
                    configManager.previewFormat = parameters.getPreviewFormat();
                    configManager.previewFormatString = parameters.get("preview-format");
                    new StringBuilder("Default preview format: ").append(configManager.previewFormat).append('/').append(configManager.previewFormatString);
                    Display display = ((WindowManager) configManager.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    configManager.screenResolution = new Point(display.getWidth(), display.getHeight());
                    new StringBuilder("Screen resolution: ").append(configManager.screenResolution);
                    // the camera works in landscape, so the longer side is used as x
                    Point screenResolutionForCamera = new Point();
                    screenResolutionForCamera.x = configManager.screenResolution.x;
                    screenResolutionForCamera.y = configManager.screenResolution.y;
                    // Example: a portrait 1080x1920 screen swaps to x 1920, y 1080; a landscape
                    // screen keeps its values.
                    if (configManager.screenResolution.x < configManager.screenResolution.y) {
                        screenResolutionForCamera.x = configManager.screenResolution.y;
                        screenResolutionForCamera.y = configManager.screenResolution.x;
                    }
                    new StringBuilder("screenX:").append(screenResolutionForCamera.x).append("   screenY:").append(screenResolutionForCamera.y);
                    configManager.cameraResolution = CameraConfigurationManager.getCameraResolution(parameters, screenResolutionForCamera);
                    new StringBuilder("Camera resolution: ").append(configManager.screenResolution);
                }
                CameraConfigurationManager configManager = cameraManager.configManager;
                Camera openedCamera = cameraManager.camera;
                Camera.Parameters parameters = openedCamera.getParameters();
                new StringBuilder("Setting preview size: ").append(configManager.cameraResolution);
                parameters.setPreviewSize(configManager.cameraResolution.x, configManager.cameraResolution.y);
                parameters.setRotation(0);
                CameraConfigurationManager.setFlash(parameters);
                CameraConfigurationManager.setZoom(parameters);
                // Rotates the landscape preview to upright on a portrait screen: 90 degrees for
                // most devices, 270 for the one model named here.
                if ("Nexus 5X".equals(Build.MODEL)) {
                    openedCamera.setDisplayOrientation(270);
                } else {
                    openedCamera.setDisplayOrientation(90);
                }
                openedCamera.setParameters(parameters);
                FlashlightManager.enableFlashlight();
            } else {
                // With the camera already open, only the preview surface is rebound; parameters
                // and flash stay as set before.
                cameraManager.camera.setPreviewDisplay(surfaceHolder);
            }
            camera = CameraManager.get().camera;
            CameraManager.get().startPreview();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        }
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet, viewfinderView);
        } else {
            // An existing handler is put back into PREVIEW and asked for a fresh frame to decode
            // and an autofocus, and its viewfinder's result bitmap is cleared.
            handler.state = CaptureActivityHandler.State.PREVIEW;
            CameraManager.get().requestPreviewFrame(handler.decodeThread.getHandler());
            CameraManager.get().requestAutoFocus(handler);
            handler.fragment.viewfinderView.clearResultBitmap();
        }
        new StringBuilder("after initCamera: ").append(System.currentTimeMillis());
    }
}

// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): the camera and video frames. No camera is
// driven and no frame is delivered: the enable/switch calls answer with a failure.
package com.tencent.av.sdk;

import java.nio.ByteBuffer;

public class AVVideoCtrl {
    public static class VideoFrame {
        public byte[] data;
        public int dataLen;
        public int width;
        public int height;
        public int rotate;
        public int videoFormat;
        public String identifier;
        public int srcType;
        public long timeStamp;
    }

    public static class VideoFrameWithByteBuffer {
        public ByteBuffer data;
        public int dataLen;
        public int width;
        public int height;
        public int rotate;
        public int videoFormat;
        public String identifier;
        public int srcType;
        public long timeStamp;
    }

    public abstract static class EnableExternalCaptureCompleteCallback {
        protected void onComplete(boolean enable, int result) {
        }
    }

    public abstract static class EnableCameraCompleteCallback {
        protected void onComplete(boolean enable, int result) {
        }
    }

    public abstract static class SwitchCameraCompleteCallback {
        protected void onComplete(int cameraId, int result) {
        }
    }

    public abstract static class CameraPreviewChangeCallback {
        protected void onCameraPreviewChangeCallback(int cameraId) {
        }
    }

    public abstract static class LocalVideoPreProcessCallback {
        protected void onFrameReceive(VideoFrame frame) {
        }
    }

    public abstract static class RemoteVideoPreviewCallbackWithByteBuffer {
        protected void onFrameReceive(VideoFrameWithByteBuffer frame) {
        }
    }

    AVVideoCtrl() {
    }

    public int enableExternalCapture(boolean enable, boolean isLocalPreview, EnableExternalCaptureCompleteCallback callback) {
        if (callback != null) {
            callback.onComplete(enable, AVError.AV_ERR_FAILED);
        }
        return AVError.AV_ERR_FAILED;
    }

    /**
     * The callback runs synchronously, before the same failure code is returned, so a caller
     * expecting a later answer gets it during the call. The SDK turns the camera on or off and
     * answers afterwards.
     */
    public int enableCamera(int cameraId, boolean enable, EnableCameraCompleteCallback callback) {
        if (callback != null) {
            callback.onComplete(enable, AVError.AV_ERR_FAILED);
        }
        return AVError.AV_ERR_FAILED;
    }

    public int switchCamera(int cameraId, SwitchCameraCompleteCallback callback) {
        if (callback != null) {
            callback.onComplete(cameraId, AVError.AV_ERR_FAILED);
        }
        return AVError.AV_ERR_FAILED;
    }

    /**
     * Every argument is ignored and AV_ERR_FAILED is returned; the SDK feeds the frame into the
     * external-capture video stream.
     */
    public int fillExternalCaptureFrame(byte[] data, int dataLen, int width, int height, int rotate, int srcType, int format) {
        return AVError.AV_ERR_FAILED;
    }

    public void setRemoteVideoPreviewCallbackWithByteBuffer(RemoteVideoPreviewCallbackWithByteBuffer callback) {
    }

    public void setLocalVideoPreProcessCallback(LocalVideoPreProcessCallback callback) {
    }

    public void setCameraPreviewChangeCallback(CameraPreviewChangeCallback callback) {
    }

    public void setRotation(int rotation) {
    }
}

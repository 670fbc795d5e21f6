// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): the AV context. The native engine is not
// there: start answers AV_ERR_FAILED, no room is ever entered, and the audio/video controls are devices that
// report failure and deliver no frame.
package com.tencent.av.sdk;

import android.content.Context;
import android.view.SurfaceHolder;

import com.tencent.av.opengl.GraphicRendererMgr;

public class AVContext {
    public static class StartParam {
        public int sdkAppId;
        public String accountType;
        public String appIdAt3rd;
        public String identifier;
    }

    private final AVAudioCtrl audioCtrl = new AVAudioCtrl();
    private final AVVideoCtrl videoCtrl = new AVVideoCtrl();

    private AVContext() {
    }

    public static AVContext createInstance(Context context, boolean isTestEnv) {
        return new AVContext();
    }

    public void start(StartParam param, AVCallback callback) {
        if (callback != null) {
            callback.onComplete(AVError.AV_ERR_FAILED, "AV engine not available");
        }
    }

    public int stop() {
        return AVError.AV_OK;
    }

    public void destroy() {
    }

    public int enterRoom(AVRoomMulti.EventListener listener, AVRoomMulti.EnterParam param) {
        if (listener != null) {
            listener.onEnterRoomComplete(AVError.AV_ERR_CONTEXT_NOT_START, "AV context not started");
        }
        return AVError.AV_ERR_CONTEXT_NOT_START;
    }

    public int exitRoom() {
        return AVError.AV_OK;
    }

    /** No room is entered, so there is none. */
    public AVRoomMulti getRoom() {
        return null;
    }

    public AVAudioCtrl getAudioCtrl() {
        return audioCtrl;
    }

    public AVVideoCtrl getVideoCtrl() {
        return videoCtrl;
    }

    public void setRenderMgrAndHolder(GraphicRendererMgr renderMgr, SurfaceHolder holder) {
    }
}

// Stand-in for the Tencent AV SDK (com.tencent.av, native, not served by any registry): the microphone and speaker. No audio device is
// driven and no audio data is ever delivered.
package com.tencent.av.sdk;

import java.nio.ByteBuffer;

public class AVAudioCtrl {
    public static class AudioFrameWithByteBuffer {
        public ByteBuffer data;
        public int dataLen;
        public int sampleRate;
        public int bits;
        public String identifier;
        public long timeStamp;
    }

    public abstract static class RegistAudioDataCompleteCallbackWithByteBuffer {
        protected abstract int onComplete(AudioFrameWithByteBuffer audioFrame, int srcType);
    }

    AVAudioCtrl() {
    }

    public boolean startTRAEService() {
        return false;
    }

    public void stopTRAEService() {
    }

    public boolean enableMic(boolean enable) {
        return false;
    }

    public boolean enableSpeaker(boolean enable) {
        return false;
    }

    public int registAudioDataCallbackWithByteBuffer(int srcType, RegistAudioDataCompleteCallbackWithByteBuffer callback) {
        return AVError.AV_ERR_FAILED;
    }

    public int unregistAudioDataCallbackAll() {
        return AVError.AV_OK;
    }
}

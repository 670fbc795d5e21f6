/*
 * Wraps a native audio processor for tempo, pitch and rate behind a Java object that owns one
 * native handle. The native library is loaded when the class is first used. init must succeed on
 * the main thread before createInstance returns an instance. Each instance passes its handle to
 * every setting and processing call, and the handle is freed when the object is finalized.
 */
package com.cmcm.soundtouch;

import android.os.Looper;

public class SoundTouch {
    static {
        // Loading in the static initializer binds every native method below before any of them can
        // run.
        System.loadLibrary("cmsoundtouch");
    }

    /**
     * Becomes true once native_initThreading returns 0 on the main thread, and stays true, so
     * later init calls skip the native call.
     */
    private static boolean sGlobalInitOK;

    private long mNativeHandle;

    private SoundTouch() {
        // Each instance gets its own handle, created with the fixed arguments 44100, 1 and 2 as
        // rate, channels and bits.
        mNativeHandle = native_createHandle(44100, 1, 2);
    }

    @Override
    protected void finalize() throws Throwable {
        // The handle is released only here, when the garbage collector finalizes the object; no
        // method releases it explicitly.
        native_deleteHandle(mNativeHandle);
        super.finalize();
    }

    public static String getVersion() {
        return native_getVersion();
    }

    public void setTempo(float tempo) {
        native_setTempo(mNativeHandle, tempo);
    }

    public void setPitch(float pitch) {
        native_setPitch(mNativeHandle, pitch);
    }

    public void setRate(float rate) {
        native_setRate(mNativeHandle, rate);
    }

    public void setSpeech(boolean speech) {
        native_setSpeech(mNativeHandle, speech);
    }

    public void processFile(String inputFile, String outputFile) {
        native_processFile(mNativeHandle, inputFile, outputFile);
    }

    public byte[] processData(byte[] pcm, int size, boolean isReachEnd) {
        return native_processData(mNativeHandle, pcm, size, isReachEnd);
    }

    public static synchronized boolean init() {
        // The native setup is tried only on the main looper's thread, so a first call from any
        // other thread returns false without trying.
        if (!sGlobalInitOK && Looper.getMainLooper().equals(Looper.myLooper())) {
            sGlobalInitOK = native_initThreading() ==0;
        }
        return sGlobalInitOK;
    }

    public static SoundTouch createInstance() {
        // Returns null until init has succeeded, so callers must check the result.
        return init() ? new SoundTouch() : null;
    }

    private static native long native_createHandle(int rate, int channels, int bits);

    private static native void native_deleteHandle(long handle);

    private static native void native_setTempo(long handle, float tempo);

    private static native void native_setPitch(long handle, float pitch);

    private static native void native_setRate(long handle, float rate);

    private static native void native_setSpeech(long handle, boolean isSpeech);

    private static native String native_getVersion();

    private static native int native_initThreading();

    private static native void native_processFile(long handle, String inputFile, String outputFile);

    private static native byte[] native_processData(long handle, byte[] pcm, int size, boolean isReachEnd);
}

/*
 * Shared lifecycle and statistics plumbing for processors. start, stop, suspend, proceed and
 * cancel check atomic state flags and then call overridable on* hooks, which subclasses extend
 * before calling up. Frames enter through onNewFrame, pass the input drop check and QoS counting,
 * go to processFrame, and leave through notifyFrameListeners, which applies the output drop check
 * and counts again. The processor registers itself as a QoS listener so that stats reach the info
 * listener.
 */
package com.ralviria.recordlib.service.model.processor;

import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;

import java.util.concurrent.atomic.AtomicBoolean;

public class BaseProcessor implements Processor, Processor.QosManager.StatsInfoListener {

    protected QosManager mQosMgr;
    protected Frame.ListenerManager mFrameListenerMgr;
    protected Frame.Dropping mFrameDropping;
    protected InfoListener mInfoListener;

    public AtomicBoolean mStarted;
    protected AtomicBoolean mStarting;
    protected AtomicBoolean mStopping;
    protected AtomicBoolean mEnabled;
    protected AtomicBoolean mSuspended;
    protected AtomicBoolean mCanceled;

    /**
     * statsKey is both the QosManager key and the flags under which this object listens to its own
     * stats.
     */
    public BaseProcessor(int statsKey) {
        mFrameDropping = Frame.Dropping.Default;
        mFrameListenerMgr = new Frame.ListenerManager();

        mStarted = new AtomicBoolean(false);
        mStarting = new AtomicBoolean(false);
        mStopping = new AtomicBoolean(false);
        mEnabled = new AtomicBoolean(true);
        mSuspended = new AtomicBoolean(false);
        mCanceled = new AtomicBoolean(false);

        mQosMgr = new QosManager(statsKey);
        addQosListener(statsKey, this);
    }

    @Override
    public void start() {
        // mStarting stays true until onStart or onStartFailed clears it, so a hook that calls
        // neither makes every later start call return here.
        if (mStarted.get() || mStarting.get())
            return;

        mStarting.set(true);
        onStart();
    }

    @Override
    public void stop() {
        // mStopping blocks a second stop while onStop runs; onStop clears it together with
        // mStarted.
        if (mStarted.get() && !mStopping.get() ) {
            mStopping.set(true);
            onStop();
        }
    }

    @Override
    public void suspend() {
        if (mStarted.get() && !mStopping.get()) {
            mSuspended.set(true);
            onSuspend();
        }
    }

    @Override
    public void proceed() {
        if (mStarted.get() && !mStopping.get() && mSuspended.get()) {
            mSuspended.set(false);
            onProceed();
        }
    }

    @Override
    public void cancel() {
        if (mStarted.get() && !mStopping.get() ) {
            mCanceled.set(true);
            onCancelled();
        }
    }

    @Override
    public void cancel(boolean immediate) {
        if (immediate) {
            mCanceled.set(true);
            onCancelled();
        } else
            this.cancel();
    }

    @Override
    public void enable(boolean enabled) {
        mEnabled.set(enabled);
    }

    @Override
    public void setFrameDropping(Frame.Dropping dropping) {
        // A null argument falls back to the default dropping policy.
        mFrameDropping = (dropping != null ? dropping : Frame.Dropping.Default);
    }

    @Override
    public void setInfoListener(InfoListener listener) {
        mInfoListener = listener;
    }

    @Override
    public void addFrameListener(Frame.Listener listener) {
        mFrameListenerMgr.addListener(listener);
    }

    @Override
    public void removeFrameListener(Frame.Listener listener) {
        mFrameListenerMgr.removeListener(listener);
    }

    public boolean isWorking() {
        // Stays false between start() and the end of onStart, so frames sent in that window are
        // ignored.
        return mStarted.get() && mEnabled.get() && !mStarting.get() && !mStopping.get();
    }

    public boolean isSuspending() {
        return mSuspended.get();
    }

    public boolean isCancelled() {
        return mCanceled.get();
    }

    @Override
    public void onNewFrame(Frame frame) {
        if (frame == null || !isWorking())
            return;

        // The second argument is true on the input side and false on the output side in
        // notifyFrameListeners.
        if (mFrameDropping.shouldDropFrame(frame, true)) {
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.INPUT, QosStats.Action.DROP, QosStats.Unit.FRAME, 1);
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.INPUT, QosStats.Action.DROP, QosStats.Unit.BYTE, frame.dataSize());
            return;
        }

        mQosMgr.add(frame.streamType(), QosStats.Endpoint.INPUT, QosStats.Action.KEEP, QosStats.Unit.FRAME, 1);
        mQosMgr.add(frame.streamType(), QosStats.Endpoint.INPUT, QosStats.Action.KEEP, QosStats.Unit.BYTE, frame.dataSize());

        processFrame(frame);
    }

    @Override
    public void onStatsInfo(QosStats stats) {
        if (mInfoListener != null) {
            mInfoListener.onProcessorQosStats(stats);
        }
    }

    /**
     * Subclasses call this only after their own setup succeeds; it marks the processor started and
     * begins stats collection.
     */
    protected void onStart() {
        mStarted.set(true);
        mStarting.set(false);
        mQosMgr.startStats();

        if (mInfoListener != null)
            mInfoListener.onProcessorReady();
    }

    protected void onStartFailed(int errorFlag, String start_error) {
        mStarted.set(false);
        mStarting.set(false);
        if (mInfoListener != null)
            mInfoListener.onProcessorError(errorFlag,start_error);
    }

    /**
     * Removes every QoS listener, including the one the constructor added, and every frame
     * listener.
     */
    protected void onStop() {
        mStarted.set(false);
        mStopping.set(false);
        mQosMgr.stopStats();
        mQosMgr.removeAllListeners();
        if (mInfoListener != null)
            mInfoListener.onProcessorDestroyed();
        mFrameListenerMgr.removeAllListeners();
    }

    protected void onCancelled() {
        // Only mStarted is cleared; mCanceled stays set and no other teardown happens here.
        mStarted.set(false);
    }

    protected void onSuspend(){

    }

    protected void onProceed(){

    }

    @Override
    public void addQosListener(int statsFlags, QosManager.StatsInfoListener listener) {
        mQosMgr.addListener(statsFlags, listener);
    }

    @Override
    public void removeQosListener(QosManager.StatsInfoListener listener) {
        mQosMgr.removeListener(listener);
    }

    // For subclass to override
    protected void processFrame(Frame frame) {
        // The frame goes straight to the output side with no change.
        notifyFrameListeners(frame);
    }

    public void notifyFrameListeners(Frame frame) {
        // Output produced after stop or while disabled is discarded without being counted.
        if (frame == null || !isWorking())
            return;

        if (mFrameDropping.shouldDropFrame(frame, false)) {

            mQosMgr.add(frame.streamType(), QosStats.Endpoint.OUTPUT, QosStats.Action.DROP, QosStats.Unit.FRAME, 1);
            mQosMgr.add(frame.streamType(), QosStats.Endpoint.OUTPUT, QosStats.Action.DROP, QosStats.Unit.BYTE, frame.dataSize());

            return;
        }

        mQosMgr.add(frame.streamType(), QosStats.Endpoint.OUTPUT, QosStats.Action.KEEP, QosStats.Unit.FRAME, 1);
        mQosMgr.add(frame.streamType(), QosStats.Endpoint.OUTPUT, QosStats.Action.KEEP, QosStats.Unit.BYTE, frame.dataSize());

        mFrameListenerMgr.notifyListeners(frame);
    }
}

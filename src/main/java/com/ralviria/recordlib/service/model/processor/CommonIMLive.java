/*
 * Runs a live session's setup and teardown as a chain of asynchronous steps, all serialized on one
 * Handler looper. onStart posts a login message, and each step's subclass hook (the doX methods)
 * is handed an ActionResultRelay that reposts its result as MSG_ACTION_CALLBACK, so the next step
 * is chosen on the handler thread. On success the chain runs login, AV context, IM room, AV room,
 * init live and finally BaseProcessor.onStart; a failure undoes the steps already done, in reverse
 * order, before reporting onStartFailed. onStop runs the teardown steps in reverse order whatever
 * each one returns. Subclasses can also queue their own commands on the same looper and forward
 * remote-stream events to an optional Delegate.
 */
package com.ralviria.recordlib.service.model.processor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.util.KewlLiveLogger;

/**
 * 直播处理类
 */
public abstract class CommonIMLive extends BaseProcessor {

    public static final int STREAM_ENCODE_RTMP = 1;
    public static final int STREAM_ENCODE_FLV = 2;
    public static final int STREAM_ENCODE_HLS = 3;

    /**
     * Receives remote-user video events, forwarded by remoteVideoBegin, remoteVideoEnd and
     * remoteAVCount only while a delegate is set.
     */
    public interface Delegate {
        boolean onRemoteVideoBegin(String remoteUser);
        void onRemoteVideoEnd(String remoteUser);
        void onRemoteStreamRecvd(String remoteUser, boolean beBack);
    }

    /**
     * Bundles a step's outcome with the callback that should receive it, so that both can travel
     * together as msg.obj of a MSG_ACTION_CALLBACK message.
     */
    static final class ActionResult {
        public IMLiveActionCallback callback;
        public boolean success;
        public int code;
        public Object data;
    }

    /**
     * One completion callback shape serves every step: on failure, code is passed on as the error
     * code, and on success, data is handed to the next onXSuccess hook.
     */
    public interface IMLiveActionCallback {
        void onActionResult(final boolean success, final int code, final Object data);
    }

    /**
     * Picture-in-picture geometry: the size of the big picture and the rectangle of the small
     * picture inside it, stored as given with no range checks.
     */
    public static class MixturePictureParam {
        public int bigPictureWidth;
        public int bigPictureHeight;
        public int smallPictureLeft;
        public int smallPictureTop;
        public int smallPictureWidth;
        public int smallPictureHeight;

        public MixturePictureParam(int bigPictureWidth, int bigPictureHeight, int smallPictureLeft,
                int smallPictureTop, int smallPictureWidth, int smallPictureHeight) {
            this.bigPictureWidth = bigPictureWidth;
            this.bigPictureHeight = bigPictureHeight;
            this.smallPictureLeft = smallPictureLeft;
            this.smallPictureTop = smallPictureTop;
            this.smallPictureWidth = smallPictureWidth;
            this.smallPictureHeight = smallPictureHeight;
        }
    }

    /**
     * A subclass performs the step and reports through the given callback, from any thread,
     * because the relay reposts the result; the chain advances only when onActionResult is
     * invoked.
     */
    protected abstract void doLogin(final IMLiveActionCallback callback);
    protected abstract void doLogout(final IMLiveActionCallback callback);
    protected abstract void doAVContextInit(final IMLiveActionCallback callback);
    protected abstract void doAVContextUninit(final IMLiveActionCallback callback);
    protected abstract void doEnterIMRoom(final IMLiveActionCallback callback);
    protected abstract void doExitIMRoom(final IMLiveActionCallback callback);
    protected abstract void doEnterAVRoom(final IMLiveActionCallback callback);
    protected abstract void doExitAVRoom(final IMLiveActionCallback callback);
    protected abstract void doInitLive(final IMLiveActionCallback callback);
    protected abstract void doUninitLive(final IMLiveActionCallback callback);

    /** Live solution id */
    public abstract int getSolutionId();

    public abstract int getRoomId();
    /** user id */
    protected abstract String myUserId();

    protected abstract String getSolutionName();

    public abstract Processor asAudioSampler();

    public abstract void shutdownRemoteVideo(final String uid);

    public abstract int getRoomType();
    public abstract MixturePictureParam getMixturePictureParam();
    public abstract int getAgentId();

    /**
     * MSG_COMMAND wraps a subclass command, MSG_ACTION_CALLBACK carries an ActionResult, and each
     * remaining code starts one step with its callback in msg.obj.
     */
    private static final int MSG_COMMAND = 0;
    private static final int MSG_ACTION_CALLBACK = 1;
    private static final int MSG_LOGIN = 2;
    private static final int MSG_LOGOUT = 3;
    private static final int MSG_CONTEXT_INIT = 4;
    private static final int MSG_CONTEXT_UNINIT = 5;
    private static final int MSG_ENTER_IMROOM = 6;
    private static final int MSG_EXIT_IMROOM = 7;
    private static final int MSG_ENTER_AVROOM = 8;
    private static final int MSG_EXIT_AVROOM = 9;
    private static final int MSG_INIT = 10;
    private static final int MSG_UNINIT = 11;

    /**
     * When null, remote events are dropped and remoteVideoBegin returns false.
     */
    private Delegate mDelegate = null;

    private Handler.Callback mHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_LOGIN:
                internalLogin((IMLiveActionCallback) msg.obj);
                break;
            case MSG_LOGOUT:
                internalLogout((IMLiveActionCallback) msg.obj);
                break;
            case MSG_CONTEXT_INIT:
                internalAVContextInit((IMLiveActionCallback) msg.obj);
                break;
            case MSG_CONTEXT_UNINIT:
                internalAVContextUninit((IMLiveActionCallback) msg.obj);
                break;
            case MSG_ENTER_IMROOM:
                internalEnterIMRoom((IMLiveActionCallback) msg.obj);
                break;
            case MSG_EXIT_IMROOM:
                internalExitIMRoom((IMLiveActionCallback) msg.obj);
                break;
            case MSG_ENTER_AVROOM:
                internalEnterAVRoom((IMLiveActionCallback) msg.obj);
                break;
            case MSG_EXIT_AVROOM:
                internalExitAVRoom((IMLiveActionCallback) msg.obj);
                break;
            case MSG_INIT:
                internalInitLive((IMLiveActionCallback) msg.obj);
                break;
            case MSG_UNINIT:
                internalUninitLive((IMLiveActionCallback) msg.obj);
                break;
            case MSG_COMMAND:
                // The inner Message is recycled as soon as handleCommandMessage returns, so an
                // override must not keep a reference to it.
                Message subMessage = (Message) msg.obj;
                handleCommandMessage(subMessage);
                subMessage.recycle();
                break;
            case MSG_ACTION_CALLBACK:
                doCallback((ActionResult) msg.obj);
                break;
            default:
                break;
            }

            return true;
        }

    };

    /**
     * Set once in the constructor; every step, callback and subclass command runs on its looper in
     * queue order.
     */
    private Handler mHandler;

    /**
     * The looper decides which thread runs the whole session; solutionId is passed on to
     * BaseProcessor.
     */
    public CommonIMLive(Looper looper, int solutionId) {
        super(solutionId);
        mHandler = new Handler(looper, mHandlerCallback);
    }

    private void doCallback(final ActionResult result) {
        // A step started with a null callback simply has its result dropped here.
        if (result.callback != null) {
            result.callback.onActionResult(result.success, result.code, result.data);
        }
    }

    private void internalLogin(final IMLiveActionCallback callback) {
        liveLog("login.");
        // The caller's callback is wrapped so that the result comes back through the handler queue
        // rather than on whatever thread the hook calls from; the other internalX methods follow
        // the same pattern.
        doLogin(new ActionResultRelay(callback));
    }

    private void internalLogout(final IMLiveActionCallback callback) {
        liveLog("logout.");
        doLogout(new ActionResultRelay(callback));
    }

    private void internalAVContextInit(final IMLiveActionCallback callback) {
        liveLog("init avcontext.");
        doAVContextInit(new ActionResultRelay(callback));
    }

    private void internalAVContextUninit(final IMLiveActionCallback callback) {
        liveLog("uninit avcontext.");
        doAVContextUninit(new ActionResultRelay(callback));
    }

    private void internalEnterIMRoom(final IMLiveActionCallback callback) {
        liveLog("enter IM room.");
        doEnterIMRoom(new ActionResultRelay(callback));
    }

    private void internalExitIMRoom(final IMLiveActionCallback callback) {
        liveLog("exit IM room.");
        doExitIMRoom(new ActionResultRelay(callback));
    }

    private void internalEnterAVRoom(final IMLiveActionCallback callback) {
        liveLog("enter av room.");
        doEnterAVRoom(new ActionResultRelay(callback));
    }

    private void internalExitAVRoom(final IMLiveActionCallback callback) {
        liveLog("exit av room.");
        doExitAVRoom(new ActionResultRelay(callback));
    }

    private void internalInitLive(final IMLiveActionCallback callback) {
        liveLog("init live.");
        doInitLive(new ActionResultRelay(callback));
    }

    private void internalUninitLive(final IMLiveActionCallback callback) {
        liveLog("uninit live.");
        doUninitLive(new ActionResultRelay(callback));
    }

    @Override
    public void onStartFailed(int err, String errInfo) {
        liveLog("start failed. " + errInfo + ", err=" + err);
        // The error code is appended to the info, e.g. err 5 with "Login" reaches the superclass
        // as "Login, error = 5".
        super.onStartFailed(err, errInfo + ", error = " + err);

    }

    @Override
    protected void onStart() {

        // 1. login
        // 2. init av context
        // 3. init rooms
        mHandler.sendMessage(mHandler.obtainMessage(MSG_LOGIN, new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, final int code, Object data) {
                if (success) {
                    onLoginSuccess(data);
                } else {
                    onLoginFailed(code);
                }
            }
        }));
    }

    protected void onLoginSuccess(Object data) {
        liveLog("login success.");
        // login succeeded, init av context then
        internalAVContextInit(new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, final int code, Object data) {
                if (success) {
                    onAVContextSuccess(data);
                } else {
                    onAVContextFailed(code);
                }
            }
        });
    }

    protected void onLoginFailed(final int errorCode) {
        liveLog("login failed.");
        // Login is the first step, so nothing has to be undone.
        onStartFailed(errorCode, "Login");
    }

    protected void onAVContextSuccess(Object data) {
        liveLog("avcontext init success.");
        // enter IM room
        internalEnterIMRoom(new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, final int code, Object data) {
                if (success) {
                    onEnterIMRoomSuccess(data);
                } else {
                    onEnterIMRoomFailed(code);
                }
            }
        });
    }

    protected void onAVContextFailed(final int errorCode) {
        liveLog("avcontext init failed.");
        // Only the login needs undoing; the logout's own result is ignored and the original
        // errorCode is reported.
        internalLogout(new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, int code, Object data) {
                onStartFailed(errorCode, "AVContext");
            }
        });
    }

    protected void onEnterIMRoomSuccess(Object data) {
        liveLog("enter IM room success.");
        // enter AV room
        internalEnterAVRoom(new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, final int code, Object data) {
                if (success) {
                    onEnterAVRoomSuccess(data);
                } else {
                    onEnterAVRoomFailed(code);
                }
            }
        });
    }

    protected void onEnterIMRoomFailed(final int errorCode) {
        liveLog("enter IM room failed.");
        // Undoes the AV context and then the login, one after the other, before reporting
        // "IMRoom".
        internalAVContextUninit(new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, int code, Object data) {
                internalLogout(new IMLiveActionCallback() {
                    @Override
                    public void onActionResult(boolean success, int code, Object data) {
                        onStartFailed(errorCode, "IMRoom");
                    }
                });
            }
        });
    }

    protected void onEnterAVRoomSuccess(Object data) {
        liveLog("enter AV room success.");
        // init live
        internalInitLive(new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, final int code, Object data) {
                if (success) {
                    onInitLiveSuccess(data);
                } else {
                    onInitLiveFailed(code);
                }
            }
        });
    }

    protected void onEnterAVRoomFailed(final int errorCode) {
        liveLog("enter AV room failed.");
        // Unwinds three steps in reverse order: exit the IM room, uninit the AV context, log out,
        // then report "AVRoom".
        internalExitIMRoom(new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, int code, Object data) {
                internalAVContextUninit(new IMLiveActionCallback() {
                    @Override
                    public void onActionResult(boolean success, int code, Object data) {
                        internalLogout(new IMLiveActionCallback() {
                            @Override
                            public void onActionResult(boolean success, int code, Object data) {
                                onStartFailed(errorCode, "AVRoom");
                            }
                        });
                    }
                });
            }
        });
    }

    protected void onInitLiveSuccess(Object data) {
        liveLog("init live success.");
        // start live
        super.onStart();
    }

    protected void onInitLiveFailed(final int errorCode) {
        liveLog("init live failed.");
        // All four completed steps are undone in reverse order, each one starting after the
        // previous one reports, and only then is "InitLive" reported with the original code.
        internalExitAVRoom(new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, int code, Object data) {
                internalExitIMRoom(new IMLiveActionCallback() {
                    @Override
                    public void onActionResult(boolean success, int code, Object data) {
                        internalAVContextUninit(new IMLiveActionCallback() {
                            @Override
                            public void onActionResult(boolean success, int code, Object data) {
                                internalLogout(new IMLiveActionCallback() {
                                    @Override
                                    public void onActionResult(boolean success, int code,
                                            Object data) {
                                        onStartFailed(errorCode, "InitLive");
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onStop() {
        // Teardown mirrors setup in reverse. Each step starts when the previous one reports,
        // whatever its success flag, and BaseProcessor.onStop runs only after logout; a hook that
        // never calls back leaves the stop unfinished.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UNINIT, new IMLiveActionCallback() {
            @Override
            public void onActionResult(boolean success, int code, Object data) {
                internalExitAVRoom(new IMLiveActionCallback() {
                    @Override
                    public void onActionResult(boolean success, int code, Object data) {
                        internalExitIMRoom(new IMLiveActionCallback() {
                            @Override
                            public void onActionResult(boolean success, int code, Object data) {
                                internalAVContextUninit(new IMLiveActionCallback() {
                                    @Override
                                    public void onActionResult(boolean success, int code, Object data) {
                                        internalLogout(new IMLiveActionCallback() {
                                            @Override
                                            public void onActionResult(boolean success, int code, Object data) {
                                                // Qualified super is needed inside the anonymous
                                                // class; a plain super would refer to the anonymous
                                                // class's own superclass.
                                                CommonIMLive.super.onStop();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }));
    }

    /** Posts the result back to the handler thread before invoking the wrapped callback. */
    final class ActionResultRelay implements IMLiveActionCallback {

        /**
         * The caller's callback; when null, the result is discarded and nothing is posted.
         */
        private IMLiveActionCallback callback;

        public ActionResultRelay(IMLiveActionCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onActionResult(boolean success, int code, Object data) {
            if (callback != null) {
                ActionResult result = new ActionResult();
                result.callback = callback;
                result.success = success;
                result.code = code;
                result.data = data;
                mHandler.sendMessage(mHandler.obtainMessage(MSG_ACTION_CALLBACK, result));
            }
        }

    }

    /**
     * Does nothing by default; an override receives, on the handler thread, the messages built by
     * sendCommandMessage and sendCommandMessageDelayed.
     */
    protected void handleCommandMessage(Message msg) {
    }

    protected void sendCommandMessageDelayed(int what, int arg1, int arg2, Object obj,
                                             long delay) {
        // The subclass's own what is kept in an inner message wrapped in MSG_COMMAND, so it can't
        // clash with the internal codes; for example, what=2 is not mistaken for MSG_LOGIN.
        Message msg = mHandler.obtainMessage(what, arg1, arg2, obj);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_COMMAND, msg), delay);
    }

    protected void sendCommandMessage(int what, int arg1, int arg2, Object obj) {
        sendCommandMessageDelayed(what, arg1, arg2, obj, 0);
    }

    /**
     * Runnables share the looper with the lifecycle steps and run in queue order between them;
     * removeCommand only cancels runnables that are still pending.
     */
    protected void postCommandDelayed(Runnable r, long delay) {
        mHandler.postDelayed(r, delay);
    }

    protected void postCommand(Runnable r) {
        postCommandDelayed(r, 0);
    }

    protected void removeCommand(Runnable r) {
        mHandler.removeCallbacks(r);
    }

    protected boolean remoteVideoBegin(String uid) {
        // Returns false when no delegate is set, otherwise the delegate's answer.
        return mDelegate != null && mDelegate.onRemoteVideoBegin(uid);
    }

    protected void remoteVideoEnd(String uid) {
        if (mDelegate != null) {
            mDelegate.onRemoteVideoEnd(uid);
        }
    }

    public void remoteAVCount(String uid, boolean beBack) {
        if (mDelegate != null) {
            mDelegate.onRemoteStreamRecvd(uid, beBack);
        }
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Each entry is tagged with the subclass's solution name.
     */
    public void liveLog(String log) {
        KewlLiveLogger.log(getSolutionName(), log);
        getSolutionName();
    }

    protected void liveLog(String log, Throwable tr) {
        KewlLiveLogger.log(getSolutionName(), log, tr);
        getSolutionName();
    }

    /**
     * Returns null by default, so callers must handle null unless a subclass overrides it.
     */
    public SparseArray<String> getStreamUrls() {
        return null;
    }

    /**
     * Ignores the URL unless a subclass overrides it.
     */
    public void setUpliveUrl(String url) {
    }
}

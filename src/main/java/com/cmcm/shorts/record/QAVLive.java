/*
 * Adapts a multi-party audio/video room SDK and an IM login service to the CommonIMLive
 * live-streaming lifecycle. The steps build on each other. Login gets a token, fetched or cached,
 * and then logs in to IM. The AV context is created and started. The AV room is entered, which
 * needs the started context. Finally doInitLive wires audio, external video capture and remote
 * video callbacks, and the matching undo methods tear these down. Some steps report through their
 * IMLiveActionCallback at once; others report later from SDK callbacks, through callbacks parked
 * in enterRoomCallback and startPushCallback. Endpoint events maintain remoteVideoStates under
 * viewLock and schedule mix requests, while local frames are throttled into cachedFrame under
 * frameLock and handed to the SDK by processFrame.
 */
package com.cmcm.shorts.record;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cmcm.BloodEyeApplication;
import com.cmcm.qavsdk.utils.EndPointEvent;
import com.cmcm.user.TencentTokenManager;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.frame.I420Frame;
import com.ralviria.recordlib.service.model.processor.CommonIMLive;
import com.torrovex.cmvideo.chat.vcall.VCallContextHelper;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVCallback;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVRoomMulti;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.av.sdk.AVView;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class QAVLive extends CommonIMLive implements AVRoomMulti.EventListener {
    /**
     * Not per instance: one static value, returned unchanged by getMixturePictureParam for every
     * QAVLive.
     */
    private static final CommonIMLive.MixturePictureParam mixturePictureParam = new CommonIMLive.MixturePictureParam(368, 640, 244, 400, 120, 160);
    /**
     * Atomic because it is set from the SDK's start completion callback and read by the init and
     * uninit methods; it tells doAVContextUninit whether stop() is needed before destroy().
     */
    private AtomicBoolean avContextStarted;
    private AVContext avContext;
    private AVAudioCtrl.RegistAudioDataCompleteCallbackWithByteBuffer audioDataCallback;
    private Processor audioSampler;
    private Handler handler;
    // av
    private int roomId;
    private int roomType;
    private boolean anchor;
    private int solutionMode;

    /**
     * Parked by doEnterAVRoom and resolved once, then cleared, in onEnterRoomComplete.
     */
    private CommonIMLive.IMLiveActionCallback enterRoomCallback;
    /**
     * Set only when external capture enables without error in doInitLive, and resolved when the
     * own-camera CAMERA_VIDEO_ON event arrives; it stays pending until then.
     */
    private CommonIMLive.IMLiveActionCallback startPushCallback;
    /**
     * Filled on own CAMERA_VIDEO_ON with key 1 for RTMP, 2 for FLV and 3 for HLS; the same
     * instance is handed out by getStreamUrls.
     */
    private SparseArray<String> streamUrls;

    // remote video
    private ReentrantReadWriteLock viewLock;
    private String lastRemoteUid;
    /**
     * Maps uid to true once its camera video is on, and to false after shutdownRemoteVideo. The
     * endpoint, CAMERA_VIDEO_OFF and EXIT_ROOM paths take viewLock's write lock to change it.
     */
    private HashMap<String, Boolean> remoteVideoStates;
    private AVVideoCtrl.RemoteVideoPreviewCallbackWithByteBuffer remoteVideoCallback;

    // local video
    private long lastCopyTimestamp;
    private I420Frame cachedFrame;
    private Thread frameThread;
    private ReentrantReadWriteLock frameLock;
    private Runnable frameRunnable;

    // debug
    private long frameCount;
    private long processedCount;
    private long lastLogTimestamp;

    private Runnable mixRequestTask;

    private Runnable pushStreamStarter;

    /**
     * Null-tolerant bridge to IMLiveActionCallback; the third argument is always null, so only
     * success and code reach the caller.
     */
    static private void notifyCallback(CommonIMLive.IMLiveActionCallback callback, boolean success, int code) {
        if (callback != null) {
            callback.onActionResult(success, code, null);
        }
    }

    /**
     * Returns at once, and the result arrives asynchronously from TIMManager's callback. The IM
     * error code is passed through on failure, and 0 on success. The identifier is the same uid
     * that myUserId returns.
     */
    private void loginWithToken(final String token, final CommonIMLive.IMLiveActionCallback callback) {
        liveLog("login. uid = " + this.myUserId());

        TIMUser user = new TIMUser();
        // 用户帐号类型
        user.setAccountType("YOUR_ACCOUNT_TYPE");
        // 用户的 appIdAt3rd
        user.setAppIdAt3rd(Integer.toString(VCallContextHelper.getInstance().getSdkAppId()));
        // 用户的帐号，与第三方帐号保持一致
        user.setIdentifier(this.myUserId());
        TIMManager.getInstance().login(VCallContextHelper.getInstance().getSdkAppId(), user, token, new TIMCallBack() {

            @Override
            public void onError(int code, String desc) {
                QAVLive.notifyCallback(callback, false, code);
            }

            @Override
            public void onSuccess() {
                QAVLive.notifyCallback(callback, true, 0);
            }
        });
    }

    @Override
    public void doLogin(final CommonIMLive.IMLiveActionCallback callback) {
        // Reuses the cached token of token manager instance 1 when it is valid; otherwise it
        // requests a new one first. A failed request reports code -1 and never attempts the IM
        // login.
        if (!TencentTokenManager.getInstance(1).hasValidToken()) {
            this.liveLog("request token.");
            TencentTokenManager.getInstance(1).requestToken(new TencentTokenManager.IRequestTokenCallback() {
                @Override
                public void onSuccess(String token) {
                    QAVLive.this.liveLog("request token success.");
                    QAVLive.this.loginWithToken(token, callback);
                }

                @Override
                public void onFailure() {
                    QAVLive.this.liveLog("request token failed.");
                    QAVLive.notifyCallback(callback, false, -1);
                }
            });
        } else {
            this.liveLog("use cached token.");
            this.loginWithToken(TencentTokenManager.getInstance(1).getToken(), callback);
        }
    }

    @Override
    public void doLogout(CommonIMLive.IMLiveActionCallback callback) {
        // Reports success immediately without waiting for the logout to complete.
        TIMManager.getInstance().logout();
        QAVLive.notifyCallback(callback, true, 0);
    }

    @Override
    public void doAVContextInit(final CommonIMLive.IMLiveActionCallback callback) {
        // context初始化
        if (this.avContext == null) {
            // Created lazily and kept across calls, so a context that was created but failed to
            // start is reused by the next init. A null result is reported as code -1.
            this.avContext = AVContext.createInstance(BloodEyeApplication.getInstance().getApplicationContext(), false);
            if (this.avContext == null) {
                QAVLive.notifyCallback(callback, false, -1);
                return;
            }
        }

        // Already started: report success without starting again.
        if (this.avContextStarted.get()) {
            QAVLive.notifyCallback(callback, true, 0);
            return;
        }

        // context开启
        AVContext.StartParam param = new AVContext.StartParam();
        param.sdkAppId = VCallContextHelper.getInstance().getSdkAppId();
        param.accountType = "YOUR_ACCOUNT_TYPE";
        param.appIdAt3rd = Integer.toString(VCallContextHelper.getInstance().getSdkAppId());
        param.identifier = AccountManager.getInstance().getUid();

        this.avContext.start(param, new AVCallback() {
            @Override
            public void onComplete(int result, String errMsg) {
                // Only result 0 marks the context started; any other result is forwarded to the
                // caller as the error code.
                if (result == 0) {
                    QAVLive.this.avContextStarted.set(true);
                    QAVLive.notifyCallback(callback, true, 0);
                } else {
                    QAVLive.this.avContextStarted.set(false);
                    QAVLive.notifyCallback(callback, false, result);
                }
            }
        });
    }

    @Override
    public void doAVContextUninit(CommonIMLive.IMLiveActionCallback callback) {
        if (this.avContext == null) {
            QAVLive.notifyCallback(callback, true, 0);
            return;
        }

        // stop() is called only if start succeeded. destroy() always follows and the field is
        // nulled, so the next doAVContextInit builds a fresh context.
        if (this.avContextStarted.get()) {
            this.avContext.stop();
            this.avContextStarted.set(false);
        }

        this.avContext.destroy();
        this.avContext = null;

        QAVLive.notifyCallback(callback, true, 0);
    }

    @Override
    public void doEnterIMRoom(CommonIMLive.IMLiveActionCallback callback) {
        // No separate IM room step here; entering and exiting the IM room succeed immediately.
        QAVLive.notifyCallback(callback, true, 0);
    }

    @Override
    public void doExitIMRoom(CommonIMLive.IMLiveActionCallback callback) {
        QAVLive.notifyCallback(callback, true, 0);
    }

    /**
     * Picks the role from anchor first, then roomType: anchor gives "androidzhubo", roomType 1
     * gives "guanzhongktv", and any other type gives "guanzhong".
     */
    private String getAvControlRole() {
        if (this.anchor) {
            return "androidzhubo";
        }
        return this.roomType != 1 ? "guanzhong" : "guanzhongktv";
    }

    @Override
    public void doEnterAVRoom(CommonIMLive.IMLiveActionCallback callback) {
        this.liveLog("enter AV room. role = " + this.getAvControlRole());

        // The result comes back through onEnterRoomComplete, which reads and clears this field.
        // avContext must already exist, so doAVContextInit has to come first.
        this.enterRoomCallback = callback;

        AVRoomMulti.EnterParam.Builder builder = new AVRoomMulti.EnterParam.Builder(this.roomId);
        // Only the anchor may create the room if it does not exist; audience members can only join
        // an existing room.
        builder.autoCreateRoom(this.anchor)
                .audioCategory(0)
                .avControlRole(this.getAvControlRole())
                .videoRecvMode(1)
                .auth(-1L, null);
        // Passing this registers the instance as the room's EventListener, so endpoint, disconnect
        // and completion events land in the on* methods below.
        this.avContext.enterRoom(this, builder.build());
    }

    @Override
    public void doExitAVRoom(CommonIMLive.IMLiveActionCallback callback) {
        this.avContext.exitRoom();
        QAVLive.notifyCallback(callback, true, 0);
    }

    @Override
    public void doInitLive(final CommonIMLive.IMLiveActionCallback callback) {
        // Created once on the main looper and reused. doUninitLive nulls it, and the next init
        // recreates it; the delayed pushStreamStarter post in onEndpointsUpdateInfo needs it.
        if (this.handler == null) {
            this.handler = new Handler(Looper.getMainLooper());
        }
        // 开启服务
        this.avContext.getAudioCtrl().startTRAEService();

        // audio
        this.avContext.getAudioCtrl().registAudioDataCallbackWithByteBuffer(2, this.audioDataCallback);
        // The same audio callback is registered for two data sources; unregistAudioDataCallbackAll
        // in doUninitLive removes both.
        this.avContext.getAudioCtrl().registAudioDataCallbackWithByteBuffer(5, this.audioDataCallback);
        this.audioSampler.start();
        this.lastCopyTimestamp = 0;

        // video
        this.avContext.getVideoCtrl().enableExternalCapture(true, false, new AVVideoCtrl.EnableExternalCaptureCompleteCallback() {
            @Override
            public void onComplete(boolean result, int errcode) {
                // Mic and speaker are enabled even when enabling capture failed.
                QAVLive.this.avContext.getAudioCtrl().enableMic(true);
                QAVLive.this.avContext.getAudioCtrl().enableSpeaker(true);

                // On success the callback is not answered here. It is held in startPushCallback
                // until the own camera comes on, so doInitLive's caller hears success only after
                // streaming can start.
                if (errcode == 0) {
                    QAVLive.this.startPushCallback = callback;
                } else {
                    QAVLive.notifyCallback(callback, false, errcode);
                }
            }
        });

        // remote video
        this.avContext.getVideoCtrl().setRemoteVideoPreviewCallbackWithByteBuffer(this.remoteVideoCallback);

        // debug
        this.frameCount = 0;
        this.processedCount = 0;
    }

    @Override
    public void doUninitLive(CommonIMLive.IMLiveActionCallback callback) {
        // video
        this.avContext.getVideoCtrl().enableExternalCapture(false, false, new AVVideoCtrl.EnableExternalCaptureCompleteCallback() {
            @Override
            public void onComplete(boolean option, int errcode) {
            }
        });

        this.liveLog("fake stop push stream.");
        // Cancels a pending delayed push start before the handler reference is dropped, so it
        // cannot run after teardown.
        if (handler != null) {
            handler.removeCallbacks(pushStreamStarter);
        }
        handler = null;

        // audio
        this.avContext.getAudioCtrl().enableSpeaker(false);
        this.avContext.getAudioCtrl().enableMic(false);
        this.audioSampler.stop();
        this.avContext.getAudioCtrl().unregistAudioDataCallbackAll();

        // 关闭服务
        this.avContext.getAudioCtrl().stopTRAEService();
        QAVLive.notifyCallback(callback, true, 0);
    }

    @Override
    public String myUserId() {
        return AccountManager.getInstance().getUid();
    }

    @Override
    public Processor asAudioSampler() {
        return this.audioSampler;
    }

    @Override
    public void addFrameListener(Frame.Listener listener) {
        // Clears every listener first, so each call replaces the previous listener instead of
        // adding another.
        this.mFrameListenerMgr.removeAllListeners();
        super.addFrameListener(listener);
    }

    /**
     * Returns the channel id, an underscore, then the lowercase hex MD5 of "roomId_uid_main". Each
     * byte is padded to two digits, giving 32 hex characters; for example, roomId 42 and uid "abc"
     * hash the text "42_abc_main". The bytes come from the platform default charset. If MD5 cannot
     * be obtained, the exception is printed and only the "channelId_" prefix is returned.
     */
    private String buildStreamId(String uid) {
        String hashedText = this.roomId + "_" + uid + "_main";
        StringBuilder builder = new StringBuilder();
        builder.append(VCallContextHelper.getChannelId()).append('_');
        try {
            byte[] bytes = MessageDigest.getInstance("MD5").digest(hashedText.getBytes());
            for (byte b : bytes) {
                String hex = Integer.toHexString(b & 0xFF);
                if (hex.length() == 1) {
                    builder.append('0');
                }
                builder.append(hex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    @Override
    public SparseArray<String> getStreamUrls() {
        return this.streamUrls;
    }

    @Override
    public String getSolutionName() {
        return "QAVLive";
    }

    @Override
    public int getSolutionId() {
        // solutionMode 2 maps to 64; every other value maps to 16.
        return this.solutionMode != 2 ? 16 : 64;
    }

    @Override
    public int getAgentId() {
        return 9;
    }

    @Override
    public int getRoomId() {
        return this.roomId;
    }

    @Override
    public int getRoomType() {
        return this.roomType;
    }

    @Override
    public void setUpliveUrl(String url) {
        super.setUpliveUrl(url);
    }

    @Override
    public CommonIMLive.MixturePictureParam getMixturePictureParam() {
        return mixturePictureParam;
    }

    @Override
    public void shutdownRemoteVideo(String uid) {
        this.viewLock.writeLock().lock();
        // Only a uid already known is marked false; an unknown uid is not added. The end-of-stream
        // frame is sent in either case.
        if (this.remoteVideoStates.containsKey(uid)) {
            this.remoteVideoStates.put(uid, Boolean.valueOf(false));
        }
        this.sendEndOfStream(uid);
        this.viewLock.writeLock().unlock();
    }

    @Override
    public void onHwStateChangeNotify(boolean isCamera, boolean isEnable, boolean isSuccess, String identifier) {
    }

    @Override
    public void onDisableAudioIssue() {
    }

    @Override
    public void onEnterRoomComplete(final int result, String errMsg) {
        this.liveLog("onEnterRoomComplete: " + result + ", errMsg=" + errMsg);

        // A failed entry posts a retry with a null callback, so the retry's own outcome reaches no
        // caller. The first caller is still told of the failure just below, with the SDK result as
        // the code.
        if (result != 0) {
            this.postCommand(new Runnable() {
                @Override
                public void run() {
                    QAVLive.this.doEnterAVRoom(null);
                }
            });
        }

        // Cleared after notifying, so a later completion, such as one from a retry, cannot answer
        // the same caller twice.
        QAVLive.notifyCallback(this.enterRoomCallback, 0 == result, result);
        this.enterRoomCallback = null;
    }

    @Override
    public void onExitRoomComplete() {
        this.liveLog("onExitRoomComplete");
    }

    @Override
    public void onRoomDisconnect(int result, String errMsg) {
        this.liveLog("onRoomDisconnect: " + result + ", errMsg=" + errMsg);

        // Re-enters the room with a null callback; nobody is notified of the reconnection result.
        this.doEnterAVRoom(null);
    }

    @Override
    public void onEndpointsUpdateInfo(int eventId, final String[] uids) {
        EndPointEvent event = EndPointEvent.fromValue(eventId);

        this.liveLog("onEndpointsUpdateInfo: " + event + ", uids=[" + TextUtils.join(", ", uids) + "]");

        if (event == EndPointEvent.CAMERA_VIDEO_ON) {
            // Exactly one uid equal to our own means our camera has started: remote state is reset
            // and the stream URLs are published. Any other list, including one that mixes our uid
            // with others, is treated as remote cameras.
            if ((uids.length == 1) && (this.myUserId().equals(uids[0]))) {
                this.remoteVideoStates.clear();
                this.postCommand(new Runnable() {
                    @Override
                    public void run() {
                        QAVLive.this.liveLog("fake start push stream.");
                        int appId = VCallContextHelper.getChannelId();
                        String streamId = QAVLive.this.buildStreamId(QAVLive.this.myUserId());
                        QAVLive.this.liveLog("streamId=" + streamId);
                        // The three play URLs share the channel id as host prefix and the stream
                        // id from buildStreamId; only scheme and suffix differ.
                        String flv = String.format(Locale.US, "http://%d.liveplay.myqcloud.com/live/%s.flv", appId, streamId);
                        String hls = String.format(Locale.US, "http://%d.liveplay.myqcloud.com/live/%s.m3u8", appId, streamId);
                        String rtmp = String.format(Locale.US, "rtmp://%d.liveplay.myqcloud.com/live/%s", appId, streamId);

                        QAVLive.this.liveLog("start push stream. encode=FLV. url = " + flv);
                        QAVLive.this.liveLog("start push stream. encode=HLS. url = " + hls);
                        QAVLive.this.liveLog("start push stream. encode=RTMP. url = " + rtmp);

                        QAVLive.this.streamUrls.clear();
                        QAVLive.this.streamUrls.put(3, hls);
                        QAVLive.this.streamUrls.put(2, flv);
                        QAVLive.this.streamUrls.put(1, rtmp);

                        if (QAVLive.this.startPushCallback != null) {
                            QAVLive.notifyCallback(QAVLive.this.startPushCallback, true, 0);
                            QAVLive.this.startPushCallback = null;
                        }

                        // Uses handler from doInitLive; the start of pushStreamStarter is delayed
                        // by 1000 ms and can be cancelled by doUninitLive.
                        QAVLive.this.handler.postDelayed(QAVLive.this.pushStreamStarter, 1000);
                    }
                });
            } else {
                this.viewLock.writeLock().lock();

                // Each uid is marked on and announced via remoteVideoBegin; lastRemoteUid ends as
                // the last uid in the array, for example "c" for [a, b, c].
                for (String uid : uids) {
                    this.remoteVideoStates.put(uid, Boolean.TRUE);

                    this.remoteVideoBegin(uid);
                    this.lastRemoteUid = uid;
                }

                this.viewLock.writeLock().unlock();

                this.postCommand(new Runnable() {
                    @Override
                    public void run() {
                        // Requests views for every uid currently in remoteVideoStates, not only
                        // the new ones, so the request always covers the full set. Every view gets
                        // the same source and size type, and count is the number of keys copied.
                        if (QAVLive.this.remoteVideoStates.size() != 0) {
                            AVView[] views = new AVView[QAVLive.this.remoteVideoStates.size()];
                            String[] uids = new String[views.length];
                            int index = 0;
                            for (String uid : remoteVideoStates.keySet()) {
                                uids[index] = uid;
                                index++;
                            }

                            for (int i = 0; i < views.length; i += 1) {
                                AVView view = new AVView();
                                view.videoSrcType = 1;
                                view.viewSizeType = 1;
                                views[i] = view;
                            }

                            QAVLive.this.avContext.getRoom().requestViewList(uids, views, index, new AVRoomMulti.RequestViewListCompleteCallback() {
                                @Override
                                public void OnComplete(String[] uids, AVView[] views, int count, int result, String errMsg) {
                                    QAVLive.this.liveLog("requestViewList.OnComplete: retCode=" + result + ", errMsg=" + errMsg);
                                }
                            });
                        }
                    }
                });

                // Debounced through scheduleMixRequest, so a burst of camera changes yields one
                // mix request.
                this.scheduleMixRequest();
            }
        } else if (event == EndPointEvent.CAMERA_VIDEO_OFF) {
            this.viewLock.writeLock().lock();
            for (String uid : uids) {
                this.remoteVideoStates.remove(uid);
            }
            this.viewLock.writeLock().unlock();

            this.scheduleMixRequest();
        } else if (event == EndPointEvent.EXIT_ROOM) {
            this.viewLock.writeLock().lock();
            // A leaving uid is dropped from the map, then listeners get an end-of-stream frame and
            // remoteVideoEnd fires, all under the write lock.
            for (String uid : uids) {
                remoteVideoStates.remove(uid);
                this.sendEndOfStream(uid);
                this.remoteVideoEnd(uid);
            }
            this.viewLock.writeLock().unlock();
        }
    }

    @Override
    public void onSwitchRoomComplete(int result, String errMsg) {

    }

    @Override
    public void onPrivilegeDiffNotify(int privilege) {
        this.liveLog("onPrivilegeDiffNotify: " + privilege);
    }

    @Override
    public void onSemiAutoRecvCameraVideo(String[] uids) {
        this.liveLog("onSemiAutoRecvCameraVideo: uids=[" + TextUtils.join(", ", uids) + "]");
    }

    @Override
    public void onSemiAutoRecvMediaFileVideo(String[] uids) {
    }

    @Override
    public void onSemiAutoRecvScreenVideo(String[] uids) {
    }

    @Override
    public void onCameraSettingNotify(int width, int height, int fps) {
        this.liveLog("onCameraSettingNotify: " + width + ", " + height + ", " + fps);
    }

    @Override
    public void onRoomEvent(int type, int subtype, Object data) {
        this.liveLog("onRoomEvent: " + type + ", " + subtype + ", " + data);
    }

    /**
     * Called from shutdownRemoteVideo and the EXIT_ROOM branch while they hold viewLock's write
     * lock; the listeners themselves are notified from the posted command.
     */
    private void sendEndOfStream(final String uid) {
        // EOS is one shared frame: its id is set when the posted command runs, just before
        // listeners read it.
        this.postCommand(new Runnable() {
            @Override
            public void run() {
                I420Frame.EOS.id(uid);
                QAVLive.this.notifyFrameListeners(I420Frame.EOS);
            }
        });
    }

    @Override
    public void onNewFrame(Frame frame) {
        // Logs before incrementing, so frames 0, 100, 200 and so on are logged, including frames
        // that are later rejected.
        if ((this.frameCount % 100) == 0) {
            this.liveLog("local frame arrived. count=" + this.frameCount + ", working=" + this.isWorking() + ", processed=" + this.processedCount);
        }
        ++this.frameCount;

        if (frame != null && frame instanceof I420Frame && this.isWorking()) {
            // The worker thread is started once, on the first accepted I420 frame while working,
            // and then kept; frameRunnable runs on it.
            if (this.frameThread == null) {
                this.frameThread = new Thread(this.frameRunnable);
                this.frameThread.start();
            }

            long timestamp = frame.timeStamp();
            // Throttle: a frame within 50,000,000 timestamp units of the last copied one is
            // dropped. For example, with the last copy at 100,000,000, a frame at 130,000,000 is
            // skipped and one at 150,000,000 is copied.
            if ((timestamp - this.lastCopyTimestamp) < 50000000) {
                return;
            }

            // The write lock makes the copy into cachedFrame and the lastCopyTimestamp update one
            // step for any holder of frameLock's read lock.
            this.frameLock.writeLock().lock();
            this.cachedFrame.copy((I420Frame) frame);
            this.lastCopyTimestamp = timestamp;
            this.frameLock.writeLock().unlock();

            ++this.processedCount;
            // A "localVideo." line is logged at most once per 5,000,000,000 timestamp units of
            // accepted frames.
            if (timestamp > (this.lastLogTimestamp + 5000000000L)) {
                this.lastLogTimestamp = timestamp;
                this.liveLog("localVideo.");
            }
        }
    }

    @Override
    public void processFrame(Frame frame) {
        // Non-I420 frames are ignored; I420 data is pushed into the SDK's external capture, which
        // doInitLive enabled.
        if (!(frame instanceof I420Frame)) {
            return;
        }

        I420Frame i420Frame = ((I420Frame) frame);
        this.avContext.getVideoCtrl().fillExternalCaptureFrame(i420Frame.data(), i420Frame.dataSize(), i420Frame.width(), i420Frame.height(), 0, 0, 1);
    }

    /**
     * Removing the pending task before reposting makes this a debounce: three calls within one
     * second produce a single run, 1000 ms after the last call.
     */
    private void scheduleMixRequest() {
        this.liveLog("web.mix request. delay=1000");
        this.removeCommand(this.mixRequestTask);
        this.postCommandDelayed(this.mixRequestTask, 1000);
    }

    /**
     * Only the locks, maps, stream URL array and started flag are created here; the handler and
     * the AV context are made later by doInitLive and doAVContextInit.
     */
    protected QAVLive() {
        super(null, 0);
        this.avContextStarted = new AtomicBoolean(false);
        this.viewLock = new ReentrantReadWriteLock();
        this.remoteVideoStates = new HashMap<String, Boolean>();
        this.streamUrls = new SparseArray<String>();
        this.frameLock = new ReentrantReadWriteLock();
    }

    public interface MatchCallBack {
    }
}

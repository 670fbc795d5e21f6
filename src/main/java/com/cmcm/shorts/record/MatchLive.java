/*
 * Bridges a live room on the Tencent AV and IM SDKs into the recording library's processor model,
 * for a match session. The base class drives the steps: login fetches a token and then logs into
 * IM, context init starts the AV context, and room entry uses a role chosen from the room
 * settings. Live init turns on external capture, but its callback only completes once the local
 * user's own CAMERA_VIDEO_ON event arrives; that event also builds the stream URLs and starts QoS
 * polling once a second. Outgoing frames are handed to a background thread that pushes the newest
 * copy into the capture API. Incoming remote frames are tracked per user, counted for stalls and
 * forwarded to one frame listener, with Frame.EOS posted when a remote stream ends.
 */
package com.cmcm.shorts.record;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cmcm.BloodEyeApplication;
import com.cmcm.match.agora.MatchC;
import com.cmcm.qavsdk.utils.EndPointEvent;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.TencentTokenManager;
import com.cmcm.user.account.AccountManager;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.Processor;
import com.ralviria.recordlib.service.model.frame.I420Frame;
import com.ralviria.recordlib.service.model.processor.BaseProcessor;
import com.ralviria.recordlib.service.model.processor.CommonIMLive;
import com.torrovex.cmvideo.chat.vcall.VCallContextHelper;
import com.tencent.TIMCallBack;
import com.tencent.TIMManager;
import com.tencent.TIMUser;
import com.tencent.av.sdk.AVCallback;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVRoomMulti;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.av.sdk.AVView;

import java.nio.Buffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchLive extends CommonIMLive implements AVRoomMulti.EventListener{
    private static final boolean isDebug = CommonConflict.DEBUG;

    private int sdkAppId;
    public AVContext avContext;
    /**
     * Set only when avContext.start reports retCode 0. doAVContextInit skips a second start while
     * it is set, and doAVContextUninit calls stop only when it is set.
     */
    private AtomicBoolean avContextStarted = new AtomicBoolean(false);

    /**
     * Stored by doEnterAVRoom and answered, then cleared, in onEnterRoomComplete, because the SDK
     * reports the room entry result asynchronously to this listener.
     */
    private IMLiveActionCallback enterRoomCallback;
    /**
     * Held after external capture is enabled, and answered in onEndpointsUpdateInfo when the local
     * user's video turns on. Until then the caller of doInitLive gets no result.
     */
    private IMLiveActionCallback initLiveCallback;

    public boolean renderEnabled; // 渲染开关，为false的时候不怎么识别卡顿

    public int roomId;

    /**
     * Raised by the remote preview callback when rendered frames are more than 500 ms apart, and
     * copied into qualityStats.lagCount by doExitAVRoom.
     */
    public int stallCount; // 卡顿次数统计

    private int roomType;

    /**
     * Starts true, so doEnterAVRoom picks the first role string and lets the SDK create the room
     * when it doesn't exist.
     */
    private boolean autoCreateRoom;

    /**
     * Accumulates the QoS sample count and packets sent from each polling tick, and also receives
     * the room id in doInitLive and the lag count on exit.
     */
    public MatchC.MatchQuality qualityStats;

    /**
     * Keys 1, 2 and 3 hold the RTMP, FLV and HLS play URLs. getStreamUrls returns this same
     * instance, so callers see later refills.
     */
    private SparseArray<String> streamUrls = new SparseArray<String>();

    /**
     * One parsed QoS report, with the reported rates turned into byte, frame and packet amounts
     * over the report's tick window. The poller reads only sampleCountTotal and packetsSent.
     */
    private static final class QosStats {
        long sampleCount;
        long audioBytes;
        long sampleCountTotal;
        long audioBytesTotal;

        long prevEncodedFrames;
        long prevEncodedBytes;
        long encodedFrames;
        long encodedBytes;

        long packetsSent;
        long bytesSent;

        long lostPacketsEstimate;
        long lostBytesEstimate;

        long beginTick;
        long endTick;
    }

    /**
     * Counts polling ticks so that the raw QoS string is logged on every tenth one only.
     */
    private long qosSampleCount = 0;

    /**
     * Main-thread handler for QoS polling. doUninitLive sets it to null to stop polling, and the
     * own-video-on branch creates it again if needed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The tick window of the last accepted QoS report. parseQosParam accepts a report only when
     * both ticks have moved past these values, so polling the same report twice is not counted
     * twice.
     */
    private long lastTickBegin = 0;
    private long lastTickEnd = 0;
    /**
     * Polls once a second. Callbacks are removed first so that at most one pending copy exists.
     * Rescheduling happens only while the session is working and a room exists, so polling stops
     * by itself after the room is gone.
     */
    private Runnable qosRunnable = new Runnable() {
        @Override
        public final void run() {
            if (handler != null) {
                handler.removeCallbacks(qosRunnable);
                if (isWorking() && avContext != null) {
                    AVRoomMulti room = avContext.getRoom();
                    if (room != null) {
                        // Scheduled before parsing, so a report that fails to parse doesn't break
                        // the one-second cadence.
                        handler.postDelayed(qosRunnable, 1000);
                        String qosParam = room.getQualityParam();
                        new StringBuilder().append(qosParam);
                        qosSampleCount++;
                        if (qosSampleCount % 10 == 0) {
                            liveLog("qosParam: " + qosParam);
                        }
                        // Fetches the quality string again instead of reusing the logged one. A
                        // null result, from an unchanged tick window or a parse error, adds
                        // nothing.
                        QosStats stats = parseQosParam(room.getQualityParam());
                        if (stats != null) {
                            qualityStats.sampleCount += stats.sampleCountTotal;
                            qualityStats.packetsSent += stats.packetsSent;
                        }

                    }

                }
            }

        }
    };

    /**
     * Converts the per-second rates in one JSON report into amounts over its tick window. Tick
     * values are taken as milliseconds; for a window of 1000 to 3000 the span is 2 s.
     */
    private QosStats parseQosParam(String qosParam) {
        QosStats stats = null;
        try {
            JSONObject qos = new JSONObject(qosParam);
            long tickCountBegin = qos.getLong("tick_count_begin");
            long tickCountEnd = qos.getLong("tick_count_end");

            // Both ticks must advance. The first report after construction passes as long as its
            // ticks are above 0. The last-tick fields are written before the remaining keys are
            // read, so a report that later throws still moves the window forward.
            if (tickCountBegin > lastTickBegin && tickCountEnd > lastTickEnd) {
                stats = new QosStats();
                stats.beginTick = lastTickBegin = tickCountBegin;
                stats.endTick = lastTickEnd = tickCountEnd;
                double msSpan = tickCountEnd - tickCountBegin;
                double sSpan = msSpan / 1000.0;

                // audio_bitrate is treated as bits per second. For example, 64000 over 2 s gives
                // 64000*2/8 = 16000 bytes.
                stats.audioBytes = Math.round(qos.optLong("audio_bitrate") * sSpan / 8);
                stats.sampleCount = 1;
                stats.audioBytesTotal = stats.audioBytes;
                stats.sampleCountTotal = 1;

                stats.prevEncodedBytes = 0;
                stats.prevEncodedFrames = 0;
                // A missing arEncState makes getJSONArray throw, and then the whole report comes
                // back null through the catch.
                JSONArray arEncState = qos.getJSONArray("arEncState");

                for (int i = 0; i < arEncState.length(); i++) {
                    JSONObject state = arEncState.getJSONObject(i);
                    // Each encoder entry uses the larger of enc_pkg_br and enc_br, scaled by
                    // 1024/8 to bytes. For example, 500 over 2 s gives 500*2*1024/8 = 128000
                    // bytes; enc_fps 15 over 2 s gives 30 frames.
                    double brKB = Math.max(state.optLong("enc_pkg_br"), state.optLong("enc_br"));
                    stats.encodedBytes += Math.round(brKB * sSpan * 1024 / 8);
                    stats.encodedFrames += Math.round(state.getLong("enc_fps") * sSpan);
                }

                // kbps_send is scaled the same way: 800 over 2 s gives 800*2*1024/8 = 204800
                // bytes.
                double sendKB = qos.optLong("kbps_send");
                stats.bytesSent = Math.round(sendKB * sSpan * 1024 / 8);

                // packet_send is taken as a per-second rate; 50 over 2 s gives 100 packets.
                stats.packetsSent = Math.round(sSpan * qos.optLong("packet_send"));

                // Removes the audio bytes and the single audio sample from the totals. Nothing
                // clamps the result at zero.
                stats.bytesSent -= stats.audioBytesTotal;
                stats.packetsSent -= stats.sampleCountTotal;

                // loss_rate_send_udt is read as a whole percent. The factor p/(1-p) turns sent
                // amounts into estimated lost amounts: 20 gives 0.2, then 0.25, so 204800 bytes
                // sent gives 51200 lost. At 99.999% or more the factor is 0, which avoids dividing
                // by zero.
                float lossRate = qos.optLong("loss_rate_send_udt") / 100.0f;
                float lostRateFactor = lossRate < 0.99999f ? (lossRate / (1 - lossRate)) : 0;
                stats.lostBytesEstimate = Math.round(stats.bytesSent * lostRateFactor);
                stats.lostPacketsEstimate = Math.round(stats.packetsSent * lostRateFactor);
            }
        } catch (Exception e) {
            // 解析失败时不返回不完整的统计
            stats = null;
        }
        // Null when the window did not advance or when parsing threw; otherwise a fully populated
        // sample.
        return stats;
    }

    /**
     * Rendering starts off, so remote frames are only bookkept, not forwarded, until a caller sets
     * renderEnabled.
     */
    public MatchLive(final int roomId) {
        super(Looper.getMainLooper(), 10);

        sdkAppId = VCallContextHelper.getInstance().getSdkAppId();

        renderEnabled = false;
        stallCount = 0;
        this.roomId = roomId;
        this.roomType = 0;
        autoCreateRoom = true;
        qualityStats = new MatchC.MatchQuality();
    }

    /**
     * Null-safe. Always passes null as the third callback argument.
     */
    private static void notifyCallback(final IMLiveActionCallback callback, final boolean succ, final int result) {
        if (callback != null) {
            callback.onActionResult(succ, result, null);
        }
    }

    @Override
    protected String getSolutionName() {
        return "MatchLive";
    }

    @Override
    public int getSolutionId() {
        return 16;
    }

    @Override
    public int getRoomId() {
        return roomId;
    }

    @Override
    public int getRoomType() {
        return roomType;
    }

    @Override
    protected void doLogin(final IMLiveActionCallback callback) {
        // Reuses a valid cached token when there is one. Otherwise it requests a token
        // asynchronously, and a failure is reported as -1 without trying IM login.
        if (!TencentTokenManager.getInstance(2).hasValidToken()) {
            TencentTokenManager.getInstance(2).requestToken(new TencentTokenManager.IRequestTokenCallback() {
                @Override
                public void onSuccess(String token) {
                    loginIM(token, callback);
                }

                @Override
                public void onFailure() {
                    notifyCallback(callback, false, -1);
                }
            });
        } else {
            loginIM(TencentTokenManager.getInstance(2).getToken(), callback);
        }
    }

    /**
     * Logs into IM as the current account uid, with the SDK app id as the third-party app id. The
     * SDK error code is passed through as the result.
     */
    private void loginIM(String token, final IMLiveActionCallback callback) {
        TIMUser user = new TIMUser();
        VCallContextHelper.getInstance();
        user.setAccountType("YOUR_ACCOUNT_TYPE");
        user.setAppIdAt3rd("" + sdkAppId);
        user.setIdentifier(myUserId());
        TIMManager.getInstance().login(sdkAppId, user, token, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                new StringBuilder("login failed:").append(code).append(",").append(desc).toString();
                notifyCallback(callback, false, code);
            }

            @Override
            public void onSuccess() {
                notifyCallback(callback, true, 0);
            }
        });
    }

    @Override
    protected void doLogout(IMLiveActionCallback callback) {
        // Logout is not awaited; success is reported at once.
        TIMManager.getInstance().logout();
        notifyCallback(callback, true, 0);
    }

    @Override
    protected void doAVContextInit(final IMLiveActionCallback callback) {
        // The context is created lazily and kept across init calls. A failed creation is reported
        // as -1.
        if (avContext == null) {
            avContext = AVContext.createInstance(BloodEyeApplication.getInstance().getApplicationContext(), false);
            if (avContext == null) {
                notifyCallback(callback, false, -1);
                return;
            }
        }

        // Init can be repeated: an already started context succeeds without starting again.
        if (avContextStarted.get()) {
            notifyCallback(callback, true, 0);
        } else {
            AVContext.StartParam startParam = new AVContext.StartParam();
            startParam.sdkAppId = sdkAppId;
            VCallContextHelper.getInstance();
            startParam.accountType = "YOUR_ACCOUNT_TYPE";
            startParam.appIdAt3rd = "" + sdkAppId;
            VCallContextHelper.getInstance();
            startParam.identifier = AccountManager.getInstance().getUid();
            avContext.start(startParam, new AVCallback() {
                @Override
                public void onComplete(int retCode, String desc) {
                    if (0 == retCode) {
                        avContextStarted.set(true);
                        notifyCallback(callback, true, 0);
                    } else {
                        avContextStarted.set(false);
                        notifyCallback(callback, false, retCode);
                    }
                }
            });
        }
    }

    @Override
    protected void doAVContextUninit(IMLiveActionCallback callback) {
        // Stops only a started context, then destroys it and drops the reference, so the next init
        // creates a fresh instance.
        if (avContext == null) {
            notifyCallback(callback, true, 0);
        } else {
            if (avContextStarted.get()) {
                avContext.stop();
                avContextStarted.set(false);
            }
            avContext.destroy();
            avContext = null;
            notifyCallback(callback, true, 0);
        }
    }

    /**
     * No IM group is joined, so both IM room steps succeed immediately.
     */
    @Override
    protected void doEnterIMRoom(IMLiveActionCallback callback) {
        notifyCallback(callback, true, 0);
    }

    @Override
    protected void doExitIMRoom(IMLiveActionCallback callback) {
        notifyCallback(callback, true, 0);
    }

    // AVRoomMulti.EventListener
    @Override
    public void onEnterRoomComplete(final int retCode, final String errMsg) {
        // Called by the SDK after enterRoom. onRoomEntered fires whatever retCode is. The stored
        // callback gets success only for 0 and is then cleared, so a later event cannot answer it
        // twice.
        new StringBuilder("onEnterRoomComplete: ").append(retCode).append(", errMsg=").append(errMsg).toString();
        if (retCode == 0) {
            new StringBuilder("onEnterRoomComplete. roomId = ").append(roomId).append(", internalRoomId = ")
                    .append(avContext.getRoom().getRoomId());
        }

        if (callBack != null) {
            callBack.onRoomEntered();
        }

        notifyCallback(enterRoomCallback, retCode == 0, retCode);
        enterRoomCallback = null;
    }

    @Override
    public void onExitRoomComplete() {
    }

    @Override
    public void onSwitchRoomComplete(final int retCode, final String errMsg) {
    }

    /**
     * Maps a remote identifier to whether its frames are forwarded. A missing key means no frame
     * has been seen yet, and false comes from shutdownRemoteVideo. Every access holds viewLock's
     * write lock.
     */
    private final HashMap<String, Boolean> remoteVideoMap = new HashMap<String, Boolean>();
    private ReentrantReadWriteLock viewLock = new ReentrantReadWriteLock();

    @Override
    public void onRoomDisconnect(final int retCode, final String errMsg) {
        new StringBuilder("onRoomDisconnect: ").append(retCode).append(", errMsg=").append(errMsg).toString();
    }

    @Override
    public void onEndpointsUpdateInfo(final int eventId, final String[] updateList) {
        // Three cases are handled: the local user's video on, remote users' video on, and video
        // off or exit. Other events are only logged.
        EndPointEvent event = EndPointEvent.fromValue(eventId);
        new StringBuilder("onEndpointsUpdateInfo: ").append(event).append(", uids=[")
                .append(TextUtils.join(", ", updateList)).append("]").toString();

        if (event == EndPointEvent.CAMERA_VIDEO_ON) {
            // Only a list holding exactly the local uid counts as local video on. Any other list,
            // even one that includes it, goes down the remote path.
            if (updateList.length == 1 && myUserId().equals(updateList[0])) {
                // 自己打开视频
                postCommand(new Runnable() {
                    @Override
                    public void run() {
                        int appId = VCallContextHelper.getInstance().getAppId();
                        // The stream name hashes roomId, the local uid and the main suffix; see
                        // buildStreamKey.
                        String roomIdStr = buildStreamKey(myUserId());

                        String flvUrl = String
                                .format(Locale.US, "http://%d.liveplay.myqcloud.com/live/%s.flv", appId, roomIdStr);
                        String hlsUrl = String
                                .format(Locale.US, "http://%d.liveplay.myqcloud.com/live/%s.m3u8", appId, roomIdStr);
                        String rtmpUrl = String
                                .format(Locale.US, "rtmp://%d.liveplay.myqcloud.com/live/%s", appId, roomIdStr);

                        // Cleared first so that URLs from an earlier session are replaced rather
                        // than mixed in.
                        streamUrls.clear();
                        streamUrls.put(3, hlsUrl);
                        streamUrls.put(2, flvUrl);
                        streamUrls.put(1, rtmpUrl);

                        // Completes the deferred doInitLive result once, then drops it so a later
                        // video-on event cannot repeat it.
                        if (initLiveCallback != null) {
                            notifyCallback(initLiveCallback, true, 0);
                            initLiveCallback = null;
                        }

                        // The handler is null after doUninitLive, so polling can restart when
                        // video turns on again.
                        if (handler == null) {
                            handler = new Handler(Looper.getMainLooper());
                        }
                        handler.postDelayed(qosRunnable, 1000); // 秒级调用QOS
                    }
                });
            } else {
                // Removing the entries makes the next frame from each user count as a first frame
                // again. That fires onRemoteVideoFirstFrame again and clears any earlier shutdown
                // flag.
                viewLock.writeLock().lock();
                try {
                    // 移除即将更新的identifier
                    for (String identifier : updateList) {
                        remoteVideoMap.remove(identifier);
                    }
                } finally {
                    viewLock.writeLock().unlock();
                }

                // 观众打开视频
                postCommand(new Runnable() {
                    @Override
                    public void run() {
                        // Each updated user gets one view with the same source and size settings.
                        // Counts and order follow updateList.
                        AVView views[] = new AVView[updateList.length];
                        for (int i = 0; i < views.length; ++i) {
                            AVView view = new AVView();
                            view.videoSrcType = 1;
                            view.viewSizeType = 1;
                            views[i] = view;
                        }
                        // The request result is only logged. Frames arrive later through
                        // remotePreviewCallback.
                        avContext.getRoom()
                                .requestViewList(updateList, views, updateList.length, new AVRoomMulti.RequestViewListCompleteCallback() {
                                    @Override
                                    public void OnComplete(String[] identifierList, AVView[] views, int result,
                                                           int retCode, String errMsg) {
                                        new StringBuilder("requestViewList.OnComplete: retCode=")
                                                .append(retCode).append(", errMsg=").append(errMsg).toString();
                                    }
                                });
                    }
                });
            }
        } else if (event == EndPointEvent.CAMERA_VIDEO_OFF || event == EndPointEvent.EXIT_ROOM) {
            // Each listed user is removed, gets its own posted EOS and is reported ended, so a
            // list of three posts three EOS markers. All of this runs under the write lock.
            viewLock.writeLock().lock();
            try {
                boolean hasMyUserId = false;
                for (String remoteUserId : updateList) {
                    if (!hasMyUserId) {
                        hasMyUserId = remoteUserId.equals(myUserId());
                    }

                    remoteVideoMap.remove(remoteUserId);
                    notifyEndOfStream();
                    remoteVideoEnd(remoteUserId);
                    if (callBack != null) {
                        callBack.onRemoteVideoEnd(remoteUserId);
                    }

                }

            } finally {
                viewLock.writeLock().unlock();
            }
        }
    }

    @Override
    public void onPrivilegeDiffNotify(final int privilege) {

    }

    @Override
    public void onCameraSettingNotify(final int zoomRatio, final int minZoomRatio, final int maxZoomRatio) {
        new StringBuilder("onCameraSettingNotify: ").append(zoomRatio).append(", ").append(minZoomRatio)
                .append(", ").append(maxZoomRatio).toString();
    }

    @Override
    public void onSemiAutoRecvCameraVideo(final String[] identifierList) {
        new StringBuilder("onSemiAutoRecvCameraVideo: uids=[").append(TextUtils.join(", ", identifierList))
                .append("]").toString();
    }

    @Override
    public void onSemiAutoRecvScreenVideo(final String[] identifierList) {
    }

    @Override
    public void onSemiAutoRecvMediaFileVideo(final String[] identifierList) {
    }

    @Override
    public void onHwStateChangeNotify(final boolean b1, final boolean b2, final boolean b3, final String identifier) {
    }

    @Override
    public void onRoomEvent(final int eventType, final int code, final Object data) {
    }

    @Override
    public void onDisableAudioIssue() {
    }

    @Override
    protected void doEnterAVRoom(IMLiveActionCallback callback) {
        // This object is passed as the room's event listener, so the result comes back through
        // onEnterRoomComplete.
        enterRoomCallback = callback;
        // The role is the first string while autoCreateRoom is true. Otherwise roomType 1 picks
        // the second and any other type the third.
        AVRoomMulti.EnterParam enterParam = new AVRoomMulti.EnterParam.Builder(roomId)
                .autoCreateRoom(autoCreateRoom)
                .audioCategory(0)
                .avControlRole(
                        autoCreateRoom ? "androidzhubo" : (roomType == 1 ? "guanzhongktv" : "guanzhong"))
                .videoRecvMode(1)
                .auth(-1l, null)
                .build();

        avContext.enterRoom(this, enterParam);
    }

    @Override
    protected void doExitAVRoom(IMLiveActionCallback callback) {
        // Takes a snapshot of the stall count for the quality report when leaving the room.
        avContext.exitRoom();
        qualityStats.lagCount = stallCount;
        notifyCallback(callback, true, 0);
    }

    @Override
    protected void doInitLive(final IMLiveActionCallback callback) {
        // Starts the audio service and sampler before capture is enabled. The mic is enabled in
        // the completion whether or not capture succeeded.
        avContext.getAudioCtrl().startTRAEService();
        audioSampler.start();
        qualityStats.roomId = String.valueOf(roomId);

        avContext.getVideoCtrl().enableExternalCapture(true, false, new AVVideoCtrl.EnableExternalCaptureCompleteCallback() {
            @Override
            protected void onComplete(boolean c, int retCode) {
                avContext.getAudioCtrl().enableMic(true);
                if (retCode == 0) {
                    // 外部采集已开启
                    initLiveCallback = callback;
                } else {
                    // 外部采集开启失败
                    notifyCallback(callback, false, retCode);
                }
            }
        });
        // Registered right away, so remote frames can arrive before the capture completion runs.
        avContext.getVideoCtrl().setRemoteVideoPreviewCallbackWithByteBuffer(remotePreviewCallback);
    }

    @Override
    protected void doUninitLive(final IMLiveActionCallback callback) {
        // The caller is answered with success from the disable completion, whatever retCode is.
        // Everything after it runs without waiting for that completion.
        avContext.getVideoCtrl().enableExternalCapture(false, false, new AVVideoCtrl.EnableExternalCaptureCompleteCallback() {
            @Override
            protected void onComplete(boolean c, int retCode) {
                notifyCallback(callback, true, 0);
            }
        });

        liveLog("fake stop push stream.");

        // Removing the pending run and nulling the handler stops QoS polling; qosRunnable checks
        // for null.
        handler.removeCallbacks(qosRunnable);
        handler = null;

        avContext.getAudioCtrl().enableSpeaker(false);
        avContext.getAudioCtrl().enableMic(false);

        audioSampler.stop();
        avContext.getAudioCtrl().unregistAudioDataCallbackAll();
        avContext.getAudioCtrl().stopTRAEService();
    }

    @Override
    protected String myUserId() {
        return AccountManager.getInstance().getUid();
    }

    /**
     * Started in doInitLive and stopped in doUninitLive; exposed through asAudioSampler.
     */
    private BaseProcessor audioSampler = new BaseProcessor(10);
    @Override
    public Processor asAudioSampler() {
        return audioSampler;
    }

    /**
     * Clearing first means only the most recently added listener receives frames.
     */
    @Override
    public void addFrameListener(Frame.Listener l) {
        // MatchLive只允许一个接收器
        mFrameListenerMgr.removeAllListeners();

        super.addFrameListener(l);
    }

    /**
     * A single reused frame object. Listeners get the same instance for each remote frame, and its
     * contents are overwritten by the next one.
     */
    private I420Frame remoteFrame = new I420Frame();

    private long lastFrameTimestamp = 0;
    /**
     * Wall-clock time of the previous rendered remote frame. Because it starts at 0, the first
     * rendered frame already falls more than 500 ms after it.
     */
    public long lastFrameTimeMs;
    private AVVideoCtrl.RemoteVideoPreviewCallbackWithByteBuffer remotePreviewCallback = new AVVideoCtrl.RemoteVideoPreviewCallbackWithByteBuffer() {
        @Override
        public void onFrameReceive(AVVideoCtrl.VideoFrameWithByteBuffer frame) {
            // Only videoFormat 0 is handled; other formats and null frames are ignored.
            if (frame != null && frame.videoFormat == 0) {
                new StringBuilder("remoteVideo.").append(frame.width).append("x").append(frame.height).append(", r=")
                        .append(frame.rotate).toString();
                boolean videoEnabled = true;
                viewLock.writeLock().lock();
                try {
                    Boolean val = remoteVideoMap.get(frame.identifier);
                    // The first frame from an identifier stores true and fires
                    // onRemoteVideoFirstFrame while still holding the lock.
                    if (val == null) { // 远端帧回调的第一帧
                        val = Boolean.TRUE;
                        remoteVideoMap.put(frame.identifier, val);

                        if (callBack != null) {
                            callBack.onRemoteVideoFirstFrame(frame.identifier);
                        }
                    }

                    videoEnabled = val;
                } finally {
                    viewLock.writeLock().unlock();
                }

                // A user marked false by shutdownRemoteVideo gets an EOS posted for every frame
                // dropped.
                if (!videoEnabled) {
                    notifyEndOfStream();
                    return;
                }

                // With rendering off, frames are dropped after the first-frame bookkeeping,
                // without stall counting.
                if (renderEnabled) {
                    remoteAVCount(frame.identifier, false);
                    long nowTimeMs = System.currentTimeMillis();
                    // For example, frames at 1000 ms and 1600 ms are 600 ms apart, which is over
                    // 500, so the stall count rises by one.
                    if (nowTimeMs - lastFrameTimeMs > 500) {
                        new StringBuilder("卡顿了----卡顿了").append(stallCount).append("次").toString();
                        ++stallCount;
                    }
                    lastFrameTimeMs = nowTimeMs;
                    ((Buffer) frame.data).rewind();

                    long timeStamp = Frame.currentTimeStampNanos();
                    remoteFrame.update(frame.data);
                    remoteFrame.width(frame.width);
                    remoteFrame.height(frame.height);
                    remoteFrame.semiPlanar(false);
                    // Maps quarter turns to degrees: rotate 0 gives 180, 1 gives 90, 2 gives 0 and
                    // 3 gives -90.
                    remoteFrame.rotationDegrees(180 - frame.rotate * 90);
                    remoteFrame.timeStamp(timeStamp);
                    remoteFrame.id(frame.identifier);
                    // Listeners run on the SDK's preview callback thread.
                    notifyFrameListeners(remoteFrame);

                    if (timeStamp > lastFrameTimestamp + 5000000000L) { // 5秒
                        lastFrameTimestamp = timeStamp;
                    }
                }
            }
        }
    };

    /**
     * Optional session events. onRoomEntered fires for any enter result, and onRemoteVideoEnd
     * fires once per identifier in a video-off or exit list.
     */
    public interface MatchCallBack {
        public void onRoomEntered();

        public void onRemoteVideoFirstFrame(String identifider);

        public void onRemoteVideoEnd(String identifider);
    }


    /**
     * May be null; every call site checks it first.
     */
    public MatchCallBack callBack;

    @Override
    public SparseArray<String> getStreamUrls() {
        return this.streamUrls;
    }

    @Override
    public int getAgentId() {
        return 9;
    }

    /**
     * pendingFrame holds the newest frame from onNewFrame. copyFrame belongs to the frame thread,
     * so pushing to the SDK happens outside frameLock.
     */
    private I420Frame pendingFrame = new I420Frame();
    private ReentrantReadWriteLock frameLock = new ReentrantReadWriteLock();
    private I420Frame copyFrame = new I420Frame();
    private Thread frameThread = null;
    /**
     * While mStarted holds, it copies the newest pending frame and pushes it about every 5 ms. The
     * same frame is pushed again when no new one has arrived. On exit it clears frameThread so the
     * next onNewFrame starts a new thread.
     */
    private Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            while (mStarted.get()) {

                frameLock.writeLock().lock();
                try {
                    if (pendingFrame != null) {
                        copyFrame.copy(pendingFrame);
                    }
                } finally {
                    frameLock.writeLock().unlock();

                }
                processFrame(copyFrame);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
            }
            frameThread = null;
        }
    };

    @Override
    public void onNewFrame(Frame frame) {
        // Only I420 frames are pushed, and only while the session is working.
        if (frame == null || !(frame instanceof I420Frame) || !isWorking()) {
            return;
        }

        // The pushing thread is started lazily, on the first accepted frame.
        if (frameThread == null) {
            frameThread = new Thread(frameRunnable);
            frameThread.start();
        }

        frameLock.writeLock().lock();
        try {
            // Overwrites the pending copy, so when frames come faster than the loop reads them
            // only the newest is kept.
            pendingFrame.copy((I420Frame) frame);
        } finally {
            frameLock.writeLock().unlock();
        }
    }

    /**
     * Sends the frame's buffer and size to the SDK's external capture, with fixed values for the
     * remaining arguments.
     */
    @Override
    protected void processFrame(final Frame frame) {
        if (frame instanceof I420Frame) {
            final I420Frame f = (I420Frame) frame;
            if (avContext != null && f != null && isWorking()) {
                avContext.getVideoCtrl()
                        .fillExternalCaptureFrame(f.data(), f.dataSize(), f.width(), f.height(), 0, 0, 1);
            }
        }
    }

    @Override
    public void setUpliveUrl(String url) {
        super.setUpliveUrl(url);
    }

    /**
     * No mixture parameters are supplied.
     */
    @Override
    public MixturePictureParam getMixturePictureParam() {
        return null;
    }

    /**
     * Only an identifier already seen is marked false. A user whose first frame hasn't arrived yet
     * will still be forwarded, because that frame stores true. EOS is posted in either case.
     */
    @Override
    public void shutdownRemoteVideo(String identifier) {
        viewLock.writeLock().lock();
        try {
            if (remoteVideoMap.containsKey(identifier)) {
                remoteVideoMap.put(identifier, false);
            }
            notifyEndOfStream();
        } finally {
            viewLock.writeLock().unlock();
        }
    }

    /**
     * Posted through postCommand so that EOS reaches listeners on the command thread, not on the
     * caller's thread.
     */
    private void notifyEndOfStream() {
        postCommand(new Runnable() {
            @Override
            public void run() {
                notifyFrameListeners(Frame.EOS);
            }
        });
    }

    // 流名: <bizId>_<md5(roomId_userId_main)>
    private String buildStreamKey(String mUserId) {
        // For example, roomId 123 and uid u1 give the key 123_u1_main. The result is the app id,
        // an underscore, then the 32 lowercase hex digits of the key's MD5; getBytes uses the
        // platform default charset. If MD5 is unavailable, only the prefix is returned.
        String key = roomId + "_" + mUserId + "_main";
        StringBuilder sb = new StringBuilder();
        sb.append(VCallContextHelper.getInstance().getAppId()).append('_');

        try {
            MessageDigest d = MessageDigest.getInstance("MD5");
            byte[] b = d.digest(key.getBytes());
            for (byte aB : b) {
                int i = aB & 0xFF;

                String hex = Integer.toHexString(i);
                // Pads single-digit bytes, so 0x0a becomes 0a and every byte yields exactly two
                // characters.
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString();
    }
}

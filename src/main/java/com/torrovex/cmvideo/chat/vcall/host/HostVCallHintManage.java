/*
 * Runs the host side of a co-host video call, with up to two guests: currentUser holds the first
 * picture slot and pendingUser holds the second slot or an invitation still in flight.
 * dispatchHint is the central state machine. For each HostVCallHintType it updates the flags and
 * callState, posts message-content events on EventBus, queues layout requests on HttpManager,
 * reports tracer statistics and rebinds the hint dialog. The CommonIMLive delegate callbacks turn
 * stream start, stream end and packet arrival into hints or counter updates, and onClick asks for
 * confirmation before a hangup. A handler task turns an unanswered SQ_HOST_APPLY into
 * SQ_HOST_APPLY_TIMEOUT after applyTimeoutMillis. A Timer turns the packet totals into
 * per-5-second deltas under statsLock. context, the dialogs, the views, liveStream and callback
 * must be assigned before the paths that dereference them.
 */
package com.torrovex.cmvideo.chat.vcall.host;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.LowMemImageView;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.model.processor.CommonIMLive;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.cmvideo.chat.msgcontent.Interact2MsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractEndMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractEndUserMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.InteractSuccessMsgContent;
import com.torrovex.cmvideo.chat.vcall.VCallReporter;

import de.greenrobot.event.EventBus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HostVCallHintManage implements View.OnClickListener, CommonIMLive.Delegate {
    /**
     * Created eagerly when the class loads; getInstance builds a new one only if this field has
     * been set to null.
     */
    public static HostVCallHintManage instance = new HostVCallHintManage();
    private String hostUserId;
    private int roomId;
    private int roomType;

    public HostVCallHintDialog hintDialog;
    public HostVCallListDialog listDialog;
    public Context context;
    /**
     * new Handler() binds to the Looper of the thread that first initialises this class, so
     * applyTimeoutTask runs on that thread.
     */
    public Handler handler = new Handler();

    private Toast hintToast;
    public LowMemImageView secondVideoView;
    public LowMemImageView firstVideoView;
    /**
     * 连线申请超时时间
     */
    private long applyTimeoutMillis = 30000;
    /**
     * Holds the last value passed to setMuted while hints were enabled; setMuted also shows or
     * hides a dialog with the same flag.
     */
    public boolean muted = false;
    /**
     * Set by SQ_HOST_APPLY and cleared by accept, decline, timeout and both cancel hints;
     * startRemoteVideo reads it to decide whether a stream means the invitee accepted.
     */
    private boolean applying = false;
    public boolean connecting = false;
    public boolean inCall = false;
    /**
     * Decides which dialog setMuted toggles: the hint dialog while true, the list dialog
     * otherwise.
     */
    private boolean inApplyQueue = false;
    public boolean hintsEnabled = true;
    // the host takes co-host requests (the list dialog's switch)
    public boolean hostSwitchOn = false;
    // the co-host list panel is up (showVcallPanel)
    public boolean isPanelShown = false;
    public View parentView;

    /**
     * Sent as sdk_type with every tracer event and statistics report.
     */
    public int sdkType = 2;
    // the co-host solution offered; the list dialog resets it to 0 when the host switches co-hosting off
    public int solutionId;

    /**
     * At most one hangup confirmation exists at a time; both buttons and the dismiss listener
     * reset this to null, so the next close click can build a new one.
     */
    MyAlertDialog hangupDialog = null;

    public CommonIMLive liveStream = null;
    public HostVcallCallback callback = null;

    /**
     * currentUser occupies the first video slot; pendingUser is the second slot once callState is
     * 2, or the guest being invited while callState is 1.
     */
    VCallUser currentUser;
    VCallUser pendingUser;

    /**
     * 0:idle, 1:call1, 2:call1&call2
     */
    int callState = 0;
    int defaultCallState = 1;
    /**
     * LINE_HANGUP removes whichever user carries an ended flag; if neither flag is set while two
     * parties are present, it returns without changing anything.
     */
    boolean currentUserEnded = false;
    boolean pendingUserEnded = false;
    /**
     * Holds the id of the user whose close button was tapped, until the confirmation dialog is
     * answered.
     */
    String pendingHangupUserId = "";

    public String liveId;
    public Timer statsTimer;
    private HostVCallHintType lastHintType;
    public int audienceCount = 0;
    /**
     * Set when a call is accepted. dispatchHint resets it to 0 after every hint except
     * LINE_HOST_ACCEPT and SQ_HOST_APPLY_AUDIENCE_ACCEPT, so a call length is only reported when
     * no other hint came between accept and the final hangup.
     */
    private long callStartTime;

    /**
     * The write lock is held around hangup decisions in onRemoteVideoEnd and the confirm button.
     * Because the lock is reentrant, dispatchHint can run while it is held.
     */
    ReentrantReadWriteLock stateLock = new ReentrantReadWriteLock();

    public Runnable applyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Posted by SQ_HOST_APPLY and removed by every other completed hint, so it fires only
            // if no other hint arrives within applyTimeoutMillis.
            dispatchHint(HostVCallHintType.SQ_HOST_APPLY_TIMEOUT);
        }
    };

    /**
     * A video and audio packet count pair; the private constructor means only this class creates
     * instances.
     */
    public static final class RemoteAVCounter {
        public int videoCount = 0;
        public int audioCount = 0;

        private RemoteAVCounter() {
        }
    }
    /**
     * Guards all three counters, which the timer thread, the stream callback and resetCounters
     * share.
     */
    private final Object statsLock = new Object();

    /**
     * currentCounter is the running total since the last reset and lastCounter the total at the
     * previous tick. Example: current video 120 and last 80 give a delta of 40, and last becomes
     * 120.
     */
    private RemoteAVCounter currentCounter = new RemoteAVCounter();
    private RemoteAVCounter lastCounter = new RemoteAVCounter();
    public RemoteAVCounter deltaCounter = new RemoteAVCounter();

    private TimerTask statsTask = new TimerTask() {
        @Override
        public void run() {
            synchronized (statsLock) {
                deltaCounter.videoCount = currentCounter.videoCount - lastCounter.videoCount;
                deltaCounter.audioCount = currentCounter.audioCount - lastCounter.audioCount;

                lastCounter.videoCount = currentCounter.videoCount;
                lastCounter.audioCount = currentCounter.audioCount;
            }
        }
    };

    private HostVCallHintManage() {

    }

    public static HostVCallHintManage getInstance() {
        // The field is public and non-final, so it can be replaced or cleared from outside; this
        // check rebuilds it in the cleared case.
        if (null == instance) {
            instance = new HostVCallHintManage();
        }

        return instance;
    }

    public final void setMuted(boolean isMuted) {
        // With hints disabled the call returns early, so neither the dialogs, muted nor the
        // callback change.
        if (!hintsEnabled) {
            return;
        }
        if (inApplyQueue) {
            if (hintDialog != null) {
                hintDialog.setShowing(isMuted);
            }
        } else if (listDialog != null) {
            listDialog.setShowing(isMuted);
        }

        muted = isMuted;
        if (callback != null) {
            callback.onMuteChanged(muted);
        }
    }

    /**
     * Shows or hides the co-host list panel; the fragment's touch handler closes it while it is up.
     */
    public final void showVcallPanel(boolean show) {
        // Only the list dialog is toggled; the hint dialog keeps its current visibility.
        isPanelShown = show;
        if (listDialog != null) {
            listDialog.setShowing(show);
        }
    }

    /**
     * Brings the hint dialog back, e.g. after the emoji panel that covered it closes.
     */
    public final void showHint() {
        if (hintDialog != null) {
            hintDialog.setShowing(true);
        }
    }

    /**
     * Runs the switch first, then arms or cancels the apply timeout, shows a toast if one was
     * chosen, rebinds the hint dialog and finally clears callStartTime. A LINE_HANGUP that returns
     * early skips all of these later steps.
     */
    public final void dispatchHint(final HostVCallHintType hintType) {
        String toastText = "";
        boolean showToast = false;
        switch (hintType) {
            case SQ_HOST_APPLY: {
                applying = true;
                // inApplyQueue is set before setMuted(true), so setMuted shows the hint dialog
                // rather than the list dialog.
                inApplyQueue = true;
                // Status -1 goes to currentUser when callState is 0, or to pendingUser when
                // callState is 1; see sendInteractMsg.
                sendInteractMsg(-1);
                setMuted(true);

                this.updateDialogs(true);

                // currentUser must be non-null here, and the audience tracer event is skipped for
                // special users.
                if (!this.currentUser.isSpecial) {
                    new BaseTracerImpl("shorts_beam_audience")
                            .put("liveid2", liveId)
                            .put("uerid2", currentUser.userId)
                            .put("verify_type", currentUser.verifyType)
                            .put("contribute", currentUser.contribution)
                            .putLong("currentexp", currentUser.timestamp)
                            .put("sdk_type", sdkType)
                            .report();
                }

                VCallReporter.reportStatistics(false, liveId, 1,
                        sdkType, inCall);
                // Collapses verifyType into a 0/1 flag: "3" or "6" gives 1, and any other value
                // gives 0.
                int verify = 0;
                if ("3".equalsIgnoreCase(currentUser.verifyType) || "6".equalsIgnoreCase(currentUser.verifyType)) {
                    verify = 1;
                }
                new BaseTracerImpl("shorts_guanzhongleibie")
                        .put("verify_type", verify)
                        .put("contribute", parseContribution(currentUser.contribution))
                        .putLong("currentexp", currentUser.timestamp)
                        .put("sdk_type", sdkType)
                        .report();

                // With a second guest being invited, that guest leaves the audience list;
                // otherwise the first guest does.
                VCallUser removeUser = pendingUser != null ? pendingUser : currentUser;
                removeAudienceUser(removeUser);
                KewlLiveLogger.log("HostVcall", "Host_APPLY:" + "==VcallUserId:" + currentUser.userId);
                break;
            }
            case SQ_HOST_APPLY_AUDIENCE_ACCEPT: {
                //通过匹配
                CommonIMLive.MixturePictureParam mixPara = liveStream.getMixturePictureParam();
                // callState 2 is set by startRemoteVideo when the pending user's stream starts.
                if (callState == 2) {
                    // Stacks the second picture above the first with a 4-pixel gap. Example:
                    // smallPictureTop 800 and height 300 give 496.
                    final int newY = mixPara.smallPictureTop - mixPara.smallPictureHeight - 4;

                    // Integer.parseInt throws NumberFormatException when level or verifyType is
                    // not numeric, and timestamp is narrowed to int.
                    InteractSuccessMsgContent secondVideoResponseMsg =
                            new InteractSuccessMsgContent(pendingUser.userId, pendingUser.nickname, pendingUser.faceUrl,
                                    Integer.parseInt(pendingUser.level), parseContribution(pendingUser.contribution),
                                    Integer.parseInt(pendingUser.verifyType), (int)pendingUser.timestamp,
                                    mixPara.smallPictureLeft, newY, mixPara.smallPictureWidth, mixPara.smallPictureHeight,
                                    mixPara.bigPictureWidth, mixPara.bigPictureHeight);
                    secondVideoResponseMsg.setIsMine(true);
                    EventBus.getDefault().post(secondVideoResponseMsg);
                } else {
                    final int newY = mixPara.smallPictureTop ;

                    InteractSuccessMsgContent firstVideoResponseMsg =
                            new InteractSuccessMsgContent(currentUser.userId, currentUser.nickname, currentUser.faceUrl,
                                    Integer.parseInt(currentUser.level), parseContribution(currentUser.contribution),
                                    Integer.parseInt(currentUser.verifyType), (int)currentUser.timestamp,
                                    mixPara.smallPictureLeft, newY, mixPara.smallPictureWidth, mixPara.smallPictureHeight,
                                    mixPara.bigPictureWidth, mixPara.bigPictureHeight);
                    firstVideoResponseMsg.setIsMine(true);
                    EventBus.getDefault().post(firstVideoResponseMsg);
                }

                // Sends both slot rectangles when two guests are live, or only the first with a
                // null id and zero sizes for the second.
                if (callState == 2) {
                    final int newY = mixPara.smallPictureTop - mixPara.smallPictureHeight - 4;
                    setTqavUser(currentUser.userId, mixPara.smallPictureLeft, mixPara.smallPictureTop, mixPara.smallPictureWidth, mixPara.smallPictureHeight, pendingUser.userId,
                            mixPara.smallPictureLeft, newY, mixPara.smallPictureWidth, mixPara.smallPictureHeight,
                            mixPara.bigPictureWidth, mixPara.bigPictureHeight);
                } else {
                    setTqavUser(currentUser.userId, mixPara.smallPictureLeft, mixPara.smallPictureTop, mixPara.smallPictureWidth, mixPara.smallPictureHeight, null,
                            0, 0, 0, 0,
                            mixPara.bigPictureWidth, mixPara.bigPictureHeight);
                }

                VCallReporter.reportStatistics(!currentUser.isSpecial, liveId, 2, sdkType, inCall);
                KewlLiveLogger.log("HostVcall", "StartVcall:" + "==VcallUserId:" + currentUser.userId);

                // The timer starts with the first guest and keeps running when a second guest
                // joins; only the single-guest hangup cancels it.
                if(statsTimer == null) {
                    statsTimer = new Timer();
                    // A new task is needed because a java.util.TimerTask can be scheduled only
                    // once, and the single-guest hangup sets statsTask to null.
                    statsTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (statsLock) {
                                deltaCounter.videoCount = currentCounter.videoCount - lastCounter.videoCount;
                                deltaCounter.audioCount = currentCounter.audioCount - lastCounter.audioCount;

                                lastCounter.videoCount = currentCounter.videoCount;
                                lastCounter.audioCount = currentCounter.audioCount;
                            }
                        }
                    };
                    // Runs immediately, then every 5000 ms, so deltaCounter holds counts per
                    // 5-second window.
                    statsTimer.scheduleAtFixedRate(statsTask, 0L, 5000L);
                }

                inCall = true;
                // inApplyQueue is still true at this point, so setMuted(false) hides the hint
                // dialog; the queue flag is cleared right after.
                setMuted(false);
                applying = false;
                inApplyQueue = false;
                callStartTime = SystemClock.elapsedRealtime();
                // callback is dereferenced without a check and must be assigned before any call is
                // accepted.
                callback.onCallStarted(liveStream.getMixturePictureParam(), callState);

                // Clears all counters so the totals and deltas start from the beginning of this
                // call.
                resetCounters();

                break;
            }
            case SQ_HOST_APPLY_AUDIENCE_DISACCEPT: {
                //未被通过匹配
                applying = false;
                setMuted(true);
                break;
            }
            case SQ_HOST_APPLY_TIMEOUT: {
                toastText = "";
                showToast = false;
                new BaseTracerImpl("shorts_wufensi")
                        .put("sdk_type", sdkType)
                        .report();

                // Sent before the user fields change, because sendInteractMsg chooses its target
                // from callState and the current users.
                sendInteractMsg(2);
                inApplyQueue = true;
                applying = false;
                setMuted(true);

                if (pendingUser != null) {
                    InteractEndUserMsgContent endUserMsgContent =
                            new InteractEndUserMsgContent(pendingUser.userId);
                    endUserMsgContent.setIsMine(true);
                    EventBus.getDefault().post(endUserMsgContent);

                    // The timed-out invitee keeps the flag; pendingUser itself is cleared only
                    // after the hint dialog is bound to it near the end of dispatchHint.
                    pendingUser.hasSpecialFlag = true;
                } else if (currentUser != null) {
                    currentUser.hasSpecialFlag = true;
                }

                // With no call running, the whole interaction ends, not only the invited user.
                if (!inCall) {
                    InteractEndMsgContent endMsgContent = new InteractEndMsgContent(0);
                    endMsgContent.setIsMine(true);
                    EventBus.getDefault().post(endMsgContent);
                }

                break;
            }
            case SQ_HOST_APPLY_OTHER_HANGP: {
                // Called while inApplyQueue may still be true, so it is the hint dialog that gets
                // hidden.
                setMuted(false);

                inApplyQueue = false;
                applying = false;

                if (pendingUser != null) {
                    InteractEndUserMsgContent endUserMsgContent =
                            new InteractEndUserMsgContent(pendingUser.userId);
                    endUserMsgContent.setIsMine(true);
                    EventBus.getDefault().post(endUserMsgContent);

                    pendingUser.hasSpecialFlag = true;
                    // Unlike a timeout, the invitee is dropped at once, so the hint dialog later
                    // binds currentUser instead.
                    pendingUser = null;
                } else if (currentUser != null) {
                    currentUser.hasSpecialFlag = true;
                }

                if (!inCall) {
                    InteractEndMsgContent endMsgContent = new InteractEndMsgContent(0);
                    endMsgContent.setIsMine(true);
                    EventBus.getDefault().post(endMsgContent);
                }

                break;
            }
            case SQ_HOST_APPLY_HANGP: {
                //主播取消申请
                new BaseTracerImpl("shorts_quxiaolianxian")
                        .put("kid", 1)
                        .put("sdk_type", sdkType)
                        .report();

                // Runs before pendingUser is cleared, so the cancel status reaches the invited
                // user.
                sendInteractMsg(2);

                // Hides the hint dialog and shows the list dialog, provided both dialogs exist.
                this.updateDialogs(false);

                inApplyQueue = false;
                applying = false;

                if (pendingUser != null) {
                    InteractEndUserMsgContent endUserMsgContent =
                            new InteractEndUserMsgContent(pendingUser.userId);
                    endUserMsgContent.setIsMine(true);
                    EventBus.getDefault().post(endUserMsgContent);

                    pendingUser.hasSpecialFlag = true;
                    pendingUser = null;
                } else if (currentUser != null) {
                    currentUser.hasSpecialFlag = true;
                }


                if (!inCall) {
                    InteractEndMsgContent endMsgContent = new InteractEndMsgContent(0);
                    endMsgContent.setIsMine(true);
                    EventBus.getDefault().post(endMsgContent);
                }

                new BaseTracerImpl("shorts_beam_hostcancel")
                        .put("liveid2", "" + liveId)
                        .put("userid2", "" + hostUserId)
                        .put("sdk_type", sdkType)
                        .report();

                break;
            }
            case LINE_HOST_ACCEPT:
                // This is the only hint that produces a toast.
                toastText =
                        context.getString(R.string.vcall_host_hint_toast_already_vcall);
                showToast = true;
                break;
            case LINE_HANGUP:
                // Two-party case: a guest is live and a second one is pending or joined. Only the
                // flagged user is removed and the call falls back to one guest.
                if ((inCall && pendingUser != null) || callState == 2) {
                    InteractEndUserMsgContent endMsg;
                    if (currentUserEnded && currentUser != null) {
                        VCallReporter.reportStatistics(!currentUser.isSpecial, liveId, 4, sdkType, false);

                        endMsg = new InteractEndUserMsgContent(currentUser.userId);
                        if (liveStream != null) {
                            liveStream.shutdownRemoteVideo(currentUser.userId);
                        }
                        currentUser = null;
                        currentUserEnded = false;
                    } else if (pendingUserEnded && pendingUser != null) {
                        VCallReporter.reportStatistics(!pendingUser.isSpecial, liveId, 4, sdkType, true);

                        endMsg = new InteractEndUserMsgContent(pendingUser.userId);
                        if (liveStream != null) {
                            liveStream.shutdownRemoteVideo(pendingUser.userId);
                        }
                        pendingUser = null;
                        pendingUserEnded = false;
                    } else {
                        // No user is flagged. If an invitation is still in flight with one guest
                        // live, it is dropped before the early return.
                        if (callState == 1) {
                            pendingUser = null;
                        }
                        return;
                    }
                    // When the first-slot guest left, the second guest moves into the first slot.
                    if (currentUser == null && pendingUser != null) {
                        currentUser = pendingUser;
                        pendingUser = null;
                    }
                    callState = 1;
                    endMsg.setIsMine(true);
                    EventBus.getDefault().post(endMsg);
                    secondVideoView.setVisibility(View.GONE);
                    // The remaining guest is announced again at the first-slot position, and the
                    // layout is reset to one slot.
                    CommonIMLive.MixturePictureParam mixPara = liveStream.getMixturePictureParam();
                    InteractSuccessMsgContent newMsg = new InteractSuccessMsgContent(currentUser.userId,
                            currentUser.nickname, currentUser.faceUrl, Integer.parseInt(currentUser.level),
                            parseContribution(currentUser.contribution),
                            Integer.parseInt(currentUser.verifyType), (int) currentUser.timestamp,
                            mixPara.smallPictureLeft, mixPara.smallPictureTop,
                            mixPara.smallPictureWidth, mixPara.smallPictureHeight,
                            mixPara.bigPictureWidth, mixPara.bigPictureHeight);
                    newMsg.setIsMine(true);
                    EventBus.getDefault().post(newMsg);

                    setTqavUser(currentUser.userId, mixPara.smallPictureLeft, mixPara.smallPictureTop, mixPara.smallPictureWidth, mixPara.smallPictureHeight, null,
                            0, 0, 0, 0,
                            mixPara.bigPictureWidth, mixPara.bigPictureHeight);
                    toastText = "";
                    showToast = false;
                } else if (inCall) {
                    if (statsTimer != null) {
                        statsTimer.cancel();
                        statsTimer = null;
                        statsTask = null;
                    }

                    clearTqavUser();

                    setMuted(false);
                    if (firstVideoView != null) {
                        firstVideoView.setVisibility(View.GONE);
                    }

                    if (callback != null) {
                        callback.onCallEnded();
                    }

                    this.resetCounters();

                    InteractEndMsgContent endMsg = new InteractEndMsgContent(0);
                    endMsg.setIsMine(true);
                    EventBus.getDefault().post(endMsg);

                    inCall = false;
                    inApplyQueue = false;

                    // Example: accepted at 10 000 ms elapsed and hung up at 75 500 ms with no
                    // other hint between them reports a length of 65 seconds.
                    if (callStartTime > 0) {
                        long callTimeLen = SystemClock.elapsedRealtime() - callStartTime;
                        new BaseTracerImpl("shorts_chenggongcishu")
                                .put("liveid2", liveId)
                                .put("length", (int) (callTimeLen / 1000))
                                .put("userid2", hostUserId)
                                .put("sdk_type", sdkType)
                                .report();
                        KewlLiveLogger.log("HostVcall", "Vcall_HangUp:"
                                + "VcallTime=="
                                + callTimeLen);
                    } else {
                        KewlLiveLogger.log("HostVcall", "Vcall_HangUp:"
                                + "VcallTime=="
                                + "NoTime");
                    }

                    if (liveStream != null) {
                        // currentUser is read here before being cleared, so its stream is shut
                        // down first.
                        liveStream.shutdownRemoteVideo(currentUser.userId);
                    }

                    currentUser = null;
                    callState = 0;
                    currentUserEnded = false;
                    pendingUserEnded = false;
                    toastText = "";
                    showToast = false;

                } else {
                    // No call running: only the flags and users are reset and the end of the
                    // interaction is posted; firstVideoView must be non-null here.
                    inCall = false;
                    inApplyQueue = false;
                    currentUser = null;
                    callState = 0;
                    currentUserEnded = false;
                    pendingUserEnded = false;
                    firstVideoView.setVisibility(View.GONE);

                    InteractEndMsgContent endMsg = new InteractEndMsgContent(0);
                    endMsg.setIsMine(true);
                    EventBus.getDefault().post(endMsg);
                    toastText = "";
                    showToast = false;
                }
                break;
            default:
                toastText = "";
                showToast = false;
                break;
        }

        if (handler != null) {
            // Reposting SQ_HOST_APPLY restarts the countdown; any other completed hint cancels a
            // pending timeout.
            if (hintType == HostVCallHintType.SQ_HOST_APPLY) {
                handler.postDelayed(applyTimeoutTask, applyTimeoutMillis);
            } else {
                handler.removeCallbacks(applyTimeoutTask);
            }
        }

        lastHintType = hintType;

        if (showToast && hintsEnabled) {
            // Cancels the previous toast so messages do not queue behind each other.
            if (hintToast != null) {
                hintToast.cancel();
            }

            hintToast = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
            hintToast.show();
        }

        // The hint dialog shows the pending user when there is one, otherwise the first guest.
        // Nothing is bound once currentUser is null.
        if (hintDialog != null && currentUser != null) {
            if (pendingUser != null) {
                hintDialog.bindUser(pendingUser, hintType);
                if (hintType == HostVCallHintType.SQ_HOST_APPLY_TIMEOUT) {
                    // Cleared only after binding, so the dialog can still show which invitee timed
                    // out.
                    pendingUser = null;
                }
            } else {
                hintDialog.bindUser(currentUser, hintType);
            }
        }

        if (hintType != HostVCallHintType.LINE_HOST_ACCEPT
                && hintType != HostVCallHintType.SQ_HOST_APPLY_AUDIENCE_ACCEPT) {
            callStartTime = 0;
        }
    }

    private void updateDialogs(boolean showHintDialog) {
        // Does nothing unless both dialogs exist; otherwise exactly one of them is shown.
        if (null == hintDialog) {
            return;
        }

        if (null == listDialog) {
            return;
        }

        hintDialog.setShowing(showHintDialog);

        listDialog.setShowing(!showHintDialog);
    }

    private void sendInteractMsg(int status) {
        // Chooses the target from the call stage: with no call the first guest is invited, with
        // one guest the pending user is. At callState 2, or with the target null, nothing is sent.
        if ((callState == 0) && (currentUser != null)) {
            Interact2MsgContent msg = new Interact2MsgContent(roomId, roomType,
                    liveStream.getSolutionId(), hostUserId,
                    AccountManager.getInstance().getCurrentAccount().nickName,
                    AccountManager.getInstance().getCurrentAccount().headImgUrl,
                    currentUser.userId, status);
            msg.setIsMine(true);
            EventBus.getDefault().post(msg);
        } else if ((callState == 1) && (pendingUser != null)) {
            Interact2MsgContent msg = new Interact2MsgContent(roomId, roomType,
                    liveStream.getSolutionId(), hostUserId,
                    AccountManager.getInstance().getCurrentAccount().nickName,
                    AccountManager.getInstance().getCurrentAccount().headImgUrl,
                    pendingUser.userId, status);
            msg.setIsMine(true);
            EventBus.getDefault().post(msg);
        }
    }

    public static void onAudienceStatusChanged(final boolean incallnow, final boolean inapplyqueuenow) {
        // Only the combination of not in a call while still queued is treated as a decline; every
        // other combination is ignored.
        if (!incallnow && inapplyqueuenow) {
            getInstance().dispatchHint(HostVCallHintType.SQ_HOST_APPLY_AUDIENCE_DISACCEPT);
        }
    }

    /**
     * 远程用户发送的 VIDEOVIEW
     *
     * @param userId 远程用户ID
     */
    @Override
    public boolean onRemoteVideoBegin(final String userId) {
        return startRemoteVideo(userId);
    }

    /** An empty contribution counts as 0. */
    private static int parseContribution(String contribution) {
        // Example: "" gives 0 and "12" gives 12; null or non-numeric text throws.
        return contribution.isEmpty() ? 0 : Integer.parseInt(contribution);
    }

    /**
     * A stream whose userId matches neither user is treated as the first slot while applying is
     * set, and is shut down by itself otherwise. While applying is set, the stream counts as the
     * invited user accepting. Otherwise a known user's stream is unexpected: that user is marked
     * ended and hung up at once. Only the accept path returns true.
     */
    private boolean startRemoteVideo(String userId) {
        boolean doInvokeDelegate = false;

        // currentUser is matched before pendingUser, so the first slot wins if both ids are equal.
        if (currentUser != null && currentUser.userId.equals(userId)) {

            callState = 1;

            if (firstVideoView != null) {
                firstVideoView.setVisibility(View.VISIBLE);
            }

            VCallReporter.reportStatistics(!currentUser.isSpecial, liveId, 3, sdkType, false);

            // The guest who now has a stream leaves the audience list and the count drops.
            removeAudienceUser(currentUser);
        } else if (pendingUser != null && pendingUser.userId.equals(userId)) {
            callState = 2;

            if (secondVideoView != null) {
                secondVideoView.setVisibility(View.VISIBLE);
            }

            VCallReporter.reportStatistics(!pendingUser.isSpecial, liveId, 3, sdkType, true);

            removeAudienceUser(pendingUser);
        } else {
            if (!applying) {
                // A stream from neither user, outside an invitation, is shut down by itself.
                if (liveStream != null) {
                    liveStream.shutdownRemoteVideo(userId);
                }
                return false;
            }
            callState = 1;

            if (firstVideoView != null) {
                firstVideoView.setVisibility(View.VISIBLE);
            }

            if (currentUser != null) {
                VCallReporter.reportStatistics(!currentUser.isSpecial, liveId, 3, sdkType, false);
            }
        }
        if (applying) {
            //接受匹配
            dispatchHint(HostVCallHintType.SQ_HOST_APPLY_AUDIENCE_ACCEPT);
            doInvokeDelegate = true;
        } else {
            // After a match, callState is 2 only for the pending user, so the ended flag lands on
            // the user whose stream just began.
            if (callState == 2) {
                pendingUserEnded = true;
            } else {
                currentUserEnded = true;
            }
            dispatchHint(HostVCallHintType.LINE_HANGUP);
        }

        KewlLiveLogger.log("HostVcall", "CallStartVcall:" + doInvokeDelegate);

        return doInvokeDelegate;
    }

    /**
     * 远程用户离开直播间
     *
     * @param userId 远程用户ID
     */
    @Override
    public void onRemoteVideoEnd(final String userId) {
        // Posted for every ended stream, including users who are neither guest.
        InteractEndUserMsgContent endMsg = new InteractEndUserMsgContent(userId);
        endMsg.setIsMine(true);
        EventBus.getDefault().post(endMsg);

        // Example: first guest A with invitee B at callState 1. When A leaves, B becomes
        // currentUser, and the check below then sees a different id and does nothing more.
        if (callState == 1 && null != pendingUser && currentUser.userId.equals(userId)) {
            currentUser = pendingUser;
            pendingUser = null;
        }
        // Covers streams that end for someone other than the single live guest.
        if (callState == 1 && currentUser != null && !currentUser.userId.equals(userId)) {
            // another user's stream ended, nothing to do
        } else {
            if (callState == 2) {
                // In a two-guest call the leaving user is flagged and LINE_HANGUP drops only that
                // user.
                if (currentUser != null && currentUser.userId.equals(userId)) {
                    currentUserEnded = true;
                    VCallReporter.reportStatistics(false, liveId, 4, sdkType, false);
                } else if (pendingUser != null && pendingUser.userId.equals(userId)) {
                    pendingUserEnded = true;
                    VCallReporter.reportStatistics(false, liveId, 4, sdkType, true);
                }
                dispatchHint(HostVCallHintType.LINE_HANGUP);
            } else {
                VCallReporter.reportStatistics(false, liveId, 4, sdkType, false);

                if (inCall) {
                    // The write lock keeps this hangup from interleaving with the confirm button's
                    // hangup.
                    stateLock.writeLock().lock();
                    if (callState == 1) {
                        // The confirmation asked about a guest who is already gone, so it is
                        // dismissed before the call ends.
                        if (hangupDialog != null && hangupDialog.isShowing()) {
                            hangupDialog.dismiss();
                            hangupDialog = null;
                        }
                        currentUserEnded = true;
                        dispatchHint(HostVCallHintType.LINE_HANGUP);
                    } else if (callState == 2){
                        if (currentUser != null && currentUser.userId.equals(userId)) {
                            currentUserEnded = true;
                        } else if (pendingUser != null && pendingUser.userId.equals(userId)) {
                            pendingUserEnded = true;
                        }
                        dispatchHint(HostVCallHintType.LINE_HANGUP);
                    }
                    stateLock.writeLock().unlock();
                }
            }

        }
    }


    @Override
    public void onRemoteStreamRecvd(String userId, boolean videoOrAudio) {
        synchronized (statsLock) {
            // true counts a video packet and false an audio packet; the timer turns these totals
            // into deltas.
            if (videoOrAudio) {
                currentCounter.videoCount++;
            } else {
                currentCounter.audioCount++;
            }
        }
    }

    private void resetCounters() {
        // Zeroes all three counters under the same lock the timer uses, so a tick never sees a
        // partial reset.
        synchronized (statsLock) {
            currentCounter.videoCount = 0;
            currentCounter.audioCount = 0;

            lastCounter.videoCount = 0;
            lastCounter.audioCount = 0;

            deltaCounter.videoCount = 0;
            deltaCounter.audioCount = 0;
        }
    }

    @Override
    public void onClick(View v) {
        // Close clicks do nothing outside a call. Each close button picks the user of its own
        // slot.
        if (inCall) {
            if (v.getId() == R.id.low_vcall_close && currentUser != null) {
                pendingHangupUserId = currentUser.userId;
            } else if (v.getId() == R.id.low_vcall2_close && pendingUser != null) {
                pendingHangupUserId = pendingUser.userId;
            }

            // A second click while the dialog is up reuses it and only updates
            // pendingHangupUserId.
            if (hangupDialog == null) {
                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);

                builder.setMessage(R.string.vcall_hangup_confirm);

                builder.setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hangupDialog = null;
                                stateLock.writeLock().lock();
                                // The saved id is checked again because the guest may have left or
                                // moved slots while the dialog was open; if it matches neither
                                // user, no hangup happens.
                                if (currentUser != null && pendingHangupUserId.equals(currentUser.userId)) {
                                    currentUserEnded = true;
                                    pendingHangupUserId = "";
                                } else if (pendingUser != null && pendingHangupUserId.equals(pendingUser.userId)) {
                                    pendingUserEnded = true;
                                    pendingHangupUserId = "";
                                } else {
                                    pendingHangupUserId = "";
                                    // Unlocked before the early return so the write lock is always
                                    // released.
                                    stateLock.writeLock().unlock();
                                    return;
                                }
                                dispatchHint(HostVCallHintType.LINE_HANGUP);

                                // After the hangup, each view's visibility follows whether its
                                // slot still has a user.
                                refreshVideoViews();

                                stateLock.writeLock().unlock();

                            }
                        });

                builder.setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                hangupDialog = null;
                            }
                        });

                hangupDialog = builder.create();
                // Dismissing by touching outside also clears the field, so the next click builds a
                // new dialog.
                hangupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface paramDialogInterface) {
                        hangupDialog = null;
                    }
                });
                hangupDialog.setCanceledOnTouchOutside(true);
                hangupDialog.show();
            }
        }
    }

    /**
     * Queues the mixed-picture layout for liveId: the first slot rectangle, the background size
     * and an optional second slot. The result callback ignores the outcome.
     */
    private void setTqavUser(String userId, int firstStartX, int firstStartY, int firstWidth, int firstHeight,
                             String secondUserID, int secondStartX, int secondStartY, int secondWidth, int secondHeight,
                             int backGroundWidth, int backGroundHeight) {
        QueryVCallSetTqavUserMessage msg = new QueryVCallSetTqavUserMessage(liveId, userId,
                firstStartX, firstStartY, firstWidth, firstHeight,
                backGroundWidth, backGroundHeight,
                secondUserID, secondStartX, secondStartY, secondWidth, secondHeight,
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int errCode, Object obj) {
                    }
                });
        HttpManager.getInstance().add(msg);
    }

    private void clearTqavUser() {
        // Asks the server to clear the mixed-picture layout for liveId; the outcome is ignored.
        QueryVCallSetNullTqavUserMessage msg = new QueryVCallSetNullTqavUserMessage(liveId, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object obj) {

            }
        });
        HttpManager.getInstance().add(msg);
    }

    private void removeAudienceUser(VCallUser user) {
        if (user == null) {
            return;
        }
        // The count drops and the callback fires only when the list dialog actually held the user,
        // so a repeated removal leaves the count unchanged.
        if (listDialog.removeUser(user)) {
            --audienceCount;

            callback.onAudienceCountChanged(audienceCount);
        }
    }

    public final void refreshVideoViews() {
        // Does nothing outside a call; each view is shown only while its slot has a user.
        if (inCall) {
            if (currentUser != null && firstVideoView != null) {
                firstVideoView.setVisibility(View.VISIBLE);
            } else {
                firstVideoView.setVisibility(View.GONE);
            }
            if (pendingUser != null && secondVideoView != null) {
                secondVideoView.setVisibility(View.VISIBLE);
            } else {
                secondVideoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * onCallStarted receives the current picture layout and callState, which is 1 for one guest
     * and 2 for two.
     */
    public interface HostVcallCallback {
        void onCallEnded();

        void onCallStarted(CommonIMLive.MixturePictureParam mixPara, int callState);

        void onMuteChanged(boolean muted);

        void onAudienceCountChanged(int count);
    }

    /**
     * 视频虚拟机回调的事件类型
     */
    public enum HostVCallHintType {
        /**
         * 主播接受连线
         */
        LINE_HOST_ACCEPT,
        /**
         * 主播中断连线
         */
        LINE_HANGUP,
        /**
         * 主播申请连线
         */
        SQ_HOST_APPLY,
        /**
         * 观众接受主播连线
         */
        SQ_HOST_APPLY_AUDIENCE_ACCEPT,
        /**
         * 观众拒绝主播连线
         */
        SQ_HOST_APPLY_AUDIENCE_DISACCEPT,
        /**
         * 观众超时,或者主播超时
         */
        SQ_HOST_APPLY_TIMEOUT,
        /**
         * 主播取消连线(动画)
         */
        SQ_HOST_APPLY_HANGP,
        /**
         * 主播取消连线(悬浮框)
         */
        SQ_HOST_APPLY_OTHER_HANGP,
    }
}

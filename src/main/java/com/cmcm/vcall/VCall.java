/*
 * Drives one audio/video call in a multi-user SDK room, tracking a host, the local user and one
 * other participant by account id. The SDK listener callbacks on VCall mostly turn events into
 * numbered messages, and MessageHandler makes the state changes by handling those messages one at
 * a time. The usual flow runs message 1 (start the audio service), then 2 (enter the room), then 3
 * for the own account. Message 3 creates the UI through 101 and arms a host-join timeout, 14;
 * camera events then lead to 105, which shows videos and starts the repeating lag check 301. Every
 * stop goes through requestStop into message 13, which tears down the UI, the audio service, the
 * camera and the room, and the exit callback finally releases the shared context.
 */
package com.cmcm.vcall;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.ralviria.recordlib.service.glrecoder.CameraEncoder2;
import com.tencent.av.opengl.utils.Utils;
import com.tencent.av.sdk.AVAudioCtrl;
import com.tencent.av.sdk.AVContext;
import com.tencent.av.sdk.AVRoomMulti;
import com.tencent.av.sdk.AVVideoCtrl;
import com.tencent.av.sdk.AVView;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Passed as the room event listener to enterRoom in message 2; besides posting messages, only
 * NO_CAMERA_VIDEO and onExitRoomComplete after a stop act directly.
 */
public class VCall implements AVRoomMulti.EventListener {

  // ----------------- types -----------------

  public static interface IVCallCallback {

    static enum InfoType {
      EnterRoom,
      QuitRoom
    }

  }

  public static interface IVCallHelper {

    // seconds the host video may lag before the call is stopped
    long getHostLagLimitSeconds();
    // seconds the own video may lag before the call is stopped
    long getSelfLagLimitSeconds();

  }

  /**
   * Reason carried by message 13. HOST_QUIT comes both from the host leaving and from the
   * 10-second join timeout. HOST_LAGGY and USER_QUIT come from the lag check on the host and own
   * video, CAMERA_FAIL from a failed enable, ENTER_ROOM_FAIL from message 4, and UNKNOWN from a
   * missing audio or video controller.
   */
  public static enum StopReason {
    UNKNOWN,
    CONTEXT,
    USER_QUIT,
    HOST_QUIT,
    HOST_LAGGY,
    ENTER_ROOM_FAIL,
    CAMERA_FAIL,
    UI_FAIL
  }

  /**
   * Endpoint event codes as delivered to onEndpointsUpdateInfo; mValue keeps the number given to
   * the constructor.
   */
  enum EndpointEvent {
    NONE(0),
    ENTER(1),
    EXIT(2),
    HAS_CAMERA_VIDEO(3),
    NO_CAMERA_VIDEO(4),
    HAS_AUDIO(5),
    NO_AUDIO(6),
    HAS_SCREEN_VIDEO(7),
    NO_SCREEN_VIDEO(8);
    int mValue = 0;

    EndpointEvent(int val) {
      mValue = val;
    }

    /**
     * Maps a raw event id back to its constant by explicit cases; any id outside 0 to 8, such as
     * 9, falls through to null, which onEndpointsUpdateInfo ignores.
     */
    public static EndpointEvent fromValue(int value) {
      switch (value) {
        case 0:
          return NONE;
        case 1:
          return ENTER;
        case 2:
          return EXIT;
        case 3:
          return HAS_CAMERA_VIDEO;
        case 4:
          return NO_CAMERA_VIDEO;
        case 5:
          return HAS_AUDIO;
        case 6:
          return NO_AUDIO;
        case 7:
          return HAS_SCREEN_VIDEO;
        case 8:
          return NO_SCREEN_VIDEO;
      }

      return null;
    }
  }

  // ----------------- helper classes -----------------

  static final class MessageHandler extends Handler {

    /**
     * Held weakly, so pending or delayed messages such as the 10-second timeout do not keep a
     * finished VCall reachable; a null or collected reference makes every message a no-op.
     */
    private WeakReference<VCall> callerRef = null;

    @Override
    public final void handleMessage(Message msg) {
      VCall caller = null;
      if (this.callerRef != null) {
        caller = this.callerRef.get();
      }
      if (caller == null) {
        return;
      }

      // Messages are handled while the call runs, and also after message 13 sets stopped, so the
      // teardown can finish; once handleUserQuit clears stopped again, later messages are dropped.
      if (!caller.running && !caller.stopped) {
        return;
      }

      switch (msg.what) {
        // context started
        case 1: {
          // Set first so the stop path knows the audio service must be stopped; the own id read
          // here is what later messages compare against to tell self from host and others.
          caller.traeStarted = true;
          caller.selfId = VCallContext.getInstance().getLoginUser2();
          caller.isHost = (!TextUtils.isEmpty(caller.selfId)
                  && caller.selfId.equals(caller.hostId));
          //启动TRAE
          AVContext context = VCallContext.getInstance().getAVContext();
          if (context != null && caller.traeStarted) {
            AVAudioCtrl audioCtrl = context.getAudioCtrl();
            if (audioCtrl != null) {
              audioCtrl.startTRAEService();
            }
          }

          if (caller.handler != null) {
            // Room entry is chained after the audio service start instead of running in the same
            // step.
            caller.handler.sendEmptyMessage(2);
          }
          break;
        }

        // enter room
        case 2: {
          // The long room id is narrowed to int for the builder, and the control role string
          // depends on whether avRole is 1. Rooms are not auto-created; a failed entry comes back
          // through onEnterRoomComplete as message 4.
          AVRoomMulti.EnterParam.Builder param = new AVRoomMulti.EnterParam.Builder((int) caller.roomId);
          param.autoCreateRoom(false)
                  .audioCategory(0).avControlRole(caller.avRole == 1 ? "guanzhongktv" : "guanzhong")
                  .videoRecvMode(1)
                  .auth(-1L, null);

          AVContext context = VCallContext.getInstance().getAVContext();
          if (context != null) {
            context.enterRoom(caller, param.build());
          } else {
            if (caller.handler != null) {
              // Without a context, the failure takes the same path as an SDK error, with arg1 set
              // to 1 in place of a result code.
              caller.handler.sendMessage(caller.handler.obtainMessage(4, 1, 0));
            }
          }
          break;
        }

        // entering the room failed
        case 4: {
          caller.roomEntered = false;
          caller.requestStop(StopReason.ENTER_ROOM_FAIL);
          break;
        }

        // exit room
        case 5: {
          // The room is only left if it was entered and the audio service started; if either flag
          // is false, only nothing happens.
          if (caller.roomEntered) {
            if (caller.traeStarted) {
              AVContext context = VCallContext.getInstance().getAVContext();
              if (context != null) {
                context.exitRoom();
              }
            }
            caller.roomEntered = false;
          }
          break;
        }

        case 7:
          break;

        // user entered
        case 3: {
          // The id is either the own account, posted by onEnterRoomComplete, or an entering user
          // posted one per account by onEndpointsUpdateInfo.
          Object obj = (msg.obj == null ? null : msg.obj);
          if (obj == null || !(obj instanceof String)) {
            break;
          }
          String id = (String)obj;
          if (TextUtils.isEmpty(id)) {
            break;
          }
          if (id.equals(caller.selfId)) {
            // The roomEntered check makes the own entry count once even when both the completion
            // callback and an ENTER event report it. The video and UI flags are reset for the new
            // session before the UI is built.
            if (!caller.roomEntered) {
              caller.roomEntered = true;
              caller.hostVideoReceived = false;
              caller.uiReady = false;
              caller.hostVideoShown = false;

              if (caller.handler != null) {
                caller.handler.sendEmptyMessage(101);

                // stop if the host does not join in time
                caller.handler.sendEmptyMessageDelayed(14, 10000L);
              }
            }
          }
          if (id.equals(caller.hostId)) {
            // Recording the join keeps message 14 from ending the call when it fires.
            caller.hostJoined = true;
          }
          break;
        }

        // user exited
        case 6: {
          Object obj = (msg.obj == null ? null : msg.obj);
          if (obj == null || !(obj instanceof String)) {
            break;
          }
          caller.handleUserQuit((String)obj);
          break;
        }

        case 8: {
          Object obj = (msg.obj == null ? null : msg.obj);
          if (obj == null || !(obj instanceof String[])) {
            break;
          }
          String[] users = (String[])obj;

          // Each user with camera video gets a 105 to show its view; the last listed user that is
          // neither self nor host ends up in otherId.
          for (String user: users) {
            boolean isSelf = user.equals(caller.selfId);
            boolean isHost = user.equals(caller.hostId);
            if (!isSelf && !isHost) {
              caller.otherId = user;
            }

            if (caller.handler != null) {
              caller.handler.sendMessage(caller.handler.obtainMessage(105, user));
            }

            // This compares references, so it holds for the exact string object stored in otherId,
            // which is the case right after the assignment above.
            if (user == caller.otherId) {
              caller.requestViewList(users);
            }
          }
          break;
        }

        case 9: {
          Object obj = (msg.obj == null ? null : msg.obj);
          if (obj == null || !(obj instanceof String[])) {
            break;
          }
          String[] users = (String[])obj;

          for (String user: users) {
            boolean isHost = user.equals(caller.hostId);
            if (isHost) {
              // Losing the host camera marks its video as not received; views for these users were
              // already hidden in onEndpointsUpdateInfo before this message was posted.
              caller.hostVideoReceived = false;
            }
          }
          break;
        }

        case 10: {
          break;
        }

        case 11: {
          break;
        }

        case 12: {
          Object obj = (msg.obj == null ? null : msg.obj);
          if (obj == null || !(obj instanceof String[])) {
            break;
          }
          String[] users = (String[])obj;

          for (String user: users) {
            boolean isHost = user.equals(caller.hostId);
            if (isHost) {
              // Host video that arrives before the UI exists or before it is shown is only
              // recorded; once shown, message 104 is posted, which the switch handles with no
              // action.
              if (caller.uiController == null || !caller.hostVideoShown) {
                caller.hostVideoReceived = true;
              } else {
                if (caller.handler != null) {
                  caller.handler.sendEmptyMessage(104);
                }
              }
            }
          }
          break;
        }

        // stop
        case 13: {
          Object obj = (msg.obj == null ? null : msg.obj);
          if (obj == null || !(obj instanceof StopReason)) {
            break;
          }

          // Repeated stop requests, including ones queued before the first was handled, end here,
          // so the teardown runs once per call.
          if (!caller.running) {
            break;
          }

          if (caller.stopped) {
            break;
          }

          caller.running = false;
          caller.stopped = true;

          //释放UI相关资源
          if (caller.uiController != null) {
            // The render view is paused before the controller is released and dropped; later
            // messages find uiController null and skip UI work.
            if (caller.uiController.rootView != null) {
              caller.uiController.rootView.onPause();
            }
            caller.uiController.release();
            caller.uiController = null;
          }

          //停止TRAE
          AVContext context = VCallContext.getInstance().getAVContext();
          // The audio service is only stopped if message 1 started it.
          if (context != null && caller.traeStarted) {
            AVAudioCtrl audioCtrl = context.getAudioCtrl();
            if (audioCtrl != null) {
              audioCtrl.stopTRAEService();
            }
          }

          //关闭摄像头
          caller.setCameraEnabled(false);

          // 退出房间
          context = VCallContext.getInstance().getAVContext();
          if (context != null) {
            // 退出过程中，会收到onExitRoomComplete回调
            context.exitRoom();
          }

          // Clearing the handler turns requestStop and every later re-post into a no-op. The
          // completion of the camera disable and onExitRoomComplete then finish the exit without
          // messages.
          caller.handler = null;

          caller.traeStarted = false;

          caller.hostJoined = false;

          break;
        }

        // host join timeout
        case 14: {
          // Fires 10 seconds after the own entry; if no ENTER for the host id has arrived by then,
          // the call stops as if the host quit.
          if (!caller.hostJoined) {
            caller.requestStop(StopReason.HOST_QUIT);
          }
          break;
        }

        // replace the local camera frames with the prepared ones
        case 15: {
          final VCall frameCall = caller;
          AVContext context = VCallContext.getInstance().getAVContext();
          if (context != null) {
            // Playback of the prepared frames restarts at the first buffer, timed from now.
            caller.frameIndex = 0;
            caller.lastFrameTime = SystemClock.elapsedRealtime();
            context.getVideoCtrl().setLocalVideoPreProcessCallback(
                    new AVVideoCtrl.LocalVideoPreProcessCallback() {
                      @Override
                      public void onFrameReceive(AVVideoCtrl.VideoFrame videoFrame) {
                        // Each outgoing camera frame is replaced with a prepared I420 buffer while
                        // replaceFrames is set and message 18 has built buffers. The index only
                        // advances when more than frameIntervalMs has passed since the last
                        // advance, and it wraps: with 3 buffers, index 2 steps to 3 and resets to
                        // 0, so the frames loop 0, 1, 2, 0.
                        if (frameCall.replaceFrames && frameCall.frameBuffers != null) {
                          Long now = SystemClock.elapsedRealtime();
                          if ((now - frameCall.lastFrameTime) > frameCall.frameIntervalMs) {
                            frameCall.frameIndex++;
                            if (frameCall.frameIndex == frameCall.frameBuffers.length) {
                              frameCall.frameIndex = 0;
                            }
                            frameCall.lastFrameTime = now;
                          }
                          videoFrame.data = frameCall.frameBuffers[frameCall.frameIndex].array();
                          videoFrame.rotate = 3;
                        }
                      }
                    }
            );
          }
          break;
        }

        case 16: {
          AVContext context = VCallContext.getInstance().getAVContext();
          if (context != null) {
            // Removing the callback restores unmodified camera frames.
            context.getVideoCtrl().setLocalVideoPreProcessCallback(null);
          }
          break;
        }

        // switch camera
        case 17: {
          AVContext context = VCallContext.getInstance().getAVContext();
          if (context != null) {
            AVVideoCtrl videoCtrl = context.getVideoCtrl();
            // Flips between camera ids 0 and 1 before the switch runs; the completion callback
            // takes no action.
            caller.cameraId = (caller.cameraId == 0 ? 1 : 0);
            videoCtrl.switchCamera(caller.cameraId,
                    new AVVideoCtrl.SwitchCameraCompleteCallback() {
                      @Override
                      public void onComplete(int cameraId, int result) {
                      }
                    });
          }
          break;
        }

        // convert the bitmaps into I420 frames
        case 18: {
          Object obj = (msg.obj == null ? null : msg.obj);
          if (obj == null || !(obj instanceof Bitmap[])) {
            break;
          }
          Bitmap[] bitmaps = (Bitmap[]) obj;
          // Buffers are built only once; later bitmap arrays are just recycled, so the first set
          // of frames is kept.
          if (caller.frameBuffers == null) {
            ByteBuffer[] buffers = new ByteBuffer[bitmaps.length];

            ByteBuffer rgbaBuffer = null;
            for (int i = 0; i < bitmaps.length; i++) {
              // One direct RGBA scratch buffer is sized from the first bitmap and reused, so later
              // bitmaps must not be larger than the first.
              int argbBufferSize = bitmaps[i].getByteCount();
              if (rgbaBuffer == null) {
                rgbaBuffer = ByteBuffer.allocateDirect(argbBufferSize);
              }
              // clear and rewind reset the position to 0, so each copy starts at the beginning of
              // the buffer.
              rgbaBuffer.clear();
              rgbaBuffer.rewind();
              bitmaps[i].copyPixelsToBuffer(rgbaBuffer);

              if (buffers[i] == null) {
                // I420 needs 1.5 bytes per pixel and RGBA holds 4, so 3/8 of the RGBA size fits.
                // For example, a 640x480 bitmap has 1,228,800 bytes and gets a 460,800-byte
                // buffer, which is exactly 640*480*1.5.
                buffers[i] = ByteBuffer.allocate(argbBufferSize * 3 / 8);
              }
              buffers[i].clear();
              buffers[i].rewind();

              // The row stride is 4 bytes per pixel times the width. Each bitmap is recycled right
              // after conversion, so the posted array must not be drawn again.
              CameraEncoder2.rgba2I420(rgbaBuffer, 4 * bitmaps[i].getWidth(), bitmaps[i].getWidth(), bitmaps[i].getHeight(), buffers[i].array(), false);
              bitmaps[i].recycle();
            }
            caller.frameBuffers = buffers;
          } else {
            for (int i = 0; i < bitmaps.length; i++) {
              bitmaps[i].recycle();
            }
          }
          break;
        }

        // create UI
        case 101: {
          caller.uiReady = false;
          caller.hostVideoShown = false;

          AVContext context = VCallContext.getInstance().getAVContext();
          // Posted once per own room entry by message 3; the controller gets the container, the
          // host id, the login user, and the UI helper and callback set on this call.
          caller.uiController = new VCallUIController(
                  context, caller.container, caller.hostId,
                  VCallContext.getInstance().getLoginUser2(),
                  caller.uiHelper, caller.uiCallback);

          break;
        }

        case 102:
        case 103:
        case 104: {
          break;
        }

        // show video
        case 105: {
          if (msg.obj == null) {
            break;
          }
          // The branch is chosen by matching the account against self, host or otherId; any other
          // account shows nothing.
          String account = (String) msg.obj;

          if (caller.uiController == null) {
            break;
          }

          if (account.equals(caller.selfId)) {
            VCallUIController uiController = caller.uiController;
            String selfId = caller.selfId;
            // The own preview is only placed when the GL version is not 1. moveToFront is true
            // when the UI's self and peer accounts match; in that case findFreeView gets 0 instead
            // of 1, and a view found beyond slot 0 is swapped into slot 0.
            if (uiController.context != null && Utils.getGLVersion(uiController.context) != 1) {
              boolean moveToFront = uiController.selfAccount.equals(uiController.peerAccount);
              uiController.rendererMgr.setSelfId(selfId + "_1");
              int index = uiController.findVideoIndex(selfId);
              GLVideoView view = null;
              if (index < 0) {
                index = uiController.findFreeView(uiController.selfAccount.equals(uiController.peerAccount) ? 0 : 1);
                if (index >= 0) {
                  view = uiController.videoViews[index];
                  // A newly claimed view is recorded in indexToAccount and spareIndex, so later
                  // lookups find the own video there.
                  uiController.indexToAccount.put(index, uiController.selfAccount);
                  view.setRender(selfId, 1);
                  uiController.spareIndex = index;
                }
              } else {
                view = uiController.videoViews[index];
              }
              if (view != null) {
                view.setLoading(false);
                view.setBackground(null);
                view.setVisibility(View.VISIBLE);
              }
              if (moveToFront && index > 0) {
                uiController.switchVideo(0, index);
              }
              uiController.cameraReady = true;
            }
          } else if (account.equals(caller.hostId)) {
            // Showing the host video starts the lag check one second later.
            caller.hostVideoReceived = false;
            if (caller.handler != null) {
              caller.handler.sendEmptyMessageDelayed(301, 1000L);
            }
            caller.uiController.showVideo(caller.hostId, true, true);
          } else if (account.equals(caller.otherId)){
            caller.uiController.showVideo(caller.otherId, true, false);
          }
          break;
        }

        // enable audio
        case 201: {
          AVContext context = VCallContext.getInstance().getAVContext();
          if (context != null) {
            AVAudioCtrl audioCtrl = context.getAudioCtrl();
            if (audioCtrl != null) {
              // A missing audio controller stops the call; a missing context leaves audio
              // unchanged without stopping.
              audioCtrl.enableMic(true);
              audioCtrl.enableSpeaker(true);
            } else {
              caller.requestStop(StopReason.UNKNOWN);
            }
          }
          break;
        }

        // disable audio
        case 202: {
          AVContext context = VCallContext.getInstance().getAVContext();
          if (context != null) {
            AVAudioCtrl audioCtrl = context.getAudioCtrl();
            if (audioCtrl != null) {
              audioCtrl.enableMic(false);
              audioCtrl.enableSpeaker(false);
            } else {
              caller.requestStop(StopReason.UNKNOWN);
            }
          }
          break;
        }

        case 203: {
          caller.setCameraEnabled(true);
          break;
        }

        case 204: {
          caller.setCameraEnabled(false);
          break;
        }

        // check whether the videos lag
        case 301: {
          // Times stay 0 when there is no UI or the id is empty, so a missing view never triggers
          // a stop.
          long hostVideoTime = 0;
          if (caller.uiController != null && !TextUtils.isEmpty(caller.hostId)) {
            hostVideoTime = caller.uiController.getViewTime(caller.hostId);
          }
          long selfVideoTime = 0;
          if (caller.uiController != null && !TextUtils.isEmpty(caller.selfId)) {
            selfVideoTime = caller.uiController.getViewTime(caller.selfId);
          }

          StopReason reason = null;
          // Limits are in seconds, scaled by 1000 before the comparison. With a host limit of 5, a
          // host view time of 5001 stops with HOST_LAGGY, while 5000 passes. The host is checked
          // first, and own video over its limit stops with USER_QUIT.
          if (hostVideoTime > caller.helper.getHostLagLimitSeconds() * 1000) {
            reason = StopReason.HOST_LAGGY;
          } else if (selfVideoTime > caller.helper.getSelfLagLimitSeconds() * 1000){
            reason = StopReason.USER_QUIT;
          } else {
            // Rescheduling only on the healthy path means the check ends once a stop is requested
            // or the handler is cleared.
            if (caller.handler != null) {
              caller.handler.sendEmptyMessageDelayed(301, 1000L);
            }
            break;
          }

          caller.requestStop(reason);
          break;
        }
      }
    }
  }

  // ----------------- fields -----------------
  // app context

  private String hostId = "";
  private ViewGroup container = null;
  private int avRole = 0;
  private long roomId = 0;
  /**
   * Both are package-visible or private hooks supplied from outside; helper must be set before
   * message 301 runs, since the lag check calls it without a null test.
   */
  IVCallCallback callback = null;
  private IVCallHelper helper = null;

  // room status
  private String otherId = "";
  private String selfId = "";
  private boolean isHost = false;
  /**
   * Together with running, decides which messages the handler still processes; set by message 13
   * and cleared when the own exit is handled.
   */
  boolean stopped = false;
  private boolean running = false;
  private boolean traeStarted = false;
  private boolean roomEntered = false;
  private boolean hostJoined = false;
  /**
   * Flipped by message 17; setCameraEnabled does not read it.
   */
  private int cameraId = 0;

  /**
   * These three flags are reset on each own room entry.
   */
  private boolean hostVideoReceived = false;
  private boolean uiReady = false;
  private boolean hostVideoShown = false;
  /**
   * State read by the preprocess callback installed in message 15; frameBuffers holds one I420
   * buffer per prepared bitmap.
   */
  boolean replaceFrames = false;
  ByteBuffer[] frameBuffers = null;
  long frameIntervalMs;
  int frameIndex = 0;
  long lastFrameTime = 0;

  // helpers and UI
  private VCallUIController.IVCallUIControllerCallback uiCallback = null;
  private VCallUIController.IVCallUIControllerHelper uiHelper = null;
  private VCallUIController uiController = null;
  /**
   * Reused between view-list requests, with slot 0 for the host and slot 1 for otherId.
   */
  private String[] viewUserIds = {null, null};

  // message handler
  private MessageHandler handler = null;

  // ----------------- public functions -----------------

  public final void requestStop(StopReason reason) {

    // Only posts the stop. A call that is not running, is already stopped or has no handler
    // ignores the request, and the real teardown happens in message 13.
    if (!this.running) {
      return;
    }

    if (this.stopped) {
      return;
    }

    if (this.handler != null) {
      this.handler.sendMessage(this.handler.obtainMessage(13, reason));
    }
  }

  // ----------------- private functions -----------------

  private void handleUserQuit(String account) {

    if (TextUtils.isEmpty(account)) {
      return;
    }

    final boolean isSelf = (account.equals(this.selfId));
    final boolean isHost = (account.equals(this.hostId));

    // auto stop if host quit
    if (isHost) {
      // The host leaving ends the call; the request is ignored if the call is already stopping.
      this.requestStop(StopReason.HOST_QUIT);
    }

    // otherId is cleared for every non-empty account that leaves, not only for the other
    // participant.
    this.otherId = null;

    // release
    if (isSelf && this.stopped) {
      // After a stop, the own exit is the last step: the shared context is released and stopped is
      // cleared, so the handler guard drops any further messages.
      VCallContext.getInstance().release();
      this.stopped = false;
    }
  }

  private void requestViewList(final String[] users) {
    // Four views are built, but the request passes a count of 2, matching the two ids in
    // viewUserIds; all views use source type 1 and size type 1.
    AVView views[] = new AVView[4];

    viewUserIds[0] = hostId;
    viewUserIds[1] = otherId;

    for (int i = 0; i < 4; ++i) {
      AVView view = new AVView();
      view.videoSrcType = 1;
      view.viewSizeType = 1;
      views[i] = view;
    }

    AVContext context = VCallContext.getInstance().getAVContext();
    AVRoomMulti room = context.getRoom();

    // The completion result is not checked.
    room.requestViewList(viewUserIds, views, 2, new AVRoomMulti.RequestViewListCompleteCallback() {
      @Override
      public void OnComplete(String[] strings, AVView[] arr, int count, int result, String errMsg) {
      }
    });
  }


  @Override
  public void onEnterRoomComplete(int result, String errMsg) {

    if (handler != null) {
      Message msg;
      // Success reports the login account as entered, which message 3 uses to mark the room
      // entered; any non-zero result goes to message 4 with the code in arg1.
      if (result == 0) {
        msg = handler.obtainMessage(3,
                VCallContext.getInstance().getLoginUser2());
      } else {
        msg = handler.obtainMessage(4, result, 0);
      }
      handler.sendMessage(msg);
    }
  }

  @Override
  public void onExitRoomComplete() {
    // Once stopped, the handler is already cleared, so the own quit is handled directly here;
    // otherwise the exit is posted as message 6 for the login account.
    if (stopped) {
      handleUserQuit(selfId);
    } else {
      if (handler != null) {
        Message msg = handler.obtainMessage(6,
                VCallContext.getInstance().getLoginUser2());
        handler.sendMessage(msg);
      }
    }
  }

  @Override
  public void onEndpointsUpdateInfo(int eventid, String[] strings) {
    EndpointEvent event = EndpointEvent.fromValue(eventid);
    if (event == null) {
      return;
    }

    int msgId = -1;

    switch (event) {
      case ENTER:
      case EXIT: {
        // ENTER and EXIT are split into one message per user with a single id, since messages 3
        // and 6 expect a String; here the inner switch only yields 3 or 6.
        for (String user : strings) {
          msgId = -1;
          switch (event) {
            case ENTER:
              msgId = 3;
              break;
            case EXIT:
              msgId = 6;
              break;
          }
          if (msgId < 0) {
            continue;
          }

          if (handler != null) {
            Message msg = handler.obtainMessage(msgId, user);
            handler.sendMessage(msg);
          }
        }
        return;
      }

      case HAS_CAMERA_VIDEO: {
        msgId = 8;
        break;
      }

      case NO_CAMERA_VIDEO: {

        // Views are hidden directly in the callback, not through the handler, before message 9
        // updates the host flag.
        for (String user : strings) {
          if (uiController != null) {
            uiController.showVideo(user, false, false);
          }
        }

        msgId = 9;
        break;
      }

      case HAS_AUDIO: {
        msgId = 10;
        break;
      }

      case NO_AUDIO: {
        msgId = 11;
        break;
      }

      // NONE and the screen video events post nothing.
      default: {
        msgId = -1;
        break;
      }
    }

    if (msgId < 0) {
      return;
    }

    if (handler != null) {
      // The remaining events post the whole id array, which messages 8 and 9 expect as String[].
      Message msg = handler.obtainMessage(msgId, strings);
      handler.sendMessage(msg);
    }
  }

  @Override
  public void onSemiAutoRecvCameraVideo(String[] strings) {

    if (handler != null) {
      // Message 12 only reacts to the host id among these users.
      Message msg = handler.obtainMessage(12, strings);
      handler.sendMessage(msg);
    }
  }

  @Override
  public void onRoomEvent(int type, int subtype, Object data) {

  }

  @Override
  public void onCameraSettingNotify(int width, int height, int fps) {

  }

  @Override
  public void onDisableAudioIssue() {

  }

  @Override
  public void onHwStateChangeNotify(boolean s1, boolean s2, boolean s3, String tips) {

  }

  @Override
  public void onPrivilegeDiffNotify(int privilege) {

  }

  @Override
  public void onRoomDisconnect(int errorCode, String errorInfo) {

  }

  @Override
  public void onSemiAutoRecvMediaFileVideo(String[] strings) {

  }

  @Override
  public void onSemiAutoRecvScreenVideo(String[] strings) {

  }

  @Override
  public void onSwitchRoomComplete(int result, String errInfo) {

  }

  /**
   * Always addresses camera 0 when enabling or disabling.
   */
  private void setCameraEnabled(boolean enabled) {

    AVContext context = VCallContext.getInstance().getAVContext();
    if (context == null) {
      return;
    }

    AVVideoCtrl videoCtrl = context.getVideoCtrl();
    if (videoCtrl != null) {
      videoCtrl.enableCamera(0, enabled, new AVVideoCtrl.EnableCameraCompleteCallback() {
        @Override
        public void onComplete(boolean enabled, int result) {
          super.onComplete(enabled, result);

          // A successful enable needs nothing more, and a failed one stops the call. A completed
          // disable during a stop also asks the room to exit, and the resulting onExitRoomComplete
          // finishes the release.
          if (enabled == true) {
            if (result == 0) {
              return;
            } else {
              requestStop(StopReason.CAMERA_FAIL);
            }
          } else {
            if (stopped == true) {
              AVContext context = VCallContext.getInstance().getAVContext();
              if (context != null) {
                // 退出过程中，会收到onExitRoomComplete回调
                context.exitRoom();
              }
            }
          }
        }
      });
    } else {
      // Without a video controller the call stops with UNKNOWN; during teardown this request is
      // ignored because running is already false.
      requestStop(StopReason.UNKNOWN);
    }
  }
}

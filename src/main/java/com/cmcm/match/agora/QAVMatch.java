/*
 * Runs a match call over a MatchLive session attached to the injected record client. The first
 * start builds MatchLive from the numeric user id, hooks up matchCallback and begins recording.
 * Later starts reuse the session, reset its stats and attach it again. matchCallback turns room
 * entry, the first remote frame and the end of remote video into ActionCallBcack events, gated by
 * connected and roomId. leave shuts down remote video and delays stop by 800 ms, and startCount
 * lets a quick restart skip that stop.
 */
package com.cmcm.match.agora;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.shorts.record.MatchLive;
import com.ralviria.recordlib.service.exception.KsyRecordException;

public class QAVMatch extends MatchC {
    private String tag = "QAVMatch";
    /**
     * Incremented by every start. leave compares a snapshot of it to tell whether a new start came
     * in during its delay.
     */
    private int startCount;
    private MatchLive.MatchCallBack matchCallback = new MatchLive.MatchCallBack() {
        @Override
        public final void onRoomEntered() {
            if (!connected)
                connected = true;

            // onStarted is called right away, without posting to the main thread, unlike onResult
            // below.
            if (callback != null) {
                callback.onStarted();
            }
        }

        @Override
        public final void onRemoteVideoFirstFrame(String uid) {
            // A join before onRoomEntered, or after leave() has cleared connected, is dropped.
            if (!connected) {
                return;
            }
            // Remembers the remote uid. onRemoteVideoEnd matches against it, and leave shuts its
            // video down.
            roomId=uid;
            MainThreadHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if (callback != null)
                        callback.onResult(ActionCallBcack.ActionType.SUCCESS);
                }
            });
        }

        @Override
        public final void onRemoteVideoEnd(String s) {
            // An end event from any uid other than the recorded one is ignored.
            if(roomId.equalsIgnoreCase(s)&&callback!=null){
                callback.onRemoteLeft();
            }
        }
    };

    @Override
    public final void startPreview() {
        if (recordClient != null)
            recordClient.startPreview();
    }

    @Override
    public final void start(String userId) {
        // Counted before either branch, so any leave stop still pending sees a changed count.
        startCount++;
        if (matchLive == null) {
            // userId must parse as a decimal int, or NumberFormatException is thrown before any
            // session exists.
            matchLive = new MatchLive(Integer.parseInt(userId));
            recordClient.setLiveSolution(matchLive);
            matchLive.callBack = matchCallback;

            recordClient.videoForLandscape(false);
            recordClient.setSmallViewPositionAndSize(10.0F, 77.0F, 160.0F, true, true);
            // A record failure is only printed. matchLive stays set, so the next start takes the
            // reuse branch.
            try {
                recordClient.startRecord();
            } catch (KsyRecordException e) {
                e.printStackTrace();
            }
        } else {
            // Reuse the existing session and reset its statistics.
            matchLive.roomId = Integer.parseInt(userId);
            matchLive.lastFrameTimeMs = 0L;
            // Counters are zeroed in place on the object getQuality returns. sampleCount and
            // packetsSent keep their values.
            if (matchLive.qualityStats != null) {
                MatchQuality quality = matchLive.qualityStats;
                quality.videoFrameRecv = 0L;
                quality.audioFrameRecv = 0L;
                quality.lagCount = 0;
                quality.length = 0L;
                quality.roomId = "";
            }
            recordClient.setLiveSolution(matchLive);
            recordClient.videoForLandscape(false);
            recordClient.setMatchFrameLin();
        }
    }

    @Override
    public final void leave() {
        if (matchLive != null){
            // Cleared first so a first-frame event arriving after leave no longer reports SUCCESS.
            connected=false;

            matchLive.renderEnabled=false;
            matchLive.shutdownRemoteVideo(roomId);
            // matchLive.stop runs 800 ms after the remote video is shut down, unless start() runs
            // first. matchLive is kept for reuse by start().
            final int leaveCount = startCount;
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // For example, leave captures 3. If start runs within 800 ms, startCount
                    // becomes 4 and stop is skipped. Otherwise the session is stopped.
                    if (leaveCount == startCount)
                        matchLive.stop();
                }
            }, 800L);
            // The remote view is switched off at once, before the delayed stop.
            recordClient.switchRemoteView(false);
        }
    }

    @Override
    public final void stopPreview() {
        if (recordClient != null)
            recordClient.stopCameraPreview();
    }

    @Override
    public final MatchQuality getQuality(){
        // Moves the stall count into lagCount and zeroes it, so each call reports stalls since the
        // previous call. With 5 stalls, the first call reports 5 and a call with none in between
        // reports 0. Needs a prior start and non-null qualityStats.
        matchLive.qualityStats.lagCount=matchLive.stallCount;
        matchLive.stallCount=0;
        return matchLive.qualityStats;
    }

    @Override
    public final void setSpeakerEnabled(boolean value) {
        // Ignored until the first start has created the session.
        if (matchLive != null)
            matchLive.avContext.getAudioCtrl().enableSpeaker(value);
    }

    @Override
    public final void showRemoteView(){
        // Needs a prior start. This sets renderEnabled back after leave cleared it.
        matchLive.renderEnabled=true;
        recordClient.switchRemoteView(true);
    }
}

/*
 * Keeps the state of one match call on top of a MatchC and receives MatchC's callbacks. start()
 * asks MatchC for a preview, and a SUCCESS result then records the time and reports success to
 * initCallBack. onRemoteLeft reports a failure instead. getMatchQuality reads MatchC's quality
 * snapshot and stamps it with the time since that success. reset() detaches this object from
 * MatchC and drops the current matchInfo.
 */
package com.cmcm.match.control;

import com.cmcm.match.agora.MatchC;
import com.cmcm.match.agora.MatchInitCallBack;
import com.cmcm.match.message.MatchInfo;

public class MatchLiveRtc implements MatchC.ActionCallBcack{
    public boolean enabled = true;
    public boolean started = false;
    public boolean released = false;
    public boolean muted = false;
    /**
     * Wall-clock milliseconds of the last SUCCESS result; 0 means no success yet, and
     * getElapsedTime reads 0 as "no time elapsed".
     */
    public long successTime = 0;


    public String channelId;
    public long startTime;
    public MatchC matchC;
    public MatchInitCallBack initCallBack;

    public boolean ready = false;
    public boolean connected = false;

    public final void reset() {
        matchC.setCallback(null);
        if (matchInfo != null) {
            matchInfo = null;
        }
    }

    /**
     * matchC.startPreview() runs once until started is cleared (MatchActivity clears it after
     * stopping the preview), so a second start() does nothing.
     */
    public final void start() {
        if (!this.started) {
            this.matchC.startPreview();
            this.started = true;
        }
    }
    @Override
    public final void onStarted() {
        MatchC.ActionCallBcack.ActionType type = MatchC.ActionCallBcack.ActionType.SUCCESS;
    }

    @Override
    public final void onResult(ActionType type) {
        if(type == MatchC.ActionCallBcack.ActionType.SUCCESS){
            successTime = System.currentTimeMillis();
            initCallBack.onInitSuccess();
        }
    }

    @Override
    public final void onRemoteLeft() {
        if(initCallBack != null){
            initCallBack.onInitFailure();
        }
    }

    public final void setMuted(boolean mute, int stream) {
        String.valueOf(stream);
        // The speaker is on exactly when mute is false; the stream argument has no effect on the
        // outcome.
        this.matchC.setSpeakerEnabled(!mute);
    }

    public final int getElapsedTime() {
        // Example: success at 10,000 ms and now 12,500 ms gives 2,500; before any success the
        // result is 0 rather than the time since the epoch.
        return successTime == 0 ? 0 : (int) (System.currentTimeMillis() - successTime);
    }


    public final MatchC.MatchQuality getMatchQuality() {
        MatchC.MatchQuality quality = this.matchC.getQuality();
        // Writes the elapsed milliseconds into the object that getQuality returned, then hands
        // that same object back.
        quality.length = this.getElapsedTime();
        return quality;
    }


    public MatchInfo matchInfo;
}

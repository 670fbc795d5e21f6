/*
 * Declares the base API for a one-to-one match call: preview, start with a user id, leave, quality
 * stats, speaker and remote-view control. Callers inject the record client, Context and result
 * callback through final setters before using a subclass. Connection state, room id and the
 * MatchLive session are kept here as protected fields for subclasses to share.
 */
package com.cmcm.match.agora;

import android.content.Context;

import com.cmcm.shorts.record.MatchLive;
import com.ralviria.recordlib.service.core.KsyRecordClient;

public abstract class MatchC {
    public abstract void startPreview();

    public abstract void start(String userId);

    public abstract void leave();

    public abstract void stopPreview();

    public abstract MatchQuality getQuality();

    public abstract void setSpeakerEnabled(boolean value);

    public abstract void showRemoteView();

    /**
     * QAVMatch.start uses this without a null check, so setRecordClient must be called before
     * start.
     */
    protected KsyRecordClient recordClient;
    public final void setRecordClient(KsyRecordClient client){
        recordClient=client;
    }

    protected Context context;
    public final void setContext(Context context) {
        this.context = context;
    }
    protected ActionCallBcack callback;
    public final void setCallback(ActionCallBcack callback) {
        this.callback = callback;
    }
    /**
     * In QAVMatch this becomes true when the room is entered and false on leave. While it is
     * false, remote first frames are ignored.
     */
    protected boolean connected=false;
    /**
     * Starts empty rather than null, so equalsIgnoreCase can be called on it before any remote
     * frame has arrived.
     */
    protected String roomId="";

    /**
     * Per-session receive counters. toString prints only five of the seven fields, leaving out
     * sampleCount and packetsSent.
     */
    public static class MatchQuality{
        public long videoFrameRecv;
        public long audioFrameRecv;
        public int lagCount;
        public long length;
        public String roomId;
        public long sampleCount;
        public long packetsSent;
        @Override
        public String toString() {
            return "MatchQuality{" +
                    "vframerecv=" + videoFrameRecv +
                    ", aframerecv=" + audioFrameRecv +
                    ", lagcnt=" + lagCount +
                    ", length=" + length +
                    ", roomid='" + roomId + '\'' +
                    '}';
        }
    }
    /**
     * QAVMatch calls onStarted on room entry, onResult(SUCCESS) on the first remote video frame,
     * and onRemoteLeft when that remote video ends.
     */
    public interface ActionCallBcack {
        enum ActionType {
            SUCCESS,
            FAILD
        }

        void onResult(ActionType result);
        void onStarted();
        void onRemoteLeft();
    }
    /**
     * QAVMatch creates this on the first start and reuses it on later starts.
     */
    protected MatchLive matchLive;
}

/*
 * Holds the handler messaging hook and the per-user row type used by the voice game's rank and
 * vote screens. sendInfoMessage turns an InfoType into a Message with a fixed what code and posts
 * it on handler, with the caller's object as obj. Nothing is sent while handler is null.
 * VoiceGameData is the row that the rank-list parser fills and the adapters display.
 */
package com.cmcm.game.voice;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

public class VoiceGame {

    public enum InfoType {
        REFRESH_MSG,
        VOTE_GIFT_MSG,
        STAR_SHOT_MSG
    }

	public Handler handler;

	public HandlerThread handlerThread;

	public AtomicBoolean started;

    /**
     * Each type maps to its own what code (3, 5 or 6) with info as obj, so a receiving handler
     * must switch on those same codes. Because of the null checks, calls made before handler is
     * assigned are dropped, not queued.
     */
    public final void sendInfoMessage(InfoType type, Object info) {
        switch (type) {
            case REFRESH_MSG:
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(3, info));
                }
                break;
            case VOTE_GIFT_MSG:
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(5, info));
                }
                break;
            case STAR_SHOT_MSG:
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(6, info));
                }
                break;
            default:
                break;
        }
    }

	public interface IVoiceGameInterface {
	}

    public static class VoiceGameData {
        public String uid;
        public String logoUrl;
        public String userName;
        public String relation;
        public int rank;
        // 票数
        public int vote;
        // is_verified
        public String isVerified;

        /**
         * Short form for entries without standing: rank and vote start at 0, and relation and
         * isVerified stay null.
         */
        public VoiceGameData(String pId, String name, String logo) {

            this.uid = pId;
            this.userName = name;
            this.logoUrl = logo;
            this.rank = 0;
            this.vote = 0;
        }

        public VoiceGameData(String pId, String name, String logo, int r, int v, String rel, String verified) {
            this.uid = pId;
            this.userName = name;
            this.logoUrl = logo;
            this.rank = r;
            this.vote = v;
            this.relation = rel;
            this.isVerified = verified;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares uid only, so two rows for the same user with different vote or
            // rank count as equal.
            return uid.equals(((VoiceGameData)o).uid);
        }
    }

}

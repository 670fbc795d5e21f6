/*
 * Holds the state of a planet gift game and forwards incoming game events to a handler bound to
 * its own HandlerThread. dispatchInfo maps GAME_START to message 5, GIFT_SENT to 6 and
 * STAR_REFRESH to 9. It posts a message only while the handler exists and its thread is alive;
 * otherwise the event is dropped.
 */
package com.cmcm.game.planet;

import android.os.Handler;
import android.os.HandlerThread;

import com.cmcm.util.MyCountDownTimer;
import com.torrovex.cmvideo.chat.msgcontent.PlanetGiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PlanetStarRefreshMsgContent;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlanetGame {
	/**
	 * Each limit adds the previous one: 800, then 5800 = 800 + 5000, then 35800 = 5800 + 30000.
	 */
	public static int levelOneLimit = 800;
	public static int levelTwoLimit = 5000+800;
	public static int levelThreeLimit = 30000+5800;
	public HandlerThread handlerThread;
	public Handler handler;
	public AtomicBoolean running;
	public boolean ended;
	public boolean paused;
	public State state;
	public MyCountDownTimer countDownTimer;
	public Delegate delegate;

	public PlanetStarInfo starInfo;
	/** Cleared with the game when the room releases it (ChatFraBase.releasePlanetGame). */
	public boolean gameReady;
	public boolean startReceived;


	public final void dispatchInfo(final PlanetGame.InfoType type, final int arg, final Object obj) {
		switch(type) {
			case GAME_START:
				if(this.handler != null && this.handlerThread != null && this.handlerThread.isAlive()) {
					// arg is passed through as arg1, and obj may be of any type, including null.
					this.handler.sendMessage(this.handler.obtainMessage(5, arg, 0, obj));
				}
				break;
			case GIFT_SENT:
				// The event is dropped silently when obj is null or is not a PlanetGiftMsgContent.
				if(this.handler != null && this.handlerThread != null && this.handlerThread.isAlive() && obj != null && obj instanceof PlanetGiftMsgContent) {
					this.handler.sendMessage(this.handler.obtainMessage(6, obj));
				}
				break;
			case STAR_REFRESH:
				// Star refresh events likewise need a PlanetStarRefreshMsgContent; any other obj
				// is ignored.
				if(this.handler != null && this.handlerThread != null && this.handlerThread.isAlive() && obj != null && obj instanceof PlanetStarRefreshMsgContent) {
					this.handler.sendMessage(this.handler.obtainMessage(9, obj));
				}
		}
	}

	public static class PlanetStarInfo {
		public String starId;
		public String starName;
	}

	public interface Delegate {
	}

	public enum State {
		DISABLED,
		WAITING,
		PLAYING,
		DYING
	}

	public enum InfoType {
		GAME_START,
		GIFT_SENT,
		STAR_REFRESH
	}

}

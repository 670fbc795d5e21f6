/*
 * Holds the shared state of a Halloween game: a worker thread with its handler, an atomic running
 * flag, and enabled, waiting and playing flags.
 */
package com.cmcm.game.halloween;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

public class HalloweenGame {
	public HandlerThread workerThread;
	public Handler handler;
	public boolean enabled;
	public AtomicBoolean running;
	public boolean waiting;
	public boolean playing;

	public enum State {
		DISABLED, ENABLED, WAITING, PLAYING
	}

	public enum InfoType {
		GAME_START, GIFT_SENT
	}

	public interface Delegate {
	}
}

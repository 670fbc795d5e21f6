/*
 * Runs one holiday game round on a worker thread, driven by queued messages: external events come
 * in through sendInfo, and WorkerHandler dispatches each message code to a step method. A server
 * status check leads to a WAITING countdown, ticked about every 500 ms, or straight to PLAYING,
 * where gift messages raise life and level. Each UI notification is posted to the main thread
 * through Delegate, reading fields the worker thread writes. After stop clears running, any
 * message still queued is dropped.
 */
package com.cmcm.game.christmas;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.game.christmas.message.TempletGameMessage;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.TempletGameStartMsgContent;

import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 圣诞节游戏的管理
 * 一个对象只管理一个游戏
 */
public class TempletGame {
    private String gameId;
    private int curLife; // 当前血量
    private int totalLife; // 总血量
    private int level; // 当前等级
    /**
     * Milliseconds left, reduced by real elapsed time on each tick and clamped at 0.
     */
    int remainingTime; // 倒计时(毫秒)
    /**
     * Baseline from elapsedRealtime for measuring the gap between ticks; reset whenever a new
     * countdown is set.
     */
    private long lastTickTime; // 上一次计时的时间
    /**
     * Set once the countdown reaches zero so only one delayed recheck is scheduled; cleared by
     * enterPlaying and by a new countdown in onGameStart.
     */
    private boolean expired = false;
    /**
     * Mirrors the server's hasActive flag; the tick, expiry and gift steps all return early while
     * it is false.
     */
    boolean statusOk = false;
    /**
     * True only when the latest start message had a leftTime of 0, so a later successful status
     * check skips the countdown.
     */
    public boolean startReceived;
    /**
     * Set by a successful status check; onGameStart only enters PLAYING immediately when this is
     * already true.
     */
    public boolean gameReady;

    Delegate delegate;

    /**
     * DISABLED is the initial state; DYING is entered when life fills up, or when a new countdown
     * arrives while playing.
     */
    public enum State {
        DISABLED,
        WAITING,
        PLAYING,
        DYING
    }

    public State state = State.DISABLED;

    public HandlerThread workerThread;
    public Handler handler; // 工作线程的handler
    /**
     * Checked by stop and handleMessage; once false, every message delivered afterwards is
     * ignored.
     */
    public AtomicBoolean running = new AtomicBoolean(false);

    public enum InfoType {
        GAME_START,
        GIFT_SENT,
    }

    public TempletGame(String gameId, Delegate delegate) {
        this.gameId = gameId;
        this.delegate = delegate;
    }

    // 外部事件

    public final void stop() {
        // Returns early when already stopped, so repeated calls do nothing.
        if (!running.get()) {
            return;
        }

        running.set(false);
        gameReady = false;
        startReceived = false;

        if (workerThread != null) {
            // quitSafely still delivers messages that are already due, but handleMessage drops
            // them because running is false.
            workerThread.quitSafely();
        }

        workerThread = null;
    }

    public final void sendInfo(InfoType type, int arg, Object obj) {
        switch (type) {
            case GAME_START:
                if (handler != null) {
                    // arg1 carries the countdown in seconds and obj the start content, which
                    // onGameStart casts to TempletGameStartMsgContent.
                    handler.sendMessage(handler.obtainMessage(5, arg, 0, obj));
                }
                break;
            case GIFT_SENT:
                // The instanceof test also rejects null, so onGiftSent's cast cannot fail.
                if (handler != null && obj != null && obj instanceof GiftMsgContent) {
                    handler.sendMessage(handler.obtainMessage(6, obj));
                }
                break;
        }
    }

    // 任务以及handler

    public final class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            if (!running.get()) {
                return;
            }

            // Codes: 1 status request, 2 status ok, 3 status error, 4 countdown tick, 5 game
            // start, 6 gift, 7 expiry recheck, 8 recheck result.
            switch (msg.what) {
                case 1:
                    startCheck();
                    break;
                case 2:
                    onStatusReady(msg);
                    break;
                case 3:
                    onStatusError();
                    break;
                case 4:
                    onTick();
                    break;
                case 5:
                    onGameStart(msg);
                    break;
                case 6:
                    onGiftSent(msg);
                    break;
                case 7:
                    onExpired();
                    break;
                case 8:
                    onReEnter(msg);
                    break;
            }
        }
    }

    private void startCheck() {
        // The HTTP callback only forwards its outcome to the handler, so game fields are changed
        // only inside handleMessage.
        TempletGameMessage message = new TempletGameMessage(gameId, AccountManager.getInstance().getUid(), new AsyncActionCallback() {
            @Override
            public void onResult(int code, Object result) {
                // Only code 1 with a Result counts as success; any other outcome, including a null
                // result, becomes a status error.
                if (code == 1 &&
                        result != null && result instanceof TempletGameMessage.Result) {
                    if (handler == null) return;
                    handler.sendMessage(handler.obtainMessage(2, result));
                } else {
                    if (handler == null) return;
                    handler.sendMessage(handler.obtainMessage(3, result));
                }
            }
        });
        HttpManager.getInstance().add(message);
    }

    private void onStatusReady(Message msg) {
        TempletGameMessage.Result result = (TempletGameMessage.Result) msg.obj;
        new StringBuilder().append("onStatusReady ").append(result.hasActive);

        statusOk = result.hasActive;
        if (statusOk) {
            gameReady = true;
            totalLife = result.totalLife;
            curLife = result.curLife;
            // Level is recomputed only when the game is active; otherwise the old values are left
            // alone.
            level = computeLevel();
        }

        // The delegate hears the active flag whatever the outcome, before any state change below.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onActiveChanged(statusOk);
                }
            }
        });

        if (statusOk) {
            if (startReceived) {
                // gameStart 消息已经到了, 直接开始
                remainingTime = 0;
                enterPlaying();
            } else {
                // 等待倒计时结束
                remainingTime = result.leftTime * 1000;
                lastTickTime = SystemClock.elapsedRealtime();
                enterWaiting();
            }
        } else {
            stopAsync();
        }
    }

    private void onStatusError() {
        gameReady = false;

        // 通知活动不可用
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onActiveChanged(false);
                }
            }
        });

        stopAsync();
    }

    /**
     * Maps life to a level, e.g. 499 gives 1, 500 gives 2, and 2500 gives 3 when totalLife is at
     * least 2500. Negative life, or life above totalLife, falls back to 1: curLife 3000 with
     * totalLife 2000 gives 1.
     */
    private int computeLevel() {
        int newLevel;

        if (curLife >= 0 && curLife < 500) {
            newLevel = 1;
        } else if (curLife >= 500 && curLife < 2500) {
            newLevel = 2;
        } else if (curLife >= 2500 && curLife <= totalLife) {
            newLevel = 3;
        } else {
            newLevel = 1;
        }

        return newLevel;
    }

    private void enterWaiting() {
        if (!statusOk) return;
        // A zero countdown goes straight to playing without starting the tick loop.
        if (remainingTime == 0) {
            enterPlaying();
        } else {
            // The running tick loop already reads the new remainingTime, so a second loop is not
            // started.
            if (state == State.WAITING) {
                // 已经在等待状态, 避免重复入口
                return;
            }
            state = State.WAITING;
            if (handler != null) {
                // Starts the tick loop; onTick reschedules itself while the state stays WAITING.
                handler.sendEmptyMessage(4);
            }
        }
    }

    private void enterPlaying() {
        // The guard stops repeated entries from sending onProgress again.
        if (state != State.PLAYING) {
            state = State.PLAYING;
            expired = false;

            // 通知开始, 更新血量
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // onProgress is skipped when current life exceeds totalLife.
                    if (delegate != null && curLife <= totalLife) {
                        new StringBuilder().append("delegate.onGameStart: total=").append(totalLife)
                                .append(", cur=").append(curLife);
                        delegate.onProgress(totalLife, curLife, level);
                    }
                }
            });
        }
    }

    private void stopAsync() {
        // stop runs on the main thread, not on the worker being shut down.
        MainThreadHandler.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                stop();
            }
        });
    }

    private void onTick() {
        // Returning here without rescheduling is what ends the tick loop once the state leaves
        // WAITING.
        if (!statusOk || state != State.WAITING) {
            return;
        }

        long time = SystemClock.elapsedRealtime();
        // Subtracts the real gap rather than a fixed 500, so late ticks still count: 3000 left and
        // a tick 520 ms later gives 2480.
        remainingTime -= time - lastTickTime;
        lastTickTime = time;

        if (remainingTime < 0) {
            remainingTime = 0;
            if (!expired) {
                expired = true;

                if (handler != null) {
                    // nextInt(20000) + 10000 gives a delay from 10000 to 29999 ms before the
                    // server is asked again.
                    long delay = new Random().nextInt(30000 - 10000) + 10000;
                    handler.sendEmptyMessageDelayed(7, delay);
                }
            }
        }

        // 通知ui, 倒计时
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    // Rounds milliseconds to the nearest second: 2480 gives 2, 2500 gives 3.
                    int second = (int) Math.round(remainingTime / 1000.0);
                    delegate.onCountdown(second);
                }
            }
        });

        if(handler != null) {
            // Aims for 500 ms after this tick began, minus the time the tick itself took, and
            // never goes below 0.
            long delay = Math.max(time + 500 - SystemClock.elapsedRealtime(), 0);
            handler.sendEmptyMessageDelayed(4, delay);
        }
    }

    private void onExpired() {
        // The recheck is only sent if the countdown really ended and the game is still waiting.
        if (!statusOk || !expired || state != State.WAITING) {
            return;
        }

        TempletGameMessage message = new TempletGameMessage(gameId, AccountManager.getInstance().getUid(),
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int code, Object result) {
                        // Failed rechecks send nothing. The state stays WAITING, and because
                        // expired remains true no further recheck is scheduled.
                        if (code == 1 &&
                                result != null && result instanceof TempletGameMessage.Result) {
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(8, result));
                            }
                        }
                    }
                });
        HttpManager.getInstance().add(message);
    }

    private void onReEnter(Message msg) {
        TempletGameMessage.Result result = (TempletGameMessage.Result) msg.obj;

        // Checked again here because state may have changed while the request was in flight.
        if (!statusOk || !expired || state != State.WAITING) {
            return;
        }

        // Playing starts only when the server reports the game active with no time left.
        if (result.hasActive && result.leftTime == 0) {
            remainingTime = 0;
            totalLife = result.totalLife;
            curLife = result.curLife;
            level = computeLevel();
            enterPlaying();
        }
    }

    private void onGameStart(Message msg) {
        int leftTime = msg.arg1;
        TempletGameStartMsgContent content = (TempletGameStartMsgContent) msg.obj;

        // 已在游戏中且无需等待时, 忽略开始消息
        if (state == State.PLAYING && leftTime == 0) {
            return;
        }

        totalLife = content.getTotalLife();
        startReceived = leftTime == 0;

        if (leftTime == 0) {
            // If the status check has not finished yet, onStatusReady sees startReceived and
            // enters playing itself.
            if (gameReady) {
                // 倒计时已经结束, 可以开始
                enterPlaying();
            }
            return;
        }

        // A fresh countdown during play first ends the current round, so the UI gets onDying
        // before the new countdown.
        if (state == State.PLAYING && leftTime > 0) {
            state = State.DYING;
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (delegate != null) {
                        delegate.onDying();
                    }
                }
            });
        }

        remainingTime = leftTime * 1000;
        lastTickTime = SystemClock.elapsedRealtime();
        expired = false;

        // The new round starts from zero life, which computeLevel maps to level 1.
        curLife = 0;
        level = computeLevel();
        enterWaiting();
    }

    private void onGiftSent(Message msg) {
        GiftMsgContent content = (GiftMsgContent) msg.obj;

        if (!statusOk || state != State.PLAYING) {
            return;
        }

        int iCurLife = content.getCurLife();

        // A value of -1, or any value not above current life, is dropped, so repeated or
        // out-of-order gifts never lower life.
        if (iCurLife == -1) {
            return;
        } else if (iCurLife <= curLife) {
            // 血量没有增加, 忽略
            return;
        }

        // 更新状态和血量
        curLife = iCurLife;
        int oldLevel = level;
        level = computeLevel();

        // Copies values into finals so the main-thread runnable sees this message's values even if
        // later gifts change the fields.
        final int total = totalLife;
        final int cur = curLife;
        final int newLevel = level;
        boolean isMine = content.getIsMine();
        final boolean levelChanged = oldLevel != level;

        // Reaching exactly totalLife ends play; later gifts are ignored because the state is no
        // longer PLAYING.
        if (cur == total) {
            state = State.DYING;
        }

        // 通知UI
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    // onLifeUpdated receives the level from before this gift; the new level
                    // follows separately in onLevelChanged.
                    delegate.onLifeUpdated(total, cur, oldLevel);
                    if (cur == total) {
                        delegate.onDying();
                    }
                    if (levelChanged) {
                        delegate.onLevelChanged(newLevel);
                    }
                }
            }
        });
    }


    /**
     * 接受游戏事件的delegate
     */
    public interface Delegate {
        /**
         * 活动状态
         * @param isLighting true表示活动有效, false表示活动不可用
         */
        void onActiveChanged(boolean isLighting);

        /**
         * 血量更新
         * @param totalLife 总血量
         * @param curLife 当前血量
         * @param level 当前血量对应的等级
         */
        void onProgress(int totalLife, int curLife, int level);

        /**
         * 倒计时更新
         * @param second 剩余时间
         */
        void onCountdown(int second);

        /**
         * 等级变化
         * @param newLevel 更新后的等级
         */
        void onLevelChanged(int newLevel);

        /**
         * 收到礼物后的血量更新
         * @param total 总血量
         * @param curLife 更新后的血量
         * @param oldLevel 更新前的等级
         */
        void onLifeUpdated(int total, int curLife, int oldLevel);

        /**
         * 进入结束状态
         */
        void onDying();
    }
}

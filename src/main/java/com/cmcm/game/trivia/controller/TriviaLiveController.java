/*
 * Runs the viewer side of a live trivia round: a one-second handler countdown with sound and
 * vibration cues, then a TriviaGameController it creates and whose events it passes on to an outer
 * callback. Server pushes arrive through EventBus handlers on the main thread; these schedule
 * question tasks on the game and track which question indices were seen. Configuration and winner
 * queries answer through queryCallback, which the query code holds only weakly, so destroy() must
 * null it, clear handler work and unregister from EventBus. leaveGame() reports the join and leave
 * state with the seen indices, then clears them.
 */
package com.cmcm.game.trivia.controller;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cm.common.http.HttpManager;
import com.cm.common.util.StringUtil;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.game.trivia.controller.TriviaConfigureController.OnLiveTriviaCallback;
import com.cmcm.game.trivia.controller.TriviaConfigureController.OnQueryDataCallBack;
import com.cmcm.game.trivia.controller.TriviaGameController.TriviaGameChatCallBack;
import com.cmcm.game.trivia.data.TriviaConfigureBo;
import com.cmcm.game.trivia.data.TriviaGameQuestionBean;
import com.cmcm.game.trivia.data.TriviaLiveWinersBeam;
import com.cmcm.game.trivia.data.TriviaTopWinnersBo;
import com.cmcm.game.trivia.message.TriviaGameEndContent;
import com.cmcm.game.trivia.message.TriviaGameNextQuestionContent;
import com.cmcm.game.trivia.message.TriviaGameQuestionPublishContent;
import com.cmcm.game.trivia.message.TriviaJoinRoomMessage;
import com.cmcm.game.trivia.message.TriviaLeaveRoomMessage;
import com.cmcm.game.trivia.view.TriviaCountDownTimeLayout;
import com.cmcm.live.bean.LiveInfo;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.manager.dialog.MemoryDialog;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TriviaLiveController {
    private final int roundCount = 0;
    public OnLiveTriviaCallback callback = null;
    public TriviaConfigureBo configureBo = null;
    /**
     * Created anew by each gameBegin call and cleared by destroy; the next-question and publish
     * handlers return early while it is null.
     */
    public TriviaGameController game;
    public boolean destroyed;
    public LiveInfo liveInfo;
    public BaseActivity activity;
    /**
     * Main-loop handler: message 0 is the countdown tick, and it also carries the delayed
     * configuration query and the countdown-view removal, so clearing it cancels all three.
     */
    private Handler handler;
    public ViewGroup container;
    private OnQueryDataCallBack queryCallback;
    private FragmentManager fragmentManager;
    private TriviaSoundPlay soundPlay;
    private TriviaMediaPlayer mediaPlayer;
    private Runnable queryTask;
    /**
     * midWarned and finalWarned let each countdown warning sound play at most once; only
     * construction sets them to false.
     */
    private boolean midWarned;
    private Vibrator vibrator;
    private boolean finalWarned;
    /**
     * Last question from a next-question or publish event; it supplies the group id for reports
     * and the index for the top-winners query.
     */
    private TriviaGameQuestionBean currentQuestion = null;
    /**
     * Value passed to gameBegin, copied into winners.hasJoin when results arrive.
     */
    private boolean canJoinGame = false;
    /**
     * Remaining countdown in one-second ticks; the handler decrements it before each tickCountdown
     * call.
     */
    public long countdown = 0L;
    /**
     * Shared with the dismiss and click listeners, which set it back to null once the dialog
     * closes.
     */
    public MemoryDialog dialog = null;
    /**
     * startedAtLeave and startedAtJoin are snapshots of hasStart taken by leaveGame and joinGame;
     * they are reported as 1 for true and 2 for false, and isLost reads them.
     */
    private boolean startedAtLeave;
    private int mode = 0;
    private boolean startedAtJoin;
    /**
     * Question indices from next-question events, in arrival order; leaveGame reports and then
     * clears them.
     */
    private List<Integer> mQuesIndexs = new ArrayList<Integer>();
    /**
     * True once the game has started, either from the configuration or when question 1 arrives.
     */
    private boolean hasStart;
    public TriviaCountDownTimeLayout countDownView;

    /**
     * Needs a liveInfo whose triviaConfigureBo is non-null, since both are dereferenced here; the
     * EventBus registration keeps the onEventMainThread methods active until destroy unregisters.
     */
    public TriviaLiveController(BaseActivity activity, ViewGroup contain, FragmentManager manager, LiveInfo liveInfo) {
        handler = new Handler() {
            @Override
            public final void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 0:
                        // Decrement before the call so tickCountdown sees the new remaining value;
                        // tickCountdown itself posts the next message.
                        countdown--;
                        tickCountdown();
                        break;
                }
            }
        };
        queryTask = new Runnable() {
            @Override
            public void run() {
                queryConfigure();
            }
        };
        queryCallback = new OnQueryDataCallBack() {
            @Override
            public void onWinners(final TriviaLiveWinersBeam winners) {
                // Posted so that endGame runs on the handler's thread wherever the query result is
                // delivered.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A missing winner list still ends the game, with null winners; the money
                        // unit fields come from liveInfo's configuration, not from the refreshed
                        // configureBo.
                        if (game != null && winners != null && winners.list != null) {
                            winners.hasJoin = canJoinGame;
                            game.endGame(winners, TriviaLiveController.this.liveInfo.triviaConfigureBo.money_unit, TriviaLiveController.this.liveInfo.triviaConfigureBo.money_unit_text, TriviaLiveController.this.liveInfo.triviaConfigureBo.money_unit_icon);
                        } else if (game != null){
                            game.endGame(null, TriviaLiveController.this.liveInfo.triviaConfigureBo.money_unit, TriviaLiveController.this.liveInfo.triviaConfigureBo.money_unit_text, TriviaLiveController.this.liveInfo.triviaConfigureBo.money_unit_icon);
                        }
                    }
                });
            }

            @Override
            public void onConfigure(TriviaConfigureBo configure) {
                // Results that arrive after destroy are dropped.
                if (destroyed) return;
                if (configure != null) {
                    configureBo = configure;
                    hasStart = configure.hasStart;
                    if (callback != null) {
                        // Passes the life count, with the flag true only before the start while
                        // lives remain: currentlife 2 before the start gives true, and 0 gives
                        // false.
                        callback.onAnswerResult(configure.currentlife, !hasStart && configure.currentlife != 0);
                        callback.onMessage(configure.invitecode);
                    }
                    if (game != null) {
                        // Keeps a running game on the latest configuration too.
                        game.config = configure;
                    }
                } else {
                    // A null configuration makes the outer callback dismiss.
                    if (callback != null) callback.onDismiss();
                }
            }
        };
        midWarned = false;
        finalWarned = false;
        this.activity = activity;
        this.container = contain;
        this.fragmentManager = manager;
        this.liveInfo = liveInfo;
        configureBo = liveInfo.triviaConfigureBo;
        hasStart = configureBo.hasStart;
        mediaPlayer = new TriviaMediaPlayer();

        // One configuration refresh, 600 * 1000 ms (ten minutes) out; nothing reposts it, and
        // gameBegin or destroy cancels it if it is still pending.
        handler.postDelayed(queryTask, 600 * 1000);
        EventBus.getDefault().register(this);
    }

    /**
     * Sends a join request only for trivia lives; on result code 1 the Integer payload goes to
     * onRoundChanged. Whether or not a request is sent, it records if the game had already
     * started, for the lost report.
     */
    public void joinGame() {
        if (liveInfo != null && liveInfo.isTrivia()) {
            TriviaJoinRoomMessage triviaJoinRoomMessage = new TriviaJoinRoomMessage(liveInfo.vid, new AsyncActionCallback() {
                @Override
                public void onResult(int code, Object objParam) {
                    if (code == 1 && callback != null) {
                        callback.onRoundChanged((Integer) objParam);
                    }
                }
            });
            HttpManager.getInstance().add(triviaJoinRoomMessage);
        }
        startedAtJoin = hasStart;
    }

    /**
     * Counterpart of joinGame: it sends the leave request, takes a snapshot of hasStart, then
     * reports the shorts_trivia_lost event.
     */
    public void leaveGame() {
        if (liveInfo != null && liveInfo.isTrivia()) {
            HttpManager.getInstance().add(new TriviaLeaveRoomMessage(liveInfo.vid, new AsyncActionCallback() {
                @Override
                public void onResult(int code, Object objParam) {
                    LogHelper.d("zxhtest", "objParam " + objParam);
                }
            }));
        }
        startedAtLeave = hasStart;
        // comma separated list of the question indexes seen so far
        String questionIds;
        if (mQuesIndexs.size() == 0) {
            questionIds = "";
        } else {
            // Each index gets a trailing comma and the last comma is removed, so [1, 2, 4] becomes
            // "1,2,4".
            StringBuilder builder = new StringBuilder();
            for (Integer index : mQuesIndexs) {
                builder.append(index.intValue());
                builder.append(",");
            }
            questionIds = builder.deleteCharAt(builder.length() - 1).toString();
        }
        new BaseTracerImpl("shorts_trivia_lost").put("isstart", startedAtJoin ? 1 : 2)
                .put("qustionid2", questionIds)
                .put("isclose", startedAtLeave ? 1 : 2).put("lost", isLost() ? 1 : 2)
                .put("vid", configureBo == null ? "" : configureBo.vid).report();
        // Cleared only after the report, because isLost reads the list while the report is built.
        mQuesIndexs.clear();
    }

    /**
     * Does nothing without liveInfo; since the query code holds the callback only weakly, it can
     * be garbage collected once destroy nulls queryCallback.
     */
    public void queryConfigure() {
        if (liveInfo == null) return;
        TriviaConfigureController.queryTriviaConfigure(liveInfo.vid, new WeakReference<OnQueryDataCallBack>(this.queryCallback));
    }

    /**
     * False until gameBegin has created a game.
     */
    public boolean isJoinable() {
        if (game == null) {
            return false;
        }
        return game.canJoinGame;
    }

    /**
     * Clears all pending handler work, which ends the countdown ticks and cancels the
     * configuration query, then removes the countdown view after three seconds. It builds a fresh
     * game controller and connects its events to the outer callback, the sounds, the question
     * media track and vibration.
     */
    public void gameBegin(boolean canJoinGame) {
        KewlLiveLogger.log("TriviaLiveController gameBegin-- canJoinGame:" + canJoinGame);
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (countDownView != null) {
                    container.removeView(countDownView);
                    countDownView = null;
                }
            }
        }, 3000);

        this.canJoinGame = canJoinGame;
        game = new TriviaGameController(activity, container, fragmentManager, configureBo, liveInfo.vid, liveInfo.hostUid, canJoinGame, mode);
        game.callback = new TriviaGameChatCallBack() {

            @Override
            public void onShareRequested() {
                if (callback != null) {
                    callback.onClose();
                }
            }

            @Override
            public void onGameEnd() {
                if (callback != null) {
                    callback.onEnd();
                }
            }

            @Override
            public void updateLife(int newLife, boolean isAlert) {
                if (callback != null) {
                    callback.onAnswerResult(newLife, isAlert);
                }
            }

            @Override
            public void setLoadingVisible(final boolean correct) {
                // Correct answers play sound 3 and wrong ones sound 2, on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        TriviaLiveController.this.playSound(correct?3:2);
                    }
                });
            }

            @Override
            public void onGameReset() {
                // Releases and drops the question track, so the next question-1 display builds a
                // new MediaPlayer.
                TriviaMediaPlayer player = mediaPlayer;
                TriviaMediaPlayer.Track track = player.players.get("askQuestion");
                if (track != null) {
                    track.player.release();
                    player.players.remove("askQuestion");
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (soundPlay != null) soundPlay.release();
                    }
                });
            }

            @Override
            public void onGameStart() {
                if (callback != null) {
                    callback.onFinalResult(true);
                }
            }

            @Override
            public void onGameHide() {
                if (callback != null) {
                    callback.onFinalResult(false);
                }
            }

            @Override
            public void showTopWinners(TriviaTopWinnersBo winners) {
                if (callback != null) {
                    callback.onTopWinners(winners);
                }
            }

            @Override
            public void onGameReady() {
                vibrate(400);
            }

            @Override
            public void setGameViewState(boolean visible, int question) {
                if (callback != null) {
                    callback.onStateChanged(visible);
                }
                // The chuti.mp3 asset plays only when question 1 becomes visible and stops when
                // question 1 is hidden; other questions only notify the callback.
                if (visible && question == 1) {
                    TriviaMediaPlayer player = mediaPlayer;
                    if (!TextUtils.isEmpty("askQuestion")) {
                        TriviaMediaPlayer.Track track;
                        if (!player.players.containsKey("askQuestion")) {
                            track = player.new Track(new MediaPlayer(), "askQuestion");
                            player.players.put("askQuestion", track);
                        } else {
                            track = player.players.get("askQuestion");
                        }
                        // state 1 while preparing, 3 once started
                        track.state = 1;
                        try {
                            AssetFileDescriptor descriptor = BloodEyeApplication.getInstance().getAssets().openFd("chuti.mp3");
                            // reset returns a reused or stopped player to the idle state, where
                            // setDataSource is allowed; without it, a second play after stop would
                            // throw.
                            track.player.reset();
                            track.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            track.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                    descriptor.getLength());
                            // The descriptor may be closed as soon as setDataSource returns.
                            descriptor.close();
                            track.player.setLooping(false);
                            // Synchronous prepare, so start runs only after loading; an
                            // IOException leaves the state at 1.
                            track.player.prepare();
                            track.player.start();
                            track.state = 3;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (!visible && question == 1) {
                    TriviaMediaPlayer.Track track = mediaPlayer.players.get("askQuestion");
                    if (track != null) {
                        if (track.player.isPlaying()) {
                            track.player.stop();
                        }
                        // State 0 marks the track idle again.
                        track.state = 0;
                    }
                }
            }

            @Override
            public void playSound(final TriviaSoundPlay.Type type, final boolean longSound) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // longSound true plays the sound at the type's ordinal; false stops that
                        // same index.
                        if (longSound) {
                            TriviaLiveController.this.playSound(type.ordinal());
                        } else {
                            stopSound(type.ordinal());
                        }

                    }
                });
            }
        };
    }


    /**
     * Runs once per tick. It returns quietly when the activity is finishing or gone or the
     * controller is destroyed, and because it posts the next tick itself, returning early ends the
     * countdown. At zero or below it calls onBegin and gameBegin(true) instead of posting.
     */
    public void tickCountdown() {
        if (this.activity == null || activity.isFinish2() || activity.isDestroyed()) {
            return;
        }
        if (destroyed) return;
        if (countdown <= 0) {
            if (callback != null) callback.onBegin();
            gameBegin(true);
        } else {
            // Removing any queued tick first keeps at most one tick pending.
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 1000);
            if (countDownView != null) countDownView.setTime(countdown);
        }

        // Warnings by remaining seconds: 1 to 10 plays sound 0 and 11 to 599 plays sound 1, each
        // once. Starting from 12: tick 12 plays sound 1, tick 10 plays sound 0, tick 3 also
        // vibrates for 1000 ms, and tick 0 begins the game.
        if (countdown > 0 && countdown <= 10) {
            if (!finalWarned) {
                playSound(0);
                finalWarned = true;
            }
        } else if (countdown > 10 && countdown < 10 * 60 ) {
            if (!midWarned) {
                playSound(1);
                midWarned = true;
            }
        }

        if (countdown == 3) {
            vibrate(1000);
        }
    }

    /**
     * Sets destroyed first so posted callbacks and late query results return early, then cancels
     * handler work and tears down the game before releasing audio, the dialog, the vibrator, the
     * query callback and the EventBus registration.
     */
    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (this.game != null) {
            TriviaGameController game = this.game;
            LogHelper.d("TriviaGameController", "destoryGame: ");
            // take the game's fragment off the screen while its activity is still alive
            if (game.answerFragment != null) {
                if (game.answerFragment.isActivityAlive() && game.activity != null && !game.activity.isDestroyed()
                        && game.fragmentManager != null) {
                    game.fragmentManager.beginTransaction().remove(game.answerFragment).commit();
                }
                game.answerFragment = null;
            }
            if (game.messageHandler != null) {
                // Drops the ask and publish tasks still queued on the game's handler.
                game.messageHandler.removeCallbacksAndMessages(null);
            }
            game.dismissDialogs();
            if (game.activity != null) {
                game.activity = null;
            }
            if (game.gameContainer != null) {
                game.gameContainer = null;
            }
            this.game = null;
        }

        TriviaMediaPlayer.Track askTrack = mediaPlayer.players.get("askQuestion");
        if (askTrack != null) {
            askTrack.player.release();
            mediaPlayer.players.remove("askQuestion");
        }
        if (soundPlay != null) {
            soundPlay.release();
            soundPlay = null;
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        queryCallback = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * Guarded like tickCountdown; when no TriviaSoundPlay exists yet, this call creates one and
     * plays nothing, and later calls play sound index i.
     */
    private void playSound(final int i) {
        if (this.activity == null || activity.isFinish2() || activity.isDestroyed()) {
            return;
        }
        if (destroyed) return;
        if (this.soundPlay == null) {
            initSoundPlay();
        } else {
            this.soundPlay.playSound(i);
        }
    }

    /**
     * Acts only when sound is not switched off: it stops the pool stream when that index's sound
     * id is positive, and the media player when that index uses it. i must lie within the soundIds
     * and streamIds arrays.
     */
    private void stopSound(int i) {
        if (this.activity == null || activity.isFinish2() || activity.isDestroyed()) {
            return;
        }
        if (destroyed) return;
        if (this.soundPlay != null) {
            TriviaSoundPlay soundPlay = this.soundPlay;
            if (!Commons.isSoundOff()) {
                if (soundPlay.soundPool != null && soundPlay.soundIds[i] > 0) {
                    soundPlay.soundPool.stop(soundPlay.streamIds[i]);
                }
                if (soundPlay.mediaPlayer != null && TriviaSoundPlay.usesMediaPlayer(i)) {
                    soundPlay.mediaPlayer.stop();
                }
            }
        }
    }

    public void initSoundPlay() {
        this.soundPlay = new TriviaSoundPlay();
    }

    /**
     * Keeps the Vibrator in a field so destroy can cancel a running vibration; the duration is in
     * milliseconds.
     */
    private void vibrate(int duration){
        if (activity == null || activity.isFinish2() || activity.isDestroyed()) {
            return;
        }
        if (destroyed) return;
        vibrator = (Vibrator) this.activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(duration);
    }

    /**
     * Reports the live's vid and the current question's group id, which is empty before any
     * question; configureBo must be non-null. The dialog buttons pass actions 3 and 4.
     */
    public void reportLate(int action) {
        new BaseTracerImpl("shorts_trivia_late").put("vid", configureBo.vid)
                .put("questionid", currentQuestionId())
                .put("action", action).withDefaults().report();
    }

    /**
     * True only when the game had not started at join but had at leave, and the seen indices are
     * not exactly 1, 2, 3 and so on from the start: [1, 2, 3] gives false, [2, 3] fails at
     * position 0 and gives true, and an empty list gives true.
     */
    private boolean isLost() {
        if (startedAtJoin) {
            return false;
        } else {
            if (startedAtLeave) {
                if (mQuesIndexs.size() == 0) return true;

                for (int i = 0; i < mQuesIndexs.size(); i ++) {
                    if (i + 1 != mQuesIndexs.get(i)) {
                        return true;
                    }
                }

            }
            return false;
        }
    }


    public String currentQuestionId() {
        return currentQuestion != null ? currentQuestion.groupId: "";
    }

    /**
     * Ignored without a game. Empty date fields default to "0" so parseLong gets digits; date2
     * feeds the game's pause-adjusted delay before its AskQuestionTask runs. The question becomes
     * current, index 1 marks the game as started, and the index is added to mQuesIndexs, so a
     * repeated event adds its index twice.
     */
    public void onEventMainThread(final TriviaGameNextQuestionContent triviaGameEndContent) {
        LogHelper.d("TriviaGameController", "onEventMainThread TriviaGameNextQuestionContent--" + triviaGameEndContent);
        if (triviaGameEndContent == null || this.game == null) {
            return;
        }

        if (triviaGameEndContent == null) {
            return;
        }
        LogHelper.d("triviaLiveController", "TriviaGameNextQuestionContent " + triviaGameEndContent);
        TriviaGameQuestionBean triviaGameQuestionBean = TriviaGameQuestionBean.fromContent(triviaGameEndContent);
        TriviaGameController game = this.game;
        if (StringUtil.isEmpty(triviaGameQuestionBean.date)) {
            triviaGameQuestionBean.date = "0";
        }
        if (StringUtil.isEmpty(triviaGameQuestionBean.date2)) {
            triviaGameQuestionBean.date2 = "0";
        }
        long delay = game.getCountDownAfterPause(Long.parseLong(triviaGameQuestionBean.date2));
        game.messageHandler.postDelayed(new AskQuestionTask(game, triviaGameQuestionBean), delay);
        currentQuestion = triviaGameQuestionBean;
        if (currentQuestion != null) {
            if (currentQuestion.index == 1) {
                hasStart = true;
            }
            mQuesIndexs.add(currentQuestion.index);
        }
        LogHelper.d("triviaLiveController", "onTriviaGameEnd:" + "   currentQuestion:" + currentQuestion + " mQuesIndexs " + mQuesIndexs);

    }

    /**
     * Needs the configuration and a current question with a group id and a positive index; it then
     * asks for the top winners of that question, and the results come back through queryCallback.
     */
    public void onEventMainThread(TriviaGameEndContent triviaGameEndContent) {
        LogHelper.d("TriviaGameController", "onEventMainThread TriviaGameNextQuestionContent-- triviaGameEndContent");
        if (triviaGameEndContent == null) {
            return;
        }

        if (configureBo == null || this.currentQuestion == null || TextUtils.isEmpty(currentQuestion.groupId) || currentQuestion.index <= 0) {
            KewlLiveLogger.log("TriviaLiveController onTriviaGameEnd-- null");
            LogHelper.d("triviaLiveController", "TriviaLiveController onTriviaGameEnd-- null");
            return;
        }

        TriviaConfigureController.queryTopWinners(AccountManager.getInstance().getUid(), configureBo.vid,
                liveInfo.hostUid, currentQuestion.index , currentQuestion.groupId,
                configureBo.money_unit, new WeakReference<OnQueryDataCallBack>(this.queryCallback));
        KewlLiveLogger.log("TriviaLiveController onTriviaGameEnd-- getTriviaConfigureBo:" + configureBo +
                "   currentQuestion:" + currentQuestion);
        LogHelper.d("triviaLiveController", "onTriviaGameEnd:" + "getTriviaConfigureBo=" + configureBo +
                "   currentQuestion:" + currentQuestion);

    }

    /**
     * When the game is mid-question and still has a container, schedules a PublishQuestionTask
     * after the game's pause-adjusted delay for -1. Either way, the current question is replaced
     * by one built from the content's index, group id and users, leaving mQuesIndexs and hasStart
     * unchanged.
     */
    public void onEventMainThread(TriviaGameQuestionPublishContent content) {
        LogHelper.d("TriviaGameController", "onEventMainThread TriviaGameNextQuestionContent--" + content);
        if (content == null || this.game == null) {
            return;
        }

        TriviaGameController game = this.game;
        if (game.isAskingQuestion() && content != null && game.gameContainer != null) {
            game.messageHandler.postDelayed(new PublishQuestionTask(game, content), game.getCountDownAfterPause(-1L));
        }
        TriviaGameQuestionBean triviaGameQuestionBean = new TriviaGameQuestionBean();
        // The index goes through its text form, so text that is not a number throws
        // NumberFormatException.
        triviaGameQuestionBean.index = Integer.parseInt(content.getIndex() + "");
        triviaGameQuestionBean.groupId = content.getGid();
        triviaGameQuestionBean.leaveUsers = content.getUser();
        currentQuestion = triviaGameQuestionBean;
        LogHelper.d("triviaLiveController", "onTriviaGameEnd:" + "getTriviaConfigureBo=" + configureBo +
                "   currentQuestion:" + currentQuestion);
    }
}

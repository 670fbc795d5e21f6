/*
 * Runs one trivia game inside a host screen on the main thread. The constructor places the answer
 * fragment in the game container and enters the asking state; endGame later switches to idle and
 * shows the final fragment. AskQuestionTask and PublishQuestionTask drive each question through
 * the package-private fields here (currentQuestion, answerIndex, canJoinGame, gameContainer,
 * answerFragment), and they queue delayed steps on messageHandler by numeric code. The handler
 * then runs the revive request, hiding, resurge success or failure, submit errors and the
 * unanswered prompt. The host is reached through TriviaGameChatCallBack, which hideGame and
 * several handler cases use without a null check, so it must be set before the first question.
 */
package com.cmcm.game.trivia.controller;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.app.infoc.InfoCommonImpl;
import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.game.trivia.data.TriviaConfigureBo;
import com.cmcm.game.trivia.data.TriviaGameQuestionBean;
import com.cmcm.game.trivia.data.TriviaLifeBean;
import com.cmcm.game.trivia.data.TriviaLiveWinersBeam;
import com.cmcm.game.trivia.data.TriviaTopWinnersBo;
import com.cmcm.game.trivia.message.TriviaGameReviveMessage;
import com.cmcm.game.trivia.view.TriviaAnswerFra;
import com.cmcm.game.trivia.view.TriviaAnswerFra$5;
import com.cmcm.game.trivia.view.TriviaFinFra;
import com.cmcm.game.trivia.view.TriviaGameFragment;
import com.cmcm.game.trivia.view.TriviaGameOutDialog;
import com.cmcm.game.trivia.view.TriviaGameResurgeDialog;
import com.cmcm.game.trivia.view.TriviaShareDialogFragment;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.manager.dialog.MemoryDialog;

public class TriviaGameController implements TriviaGameOutDialog.TriviaGameOutDialogCallBack, TriviaGameResurgeDialog.TriviaGameResurgeDialogCallBack {
    /**
     * Assigned by the host after construction; it receives view state, life, share and sound
     * requests.
     */
    public TriviaGameChatCallBack callback;
    public TriviaGameFragment gameFragment;
    BaseActivity activity;
    public TriviaConfigureBo config;
    public String liveId;
    String userId;
    FragmentManager fragmentManager;
    FrameLayout gameContainer;
    TriviaAnswerFra answerFragment;
    private TriviaFinFra finFragment;
    private TriviaGameOutDialog outDialog;
    private TriviaShareDialogFragment shareDialog;
    TriviaGameResurgeDialog resurgeDialog;
    public TriviaGameQuestionBean currentQuestion;
    /**
     * gameState takes only these two values: the constructor sets asking and endGame sets idle.
     */
    private final int stateIdle = 0;
    private final int stateAsking = 1;
    private int gameState = stateIdle;
    private int gameMode;
    /**
     * -1 means no answer picked; it is reset for each question and on a submit error.
     */
    public int answerIndex = -1;
    /**
     * True while the user is still a player. It is cleared on elimination or a submit error and
     * set again after a successful revive.
     */
    public boolean canJoinGame = false;
    private boolean initialCanJoinGame = false;
    private long pauseStartTime = 0;
    /**
     * Non-null while the unanswered dialog is showing, which keeps a second one from opening.
     */
    MemoryDialog unansweredDialog = null;
    /**
     * These what codes must match the literal numbers that AskQuestionTask, PublishQuestionTask
     * and SubmitAnswerCallback send.
     */
    private final int msgReviveCheck = 1;
    private final int msgHideGame = 2;
    private final int msgResurgeSuccess = 3;
    private final int msgResurgeFailed = 4;
    private final int msgSubmitError = 5;
    private final int msgUnanswered = 6;
    /**
     * Bound to the main looper, so every case runs on the UI thread, even when the message comes
     * from a network callback.
     */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case msgReviveCheck:
                    if (resurgeDialog != null) {
                        resurgeDialog = null;
                    }
                    // With a life left, a revive request is sent; with none, the failure path runs
                    // at once. No life is subtracted here.
                    if (config.currentlife > 0) {
                        TriviaGameReviveMessage triviaGameReviveMessage1 = new TriviaGameReviveMessage(new AsyncActionCallback() {
                            @Override
                            public final void onResult(int resultCode, Object obj) {
                                Message message = new Message();
                                message.obj = obj;
                                message.what = resultCode == 1 ? msgResurgeSuccess : msgResurgeFailed;
                                messageHandler.sendMessage(message);
                            }
                        }, currentQuestion.groupId, currentQuestion.index + "", liveId);
                        HttpManager.getInstance().add(triviaGameReviveMessage1);
                    } else {
                        messageHandler.sendEmptyMessage(msgResurgeFailed);
                    }
                    break;
                case msgHideGame:
                    hideGame();
                    break;
                case msgResurgeSuccess:
                    traceQuestion(5);
                    traceAnswer(2);
                    LogHelper.d("TriviaGameController", "resurge success： 复活成功");
                    canJoinGame = true;
                    if (resurgeDialog != null) {
                        resurgeDialog = null;
                    }
                    if (callback != null) {
                        // msg.obj must be the TriviaLifeBean from the revive reply. The in-game
                        // flag is true only when both game_life and current_life are non-zero,
                        // e.g. a current_life of 0 gives false.
                        callback.updateLife(((TriviaLifeBean) msg.obj).current_life, ((TriviaLifeBean) msg.obj).game_life != 0 && ((TriviaLifeBean) msg.obj).current_life != 0);
                    }
                    if (answerFragment != null) {
                        TriviaAnswerFra fragment = answerFragment;
                        // On low memory a toast replaces the revive animation.
                        if (Commons.isLowMemory()) {
                            Toast.makeText(BloodEyeApplication.getAppContext(), R.string.trivia_dialog_resu_success, Toast.LENGTH_SHORT).show();
                        } else {
                            fragment.resurgenceView.setVisibility(View.VISIBLE);
                            // The animation restarts only if it is not already playing, and each
                            // restart adds another update listener.
                            if (fragment.resurgenceAnim != null && !fragment.resurgenceAnim.isAnimating()) {
                                fragment.resurgenceAnim.setProgress(0.0F);
                                fragment.resurgenceAnim.playAnimation();
                                fragment.resurgenceAnim.addAnimatorUpdateListener(new TriviaAnswerFra$5(fragment));
                            }
                        }
                        playSound(TriviaSoundPlay.Type.FU_HUO, true);
                    }
                    break;
                case msgResurgeFailed:
                    callback.setGameViewState(false, 1);
                    LogHelper.d("TriviaGameController", "resurge faild： 淘汰了");
                    canJoinGame = false;
                    if (resurgeDialog != null) {
                        resurgeDialog = null;
                    }
                    // While an elimination dialog exists, none of the dialogs below is shown;
                    // dismissDialogs clears the field.
                    if(outDialog != null){
                         return;
                    }
                    if (answerIndex == -1) {
                        showUnsawnered(activity);
                    } else {
                        if (activity != null) {
                            // The dialog shows the correct answer's text and count from the
                            // realNum that PublishQuestionTask stored.
                            TriviaGameOutDialog.ParamInfo outInfo = new TriviaGameOutDialog.ParamInfo(currentQuestion.questionTitle, currentQuestion.answers.get(currentQuestion.realNum).text, currentQuestion.answers.get(currentQuestion.realNum).count, currentQuestion.index);
                            outDialog = new TriviaGameOutDialog(activity, outInfo);
                            outDialog.callback = TriviaGameController.this;
                            if (outDialog.dialog != null) {
                                outDialog.dialog.show();
                            }
                            traceQuestion(2);
                            traceAnswer(2);
                        }
                    }
                    break;
                case msgSubmitError:
                    traceQuestion(4);
                    traceAnswer(4);
                    // A failed submit leaves the user with no answer and as a watcher for the rest
                    // of the game.
                    answerIndex = -1;
                    canJoinGame = false;
                    if (activity != null) {
                        Toast.makeText(activity, R.string.trivia_dialog_submiterr, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case msgUnanswered:
                    callback.setGameViewState(false, 1);
                    showUnsawnered(activity);
                    break;
            }
        }
    };

    /**
     * If config or activity is null, or the activity is destroyed, it returns with every field
     * unset and gameState idle, so AskQuestionTask does nothing.
     */
    public TriviaGameController(BaseActivity activity, View viewgroup, FragmentManager fragmentManager, TriviaConfigureBo configureBo, String liveId, String uid, boolean canJoinGame, int gameMode) {
        if (configureBo == null || activity == null) return;
        if (activity.isDestroyed()) {
            return;
        }
        this.activity = activity;
        this.config = configureBo;
        this.canJoinGame = canJoinGame;
        initialCanJoinGame = canJoinGame;
        this.liveId = liveId;
        this.userId = uid;
        this.fragmentManager = fragmentManager;
        this.gameMode = gameMode;
        gameContainer = (FrameLayout) viewgroup.findViewById(R.id.trivia_game_view);
        gameState = stateAsking;
        answerFragment = TriviaAnswerFra.newInstance();
        answerFragment.gameController = this;
        // commit only schedules the replace, so the fragment's views are not ready right after
        // this call.
        fragmentManager.beginTransaction().replace(R.id.trivia_game_view, answerFragment).commit();
    }

    /**
     * Going idle stops any later AskQuestionTask. The final fragment then replaces the answer
     * fragment in the same container.
     */
    public final void endGame(final TriviaLiveWinersBeam winners, int roundIndex, String invatecode, String message) {
        LogHelper.d("TriviaGameController", "endGame: " + winners);
        gameState = stateIdle;
        gameContainer.setVisibility(View.VISIBLE);
        finFragment = TriviaFinFra.newInstance(roundIndex, invatecode, message);
        finFragment.gameController = this;
        fragmentManager.beginTransaction().replace(R.id.trivia_game_view, finFragment).commit();
        // The results are set from a posted runnable instead of straight after commit, which only
        // schedules the replace.
        MainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (finFragment != null) {
                    TriviaFinFra fragment = finFragment;
                    // A null winners object shows no result with 0; an empty list shows no result
                    // with the total, e.g. an empty list and totalWinners 250 give (false, null,
                    // 250).
                    if (winners == null) {
                        fragment.showResult(false, null, 0);
                        return;
                    }
                    if (winners.list != null && winners.list.size() > 0) {
                        fragment.showResult(true, winners.list, winners.totalWinners);
                        return;
                    }
                    fragment.showResult(false, null, winners.totalWinners);
                }
            }
        });
    }

    /**
     * Returns config.count_down, or 0 without a config. When startTime is positive it also reports
     * the pause length in ms, e.g. a start 1500 ms ago reports 1500.
     */
    final int getCountDownAfterPause(long startTime) {
        if (config == null) {
            return 0;
        }
        if (startTime > 0L) {
            new BaseTracerImpl("shorts_trivia_key").setString("vid", config.vid)
                    .setString("questionid", currentQuestion == null ? "" : currentQuestion.groupId)
                    .setLong("timepause", System.currentTimeMillis() - startTime)
                    .setInt("logintype2", AccountManager.getInstance().isLoggedIn() ? 1 : 2).report().commit();
        }
        return config.count_down;
    }

    /**
     * True only from a completed constructor until endGame.
     */
    public final boolean isAskingQuestion() {
        if (gameState == stateAsking) return true;
        else return false;
    }

    /**
     * Called both by message 2 and by the 13 s timer that AskQuestionTask posts.
     */
    public final void hideGame() {
        gameContainer.setVisibility(View.GONE);
        callback.setGameViewState(false, 1);
    }

    /**
     * The resurge dialog's handler is cleared before the dismiss so none of its pending callbacks
     * run afterwards. Clearing outDialog lets message 4 show a new elimination dialog.
     */
    public final void dismissDialogs() {
        if (resurgeDialog != null) {
            TriviaGameResurgeDialog dialog = resurgeDialog;
            if (dialog.handler != null) {
                dialog.handler.removeCallbacksAndMessages(null);
            }
            if (dialog.dialog != null) {
                dialog.dialog.dismiss();
                dialog.dialog = null;
            }
            resurgeDialog = null;
        }
        if (outDialog != null) {
            outDialog.dismissDialog();
            outDialog = null;
        }
    }


    @Override
    public final void onShare(int type) {
        LogHelper.d("TriviaGameController", "OutShare:::");
        // Type 3 opens the share fragment here; any other type is passed to the host.
        if (type == 3) {
            if (activity != null && config != null) {
                VideoDataInfo data = new VideoDataInfo();
                // A share fragment that is already added is left as it is; an existing one that is
                // not added is removed and then shown again.
                if (shareDialog != null && shareDialog.isAdded()) {
                    return;
                }
                if (shareDialog == null) {
                    shareDialog = TriviaShareDialogFragment.newInstance(544);
                } else {
                    activity.getSupportFragmentManager().beginTransaction().remove(shareDialog).commitAllowingStateLoss();
                }
                shareDialog.shareType = 544;
                shareDialog.shareSource = 0;
                shareDialog.videoInfo = data;
                shareDialog.show(activity.getSupportFragmentManager(), "ShareDialog");

                shareDialog.inviteCode = config == null ? "" : config.invitecode;
                shareDialog.gameRound = config == null ? 0 : config.money_unit;
                shareDialog.shareMode = 3;
                // Reads currentQuestion.id without a check, so a question must have been asked
                // first.
                String answerOne = currentQuestion.id + "";
                String answerTwo = "";
                shareDialog.answerOne = answerOne;
                shareDialog.answerTwo = answerTwo;
                shareDialog.inviteCode = config == null ? "" : config.invitecode;
                shareDialog.nextMoney = config == null ? "" : config.nextmoney;
                shareDialog.videoInfo.videoId = config == null ? "" : config.vid;
            }
        } else if (callback != null) {
            callback.onShareRequested();
        }
    }

    @Override
    public final void onDismiss2() {
        dismissDialogs();
    }

    /**
     * Does nothing until the host has set callback.
     */
    public final void playSound(TriviaSoundPlay.Type type, boolean b) {
        if (callback == null) return;
        callback.playSound(type, b);
    }

    /**
     * Returns an empty string before the first question.
     */
    public final String getQuestionId() {
        if (currentQuestion != null) return currentQuestion.groupId;
        return "";
    }

    /**
     * The host screen implements this to show, hide and update the game around the controller.
     */
    public interface TriviaGameChatCallBack {
        void onGameReady();

        void onGameStart();

        void onGameHide();

        void updateLife(int life, boolean inGame);

        void onShareRequested();

        void playSound(TriviaSoundPlay.Type type, boolean b);

        void onGameEnd();

        void onGameReset();

        void showTopWinners(TriviaTopWinnersBo bo2);

        void setLoadingVisible(boolean visible);

        void setGameViewState(boolean visible, int type);
    }

    /**
     * The answer codes used here are 1 for right, 2 for revived or eliminated, 3 for unanswered
     * and 4 for a submit error.
     */
    public final void traceAnswer(int type) {
        new BaseTracerImpl("shorts_trivia_answer").setString("userid3", userId).setString("liveid2", liveId)
                .setString("userid2", AccountManager.getInstance().getUid())
                .setString("uptime2", "" + System.currentTimeMillis() / 1000L).setString("data", "" + InfoCommonImpl.getNetworkType()).setInt("source", 1)
                .setString("question1", currentQuestion != null ? currentQuestion.groupId : "").setInt("question2", currentQuestion != null ? currentQuestion.index : 0).setInt("answer", type).report();
    }

    //logtype 1:答对
    public final void traceQuestion(int type) {
        // The result codes used are 1 for right, 2 for eliminated, 3 for unanswered, 4 for a
        // submit error and 5 for a revive.
        new BaseTracerImpl("shorts_trivia_question").setString("vid", config != null ? config.vid : "").setString("questionid", currentQuestion != null ? currentQuestion.groupId : "")
                .setInt("questionid2", currentQuestion != null ? currentQuestion.index : 0).setString("answer", "" + answerIndex).setInt("result", type).report().commit();
    }

    /**
     * Shows at most one dialog at a time. It shows nothing, and traces nothing, when the activity
     * is finishing or destroyed or the user is logged out.
     */
    private void showUnsawnered(BaseActivity activity) {
        if(unansweredDialog != null) {
            return;
        }
        if(activity.isFinish2() || activity.isDestroyed()  || activity.isFinishing()) {
            return;
        }
        if(!AccountManager.getInstance().isLoggedIn()) {
            return;
        }
        traceQuestion(3);
        traceAnswer(3);
        unansweredDialog = new MemoryDialog(activity);
        unansweredDialog.setCanceledOnTouchOutside(false);
        unansweredDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        unansweredDialog.setContentView(R.layout.dialog_triviagame_unanswered);
        Window window = unansweredDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        // The width is fixed at 288 dp, and the height follows the content.
        lp.width = DimenUtils.dpToPx(288.0f);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Clearing the field on any dismiss lets the next unanswered event show the dialog again.
        unansweredDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unansweredDialog = null;
            }
        });
        unansweredDialog.setCanceledOnTouchOutside(true);
        unansweredDialog.show();
        unansweredDialog.findViewById(R.id.trivia_unanswered_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(unansweredDialog != null) {
                    unansweredDialog.dismiss();
                    unansweredDialog = null;
                }
            }
        });
        unansweredDialog.findViewById(R.id.trivia_unanswered_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share asks the host and leaves the dialog open.
                if(callback != null) {
                    callback.onShareRequested();
                }
            }
        });
        unansweredDialog.findViewById(R.id.trivia_unanswered_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(unansweredDialog != null) {
                    unansweredDialog.dismiss();
                    unansweredDialog = null;
                }
            }
        });
    }
}

/*
 * Runs a competitive dance round on top of the body-dance recording fragment. The
 * MillionReadyActivity host supplies the game id, used as bgmName, and the number of lives. A
 * timer polls the online count every two seconds. Each play end costs a life through
 * configureRecorder. When lives reach zero, an out-of-hall report is sent once, and half a second
 * later the round quits and MillionDanceFinAct opens with a loss. quitDance, shared by back,
 * finish and exit, stops recording and polling and releases the presenter.
 */
package com.cmcm.milliondance.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.ShortBodyDancePresenter;
import com.cmcm.bodydance.fragment.BodyDanceVidFra;
import com.cmcm.bodydance.presernter.BodyDanceSoundEffectPresenter;
import com.cmcm.milliondance.msg.MillionBeforeEndCount;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.util.UserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MillionDanceFragment extends BodyDanceVidFra {

    private ViewStub stubView;
    LinearLayout lifeLayout;
    ImageView atmosphereMiss;
    private ProgressBar progressBar4;
    private TextView aliveText;
    /**
     * Starts at 3, but onCreate replaces it with the host's value. initViews creates one icon per
     * life, so it depends on onCreate running first.
     */
    int lifeCount = 3;
    /**
     * Life icons in the same order as lifeLayout's children, so one index addresses both.
     */
    List<ImageView> lifeViews = new ArrayList<>();
    private ScaleAnimation lifeAnimation;
    private ValueAnimator alphaAnimator;
    private Timer timer;
    /**
     * Set the first time lives reach zero, so the out-of-hall report and the move to the result
     * screen happen once.
     */
    private boolean revived;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The cast assumes a MillionReadyActivity host.
        bgmName = ((MillionReadyActivity) getActivity()).gameId;
        super.onCreate(savedInstanceState);
        bgmPath = BodyDanceDataManager.getInstance().getDownloadBean().musicPath;
        lifeCount = ((MillionReadyActivity) getActivity()).life;
        // Polling starts immediately and repeats every 2000 ms on the timer's thread. Only
        // cancelTimer stops it.
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public final void run() {
                MillionBeforeEndCount req = new MillionBeforeEndCount(bgmName, new AsyncActionCallback() {
                    @Override
                    public final void onResult(final int resultCode, final Object obj) {
                        // The result is handled on the main thread because it updates aliveText.
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                if (resultCode == 1) {
                                    MillionBeforeEndCount.EndCountlResult endCountlResult = (MillionBeforeEndCount.EndCountlResult) obj;
                                    if (endCountlResult != null && endCountlResult.data != null) {
                                        // Failed or empty results leave the previous count on
                                        // screen.
                                        aliveText.setText("" + UserUtils.formatDouble((double) endCountlResult.data.online));
                                    }
                                }
                            }
                        });

                    }
                });

                HttpManager.getInstance().add(req);
            }
        };
        timer.schedule(timerTask, 0, 2000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAndShowLoading();
        // cancelTimer is repeated here because quitDance may not have run.
        cancelTimer();
    }

    /**
     * Nulling timer makes a second call, from quitDance or onDestroy, do nothing.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final void initRenderer() {
        super.initRenderer();
        // The presenter gets this round's bgmName and mode value 2, and its stage is set to 2.
        presenter = new ShortBodyDancePresenter(act, videoPath, renderer, this, bgmName, 2);
        presenter.stage = 2;
    }

    @Override
    public final void initViews(){
        super.initViews();
        // The ready layout and back icon are hidden. The game overlay stub is inflated now so its
        // views can be found, but it stays invisible until onCountdownEnd.
        readyLayout.setVisibility(View.INVISIBLE);
        backIcon.setVisibility(View.INVISIBLE);
        stubView = (ViewStub)rootView.findViewById(R.id.dance_million_stub);
        stubView.inflate();
        stubView.setVisibility(View.INVISIBLE);
        lifeLayout = (LinearLayout) rootView.findViewById(R.id.dance_million_life_layout);
        progressBar4 = (ProgressBar) rootView.findViewById(R.id.dance_million_progress);
        atmosphereMiss = (ImageView) rootView.findViewById(R.id.dance_million_atmosphere_miss);
        aliveText = (TextView) rootView.findViewById(R.id.dance_million_alive);
        // Icons go into lifeViews and lifeLayout in the same order, which keeps the listener's
        // index-based removal aligned.
        for (int i = 0; i < lifeCount; i++) {
            ImageView view = new ImageView(getContext());
            view.setImageDrawable(getResources().getDrawable(R.drawable.life_small));
            view.setPadding(20, 20, 20, 20);
            lifeViews.add(view);
            lifeLayout.addView(view);
        }
        // The icon scales to 1.5x around its centre over 150 ms and reverses once, so each pulse
        // lasts about 300 ms before the listener removes an icon.
        lifeAnimation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        lifeAnimation.setDuration(150);
        lifeAnimation.setRepeatCount(1);
        lifeAnimation.setRepeatMode(Animation.REVERSE);
        lifeAnimation.setAnimationListener(new MillionDanceFragment$2(this));
        // Alpha runs from 0 to 1 and back once, at ValueAnimator's default duration, fading the
        // miss overlay in and out.
        alphaAnimator = new ValueAnimator();
        alphaAnimator.setFloatValues(0, 1);
        alphaAnimator.setRepeatCount(1);
        alphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
        alphaAnimator.addUpdateListener(new MillionDanceFragment$3(this));
    }

    @Override
    public final void switchToPrepareMode() {

        super.switchToPrepareMode();
        // Message 5 reaches the host's handler after 200 ms; nothing is sent when the host is not
        // a MillionReadyActivity.
        Handler handler = getRecorderHandler();
        if (handler != null) {
            handler.sendEmptyMessageDelayed(5, 200);
        }
        // The dance music is processed for sound effects only when the guide flag is on. Success
        // posts message 1 to messageHandler; failure shows the error message.
        if (ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false)) {
            BodyDanceSoundEffectPresenter.getInstance();
            audioPath = BodyDanceSoundEffectPresenter.getBodyDanceFilePath(getContext().getApplicationContext(),
                    BodyDanceDataManager.getInstance().getDownloadBean().name);
            BodyDanceSoundEffectPresenter.getInstance().setPlayer(presenter);
            BodyDanceSoundEffectPresenter.getInstance().processMusic(getContext().getApplicationContext(),
                    BodyDanceDataManager.getInstance().getDownloadBean().name,
                    BodyDanceDataManager.getInstance().getDownloadBean().musicPath,
                    new BodyDanceSoundEffectPresenter.OnMusicProcessListener() {
                        @Override
                        public final void onProcessSuccess() {
                            messageHandler.sendEmptyMessage(1);
                        }

                        @Override
                        public final void onProcessFailed(String message) {
                            showFileGenError(message);
                        }
                    });
        }
        // One second after prepare mode is entered, onPrepareFinished starts the countdown.
        getRecorderHandler().postDelayed(new Runnable() {
            @Override
            public final void run() {
                onPrepareFinished();
            }
        }, 1000);
    }

    @Override
    public final Handler getRecorderHandler() {
        if(getActivity() instanceof MillionReadyActivity)
            return ((MillionReadyActivity) getActivity()).handler;

        return null;
    }

    @Override
    public final void onPrepareFinished() {
        // isnew is 2 when the guide flag is on and 1 otherwise; source is always 1.
        new BaseTracerImpl("shorts_bodydance_prepare")
                .set("bgm", BodyDanceDataManager.getInstance().getDanceIndex())
                .set("source", 1)
                .set("isnew", ConfigManager.getInstance().getBoolean("config_show_bodydance_guide", false) ? 2 : 1)
                .report();
        onStartCountdown();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.body_dance_back_ico:
                quitDance();
                break;
            case R.id.view_preview_surface:
                // A tap on the preview ends the round only once it has started.
                if (isStarted) {
                    onFinished();
                }
                break;
        }
    }

    @Override
    public final void onFinished() {
        // quitDance runs first, so sendSuccessOutHall is called on an already released presenter.
        quitDance();
        presenter.sendSuccessOutHall(bgmName);
    }

    @Override
    public final void onFrameTime(long time) {
        super.onFrameTime(time);
        // Progress is the frame time measured against the max that onSeek set; both values are
        // cast to int.
        progressBar4.setProgress((int) time);
    }

    @Override
    public final void onSeek(long duration) {
        super.onSeek(duration);
        progressBar4.setMax((int) duration);
    }

    @Override
    public final void onPlayEnd() {
        super.onPlayEnd();
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                // With 3 lives, the first end leaves 2 and plays the lost-life effects. The third
                // end leaves 0 and takes the one-time out-of-hall path. Any later end finds
                // lifeCount negative and revived true, so it does nothing.
                --lifeCount;
                if (lifeCount > 0) {
                    configureRecorder();
                    return;
                }
                if (!revived) {
                    revived = true;
                    ShortBodyDancePresenter.sendOutHall(bgmName);
                    configureRecorder();
                    // The 500 ms delay lets the roughly 300 ms icon pulse play before the activity
                    // is replaced by the loss screen for this game id.
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            quitDance();
                            MillionDanceFinAct.start(getContext(), false, bgmName);
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                    }, 500);
                }
            }
        });
    }

    // Plays the life-lost animation and resumes playback.
    protected final void configureRecorder() {
        // The first icon pulses, but the listener removes the icon at index lifeCount when the
        // pulse ends.
        if (lifeViews != null && lifeViews.size() > 0) {
            lifeViews.get(0).startAnimation(lifeAnimation);
        }
        atmosphereMiss.setVisibility(View.VISIBLE);
        // Reports the lost life for this game id, then starts the overlay fade.
        ShortBodyDancePresenter.sendSubLife(bgmName);
        alphaAnimator.start();
    }

    @Override
    public final void onRequestFailed() {
        // A failed request ends the round by closing the host activity.
        getActivity().finish();
    }

    private void quitDance() {
        // Steps run in this order: finishRecording(false), stop polling, release the presenter,
        // then pause its sounds.
        finishRecording(false);
        cancelTimer();
        presenter.release();
        presenter.pauseSounds();
    }

    @Override
    public final void onCountdownEnd() {
        super.onCountdownEnd();
        // The game overlay becomes visible only once the countdown is over.
        stubView.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the host end the round through the same quitDance path.
     */
    public final void exit() {
        quitDance();
    }
}

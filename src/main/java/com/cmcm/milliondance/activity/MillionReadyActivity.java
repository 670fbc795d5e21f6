/*
 * Hosts the pre-game countdown fragment and then the dance fragment in one container, with state
 * recording which one is current (1 ready, 2 dance). onCreate shows the ready fragment, reads the
 * game id from the intent and requests game info. On the main thread the callback starts the
 * fragment's countdown, stores life, checks the returned game id against the expected one and
 * reports a prepare event; otherwise it shows a failure toast and backs out. onBackPressed lets
 * the current fragment exit before the activity closes.
 */
package com.cmcm.milliondance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.milliondance.bean.MillionGameInfoBean;
import com.cmcm.milliondance.msg.GetGameInfoMessage;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.Timer;

/**
 * 准备倒计时页面，主页面
 * 包括倒计时界面以及舞步界面
 */

public class MillionReadyActivity extends BaseActivity{

    private int from;
    /**
     * Current fragment: 1 for ready, 2 for dance, set by switchFragment; the game-info callback
     * and onBackPressed branch on it.
     */
    int state;
    MillionReadyFragment readyFragment;
    private MillionDanceFragment danceFragment;
    private FragmentManager fragmentManager;

    Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            int what = msg.what;
        }
    };

    /**
     * Expected game id from the intent; the response must match it unless it is empty, in which
     * case the returned id is adopted.
     */
    String gameId;
    int life;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_million_ready_layout);
        fragmentManager = getSupportFragmentManager();
        // The ready fragment is shown before the request is sent, which sets readyFragment and
        // state 1 for the callback to use.
        switchFragment(1);
        if(parseIntent()) {
            //加载游戏数据
            final GetGameInfoMessage msg = new GetGameInfoMessage(new AsyncActionCallback() {
                @Override
                public void onResult(final int code, final Object object) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code == 1) {
                                MillionGameInfoBean infoBean = (MillionGameInfoBean) object;
                                // A response that arrives once state is no longer 1, or that has
                                // no data, is dropped without a toast.
                                if (state != 1 || infoBean == null || infoBean.data == null) {
                                    return;
                                }
                                if (readyFragment != null) {
                                    MillionReadyFragment fragment = readyFragment;
                                    // A value of 0 ends the countdown at once; otherwise the
                                    // fragment's countDownTask runs every 1000 ms after a 1000 ms
                                    // delay on a daemon Timer, created if absent.
                                    fragment.countDownTime = (int) infoBean.data.time_countdown_in;
                                    if (fragment.countDownTime == 0) {
                                        fragment.onCountDownFinish();
                                    } else {
                                        if (fragment.timer == null) {
                                            fragment.timer = new Timer(true);
                                        }
                                        fragment.timer.schedule(fragment.countDownTask, 1000L, 1000L);
                                    }
                                }
                                life = infoBean.data.life;
                                //gameid为空串或与本次一致时才继续
                                if (gameId != null && (gameId.isEmpty() || gameId.equals(infoBean.data.game_id))) {
                                    gameId = infoBean.data.game_id;
                                    new BaseTracerImpl("shorts_danceonline_prepare").put("action", 1).put("activityid", gameId).report();
                                    return;
                                }
                            }
                            //失败,提示后退出
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MillionReadyActivity.this, getResources().getString(R.string.dance_million_ready_fail), Toast.LENGTH_SHORT).show();
                                    onBackPressed();
                                }
                            });
                        }
                    });
                }
            });
            HttpManager.getInstance().add(msg);
        }
    }

    @Override
    public boolean parseIntent() {
        Intent intent = getIntent();
        from = intent.getIntExtra("from",0);
        gameId = intent.getStringExtra("gameid");
        return true;
    }

    public static void launch(Context context,String gameId){
        Intent intent = new Intent(context,MillionReadyActivity.class);
        intent.putExtra("from",0);
        intent.putExtra("gameid",gameId);
        context.startActivity(intent);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Body dance data is released each time the activity stops, not only when it is destroyed.
        BodyDanceDataManager.getInstance().release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 返回时退出当前界面的动作
        if(state == 2){
            danceFragment.exit();
        }else if(state == 1){
            readyFragment.exit();
        }
        super.onBackPressed();
    }

    /**
     * The ready fragment is created and added once; the dance fragment is created once but added
     * again on every switch to 2. Any other tag only changes state.
     */
    public void switchFragment(int fragment_tag){
        state = fragment_tag;
        switch(fragment_tag){
            case 1:
                if (readyFragment == null) {
                    readyFragment = new MillionReadyFragment();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.dance_million_container, readyFragment).commit();
                }
                break;
            case 2:
                if (danceFragment == null) {
                    danceFragment = new MillionDanceFragment();
                }
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.dance_million_container, danceFragment).commit();
                break;
        }

    }
}

/*
 * Hosts the video-match screens as fragments that share one container, switching between them in
 * response to integer messages on stateHandler. State 0 shows the preview and starts a
 * MatchLiveRtc the first time when config allows it, 1 adds the video fragment, 2 and 5 show the
 * matching screen, 3 shows the live screen, and 4 and 7 show the history list. Every switch except
 * 1 hides the other fragments and removes the video fragment. onCreate picks state 1 or 0 from a
 * per-user service flag. MatchLiveRtc reports back through the MatchInitCallBack methods, which
 * together with resetVideoViews keep the camera container's SurfaceViews in step with
 * surfaceViews, and onDestroy stops the phone listener, reports the session length and resets the
 * rtc.
 */
package com.cmcm.match.view;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.match.MatchReport;
import com.cmcm.match.agora.MatchInitCallBack;
import com.cmcm.match.control.MatchLiveRtc;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.ixvatra.security.util.MyAlertDialog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 视频配对的主页面，包含预览、加载、通话界面
 */
public class MatchPrepareActivity extends BaseActivity implements MatchInitCallBack {
    /**
     * Holds the transaction of the latest state switch; each case begins and commits its own, so
     * nothing carries over between messages.
     */
    private FragmentTransaction fragmentTransaction; //fragmentTransaction

    private MatchPrepareFragment prepareFragment; //配对预览fragment
    private MatchReadyFragment readyFragment; //配对中fragment
    private MatchVideoFragment videoFragment; //视频fragment
    private MatchLiveFragment liveFragment; //match直播fragment
    private MatchHistoryFragment historyFragment; //配对历史fragment

    private Context context;
    /**
     * Created in state 0 and read by the MatchInitCallBack methods; it stays null when config
     * disables it.
     */
    MatchLiveRtc liveRtc;
    /**
     * Looked up in state 0; while it is null, resetVideoViews does nothing.
     */
    FrameLayout cameraContainer;
    /**
     * Video views by slot: resetVideoViews expects the local camera view under key 0, and key 1 is
     * the remote slot cleared when the other side leaves.
     */
    HashMap<Integer, SurfaceView> surfaceViews;

    private int currentState = -1;
    /**
     * Per-user flag read in onCreate; when set, the activity opens in state 1 instead of 0.
     */
    private boolean serviceEnabled;

    Map<Fragment, Integer> fragmentIds = new HashMap<>();
    /**
     * True only between onResume and onPause, and cleared again in onDestroy.
     */
    public boolean resumed = false;
    private UplivePhoneStateListener phoneStateListener;
    /**
     * Prevents registering the phone listener twice and tells onDestroy whether to unregister it.
     */
    private boolean phoneListening = false;
    private MyAlertDialog alertDialog;

    private int unusedCounter = 0;
    /**
     * Each case except 1 rebuilds the visible set from scratch: it hides every existing fragment,
     * including the target, then shows the target, so only that fragment is visible after the
     * commit whatever was shown before. Messages are queued, so a switch runs after its sender
     * returns.
     */
    private Handler stateHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Records the last requested state before switching.
            currentState = msg.what;
            switch (msg.what){
                case 0: //配对预览界面
                    // Before state 0 has run once, cameraContainer is null, so this call returns
                    // at once.
                    resetVideoViews();
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    if(prepareFragment == null) {
                        // A missing config key reads as 0, which enables the rtc; any other value
                        // leaves liveRtc and cameraContainer unset.
                        boolean prepareRtc = ConfigManager.getInstance().getInt("match_live_relese", 0) == 0;
                        if(prepareRtc) {
                            // Creates the rtc, its callback link, the start time used by the exit
                            // report, and the view map together, so the callbacks can rely on
                            // surfaceViews existing.
                            if(liveRtc == null || surfaceViews == null) { //首次进入配对页面，初始化rtc
                                liveRtc = new MatchLiveRtc();
                                liveRtc.initCallBack = MatchPrepareActivity.this;
                                liveRtc.startTime = System.currentTimeMillis();
                                surfaceViews = new HashMap<>();
                            }

                            cameraContainer = (FrameLayout) findViewById(R.id.match_camera_view);
                            liveRtc.start();
                        }

                        prepareFragment = new MatchPrepareFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, prepareFragment);
                    }

                    if(prepareFragment != null) {
                        fragmentTransaction.hide(prepareFragment);
                    }
                    if(readyFragment != null) {
                        fragmentTransaction.hide(readyFragment);
                    }
                    if(videoFragment != null) {
                        // The video fragment is removed rather than hidden and its field cleared,
                        // so state 1 always adds a fresh one.
                        fragmentTransaction.remove(videoFragment);
                        videoFragment = null;
                    }
                    if(liveFragment != null) {
                        fragmentTransaction.hide(liveFragment);
                    }
                    if(historyFragment != null) {
                        fragmentTransaction.hide(historyFragment);
                    }
                    fragmentTransaction.show(prepareFragment);
                    fragmentTransaction.commit();
                    break;

                // State 1 only adds or shows the video fragment over whatever is visible; it hides
                // nothing and leaves the video views as they are.
                case 1:
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    if(videoFragment == null) {
                        videoFragment = new MatchVideoFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, videoFragment);
                    }
                    fragmentTransaction.show(videoFragment);
                    fragmentTransaction.commit();
                    break;

                // Has no break, so it falls through into case 7 and shows the history list.
                case 4: //先重置视频view，再进入历史界面
                    resetVideoViews();
                case 7: //配对历史界面
                    resetVideoViews();
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                if(historyFragment == null) {
                    historyFragment = new MatchHistoryFragment();
                    fragmentTransaction.add(R.id.fragment_container_upload, historyFragment);
                }

                if(prepareFragment != null) {
                    fragmentTransaction.hide(prepareFragment);
                }
                if(readyFragment != null) {
                    fragmentTransaction.hide(readyFragment);
                }
                if(videoFragment != null) {
                    fragmentTransaction.remove(videoFragment);
                    videoFragment = null;
                }
                if(liveFragment != null) {
                    fragmentTransaction.hide(liveFragment);
                }
                if(historyFragment != null) {
                    fragmentTransaction.hide(historyFragment);
                }
                fragmentTransaction.show(historyFragment);
                fragmentTransaction.commit();
                break;

                case 2: //配对中界面
                    resetVideoViews();
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    if(readyFragment == null) {
                        readyFragment = new MatchReadyFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, readyFragment);
                    }

                    if(prepareFragment != null) {
                        fragmentTransaction.hide(prepareFragment);
                    }
                    if(readyFragment != null) {
                        fragmentTransaction.hide(readyFragment);
                    }
                    if(videoFragment != null) {
                        fragmentTransaction.remove(videoFragment);
                        videoFragment = null;
                    }
                    if(liveFragment != null) {
                        fragmentTransaction.hide(liveFragment);
                    }
                    if(historyFragment != null) {
                        fragmentTransaction.hide(historyFragment);
                    }
                    fragmentTransaction.show(readyFragment);
                    fragmentTransaction.commit();
                    break;

                // Same switch as state 2; onInitFailure sends it after the other side leaves.
                case 5: //对方离开后回到配对中界面
                    resetVideoViews();
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    if(readyFragment == null) {
                        readyFragment = new MatchReadyFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, readyFragment);
                    }

                    if(prepareFragment != null) {
                        fragmentTransaction.hide(prepareFragment);
                    }
                    if(readyFragment != null) {
                        fragmentTransaction.hide(readyFragment);
                    }
                    if(videoFragment != null) {
                        fragmentTransaction.remove(videoFragment);
                        videoFragment = null;
                    }
                    if(liveFragment != null) {
                        fragmentTransaction.hide(liveFragment);
                    }
                    if(historyFragment != null) {
                        fragmentTransaction.hide(historyFragment);
                    }
                    fragmentTransaction.show(readyFragment);
                    fragmentTransaction.commit();
                    break;

                case 3: //match页面初始化界面
                    // Unmutes through liveRtc with currentFragmentId, so this state needs the rtc
                    // created in state 0.
                    liveRtc.setMuted(false, currentFragmentId);
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    if(liveFragment == null) {
                        liveFragment = new MatchLiveFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, liveFragment);
                    }

                    if(prepareFragment != null) {
                        fragmentTransaction.hide(prepareFragment);
                    }
                    if(readyFragment != null) {
                        fragmentTransaction.hide(readyFragment);
                    }
                    if(videoFragment != null) {
                        fragmentTransaction.remove(videoFragment);
                        videoFragment = null;
                    }
                    if(liveFragment != null) {
                        fragmentTransaction.hide(liveFragment);
                    }
                    if(historyFragment != null) {
                        fragmentTransaction.hide(historyFragment);
                    }
                    fragmentTransaction.show(liveFragment);
                    fragmentTransaction.commit();
                    break;
            }
        }
    };
    int currentFragmentId = -1;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the screen on for the whole match session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_match_prepare);
        context = this;
        serviceEnabled = ServiceConfigManager.getInstance(context).isMatchVideoStatus(AccountManager.getInstance().getUid());
        // The call-state listener is registered only on API 21 and later; onDestroy checks
        // phoneListening before unregistering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (this.phoneStateListener == null) {
                this.phoneStateListener = new UplivePhoneStateListener(this);
            }

            if (!this.phoneListening) {
                this.phoneListening = true;
                TelephonyManager telMgr = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
                telMgr.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // The first screen is chosen by message rather than built directly, so it is built after
        // onCreate returns.
        if(serviceEnabled) {
            stateHandler.sendEmptyMessage(1);
        } else {
            stateHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onDestroy() {
        resumed = false;
        super.onDestroy();

        long endTime = System.currentTimeMillis();
        // LISTEN_NONE stops TelephonyManager from calling the listener.
        if (this.phoneListening) {
            this.phoneListening = false;
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            this.phoneStateListener = null;
        }

        if (liveRtc != null) {
            // Session length in whole seconds since the rtc start time; the int cast applies
            // before the division. Example: 95,400 ms elapsed gives 95.
            int time = (int) (endTime - liveRtc.startTime) / 1000;
            MatchReport.getInstance().reportExit(time);
            // The callback link is cut first, so callbacks through initCallBack no longer reach
            // this activity.
            liveRtc.initCallBack = null;
            liveRtc.reset();
        }

        if (stateHandler != null) {
            // Dropping queued state messages keeps fragment transactions from running after
            // destroy.
            stateHandler.removeCallbacksAndMessages(null);
            stateHandler = null;
        }

        if (surfaceViews != null) {
            surfaceViews = null;
        }

        if(stateHandler != null) {
            stateHandler.removeCallbacksAndMessages(null);
            stateHandler = null;
        }

        if(alertDialog != null) {
            // Cancels a still-open dialog so it does not outlive the activity.
            alertDialog.cancel();
            alertDialog = null;
        }

        if(fragmentTransaction != null) {
            fragmentTransaction = null;
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public final void onInitSuccess() {
        // Marks slot 1 in surfaceViews and flags the rtc as ready; the map already exists, because
        // state 0 creates it together with liveRtc.
        surfaceViews.put(1, null);
        liveRtc.ready = true;
    }

    /**
     * 对方离开：移除远端画面，提示后回到配对中界面
     */
    @Override
    public final void onInitFailure() {
        // Leaves the channel first; if a remote view is shown at container index 1, it is removed
        // along with its map entry and the layout is rebuilt around the local view, while the
        // toast and state 5 follow in either case.
        liveRtc.matchC.leave();
        if(cameraContainer != null && cameraContainer.getChildAt(1) != null) {
            cameraContainer.removeViewAt(1);
            surfaceViews.remove(1);
            resetVideoViews();
        }
        Toast.makeText(MatchPrepareActivity.this, R.string.match_other_left, Toast.LENGTH_SHORT).show();

        stateHandler.sendEmptyMessage(5);
    }

    /**
     * 移除所有视频view，只保留铺满容器的本地摄像头画面
     */
    public final void resetVideoViews() {
        // Both guards cover the time before state 0 has created the container and map, and the
        // case where config disables the rtc.
        if(cameraContainer == null) {
            return;
        }

        if(surfaceViews == null) {
            return;
        }

        // Everything is removed and only the view stored under key 0 is added back, so a
        // SurfaceView must already be stored under key 0 when this runs.
        cameraContainer.removeAllViews(); //消除view

        if(surfaceViews.get(1) != null) {
            surfaceViews.remove(1);
        }

        if(cameraContainer.getChildAt(1) != null) {
            cameraContainer.removeViewAt(1);
        }

        SurfaceView head = surfaceViews.get(0);
        // Full-size layout anchored at the top, so the local view fills the container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP);
        head.setLayoutParams(params);
        head.setZOrderOnTop(true);
        head.setZOrderMediaOverlay(true);
        // Index 0 keeps the local view first, so a remote view added later sits at index 1, which
        // is the one onInitFailure removes.
        cameraContainer.addView(head, 0);
    }

    /**
     * 监听电话状态
     */
    public class UplivePhoneStateListener extends PhoneStateListener {
        /**
         * Weak reference, so the listener registered with TelephonyManager does not keep the
         * activity alive.
         */
        private WeakReference<MatchPrepareActivity> activityRef;

        public UplivePhoneStateListener(MatchPrepareActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCallStateChanged(int state, String number) {
            if (activityRef != null) {
                activityRef.get();
            }
            super.onCallStateChanged(state, number);
        }
    }
}

/*
 * Runs a random one-to-one video matching screen. It opens the front camera through a record
 * client, shows a preview surface, and swaps five fragments in a single container as a numbered
 * state changes. The state is held in currentState and is written only in
 * stateHandler.handleMessage. onCreate posts 1 or 0 from a per-user config flag, and back presses,
 * phone calls and a failed peer session post later states. A MatchLiveRtc object wraps the media
 * session: it gets a QAVMatch bound to the same record client, and its ready and connected flags
 * gate startMatchIfReady.
 */
package com.cmcm.match.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cm.crash.ServiceConfigManager;
import com.cmcm.cmlive.activity.UpLiveEventBaseActivity;
import com.cmcm.match.MatchReport;
import com.cmcm.match.agora.MatchInitCallBack;
import com.cmcm.match.agora.QAVMatch;
import com.cmcm.match.control.MatchLiveRtc;
import com.cmcm.match.message.MatchNetControl;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.cloudconfig.RemoteConfig;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.ksyrecordsdk.CameraSurfaceView;
import com.ralviria.recordlib.service.core.KsyRecordClient;
import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.core.KsyRecordSender;
import com.ralviria.recordlib.service.util.OnClientErrorListener;
import com.ralviria.recordlib.service.util.OrientationActivity;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 随机连麦
 */
public class MatchActivity extends UpLiveEventBaseActivity implements MatchInitCallBack, AsyncActionCallback, KsyRecordClient.AnchorLeaveListener, KsyRecordClient.SwitchCameraStateListener, OnClientErrorListener, OrientationActivity {
    /**
     * Set true in onResume and false only in onDestroy, so it stays true while the activity is
     * merely paused.
     */
    public boolean active = false;
    /**
     * Built at the end of onCreate and used without null checks in the key, phone and init
     * callbacks, which all run after onCreate.
     */
    MatchLiveRtc liveRtc;
    /**
     * Read once in onCreate to choose the first state: 1 when enabled, 0 otherwise.
     */
    private boolean matchEnabled;
    private Context context;
    /**
     * Replaced by a fresh transaction on every state message and committed at the end of that
     * message unless the code is unknown.
     */
    private FragmentTransaction fragmentTransaction;
    /**
     * These five fields are either recovered from the fragment manager in onCreate or created
     * lazily by stateHandler the first time their state is entered.
     */
    private MatchPrepareFragment prepareFragment;
    private MatchReadyFragment readyFragment;
    private MatchVideoFragment videoFragment;
    private MatchLiveFragment liveFragment;
    private MatchHistoryFragment historyFragment;
    /**
     * Non-null while the camera error dialog exists; onClientError checks it so repeated errors
     * never stack a second dialog.
     */
    private MyAlertDialog alertDialog;
    /**
     * 预览视图
     */
    private CameraSurfaceView ksyRecordSurfaceView;
    /**
     * Created in initRecordClient and released and nulled in onDestroy; the surface callback and
     * stateHandler check it for null.
     */
    private KsyRecordClient client;
    /**
     * Stays null when the builder throws, which makes initRecordClient return false.
     */
    private KsyRecordClientConfig recordConfig;
    private UplivePhoneStateListener phoneStateListener;
    /**
     * Set only when the listener was actually registered (API 21 and up), so onDestroy unregisters
     * only what onCreate registered.
     */
    private boolean listeningPhoneState = false;
    /**
     * Passes the preview surface lifecycle to the record client and pauses or resumes recording
     * along with the surface.
     */
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public final void surfaceCreated(SurfaceHolder holder) {
            if (client != null) {
                client.surfaceCreated(holder.getSurface());
            }
        }

        @Override
        public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Recording paused in surfaceDestroyed is resumed here, before the new size is handed
            // on; a client that is not working or not paused is left alone.
            if (client != null && client.isWorking() && client.isPaused()) {
                client.resumeRecord();
            }
            if (client != null) {
                client.surfaceChanged(holder.getSurface(), width, height);
            }
        }

        @Override
        public final void surfaceDestroyed(SurfaceHolder holder) {
            // Pausing comes before the client is told the surface is gone, and happens only while
            // recording is running.
            if (client != null && client.isWorking() && !client.isPaused()) {
                client.pauseRecord();
            }
            if (client != null) {
                client.surfaceDestroyed(holder.getSurface());
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the display on for the whole session, since a match is watched without touch
        // input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.setContentView(R.layout.activity_match);
        context = MatchActivity.this;
        //判断进入视频页还是准备页
        matchEnabled = ServiceConfigManager.getInstance(context).isMatchVideoStatus(AccountManager.getInstance().getUid());
        //监听电话状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The listener is created once and registered only if not already listening, so a
            // second pass cannot register it twice; below API 21 calls are not watched at all.
            if (phoneStateListener == null) {
                phoneStateListener = new UplivePhoneStateListener(this);
            }
            if (!listeningPhoneState) {
                listeningPhoneState = true;
                // Call state callbacks are delivered on the looper of the thread that made the
                // listener, here the main thread, so the listener can touch currentState and post
                // to stateHandler directly.
                TelephonyManager telephony = (TelephonyManager) (this.getSystemService(Context.TELEPHONY_SERVICE));
                telephony.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
        //设置预览视图
        ksyRecordSurfaceView = (CameraSurfaceView) findViewById(R.id.surfaceView);
        SurfaceHolder holder = ksyRecordSurfaceView.getHolder();
        // setType is ignored from API 11 on, so it is set only on older systems that still need
        // push buffers for camera preview.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        if (ksyRecordSurfaceView != null) {
            ksyRecordSurfaceView.getHolder().addCallback(surfaceCallback);
        }
        //配置视频参数
        final int filterType = ConfigManager.getInstance().getInt("cfg_filter_type", 0);
        // When the config build fails, initRecordClient still creates client but returns false.
        // The encoder and preview are then skipped, yet client stays non-null, is still handed to
        // matchC below and is released in onDestroy.
        if (initRecordClient()) {
            // Error, leave, camera-switch and orientation listeners and the preview start are
            // wired only when the encoder is created; otherwise the client holds a config but
            // shows no preview.
            if (client.createCamearEncoder(filterType, true)) {
                client.setDisplayPreview(ksyRecordSurfaceView);
                client.setOnClientErrorListener(this);
                client.setLeaveListener(this);
                client.setSwitchCameraStateListener(this);
                client.setOrientationActivity(this);
                ksyRecordSurfaceView.getHolder().addCallback(surfaceCallback);
                client.startPreview();
                //设置视频尺寸
                recordConfig.setmVideoWidth(480);
                recordConfig.setmVideoHeight(640);
                // 回调只被遍历, 不被调用
                for (Object callback : eventCallbacks) {
                }
            }

        }
        //获取已经创建的视图
        List<Fragment> fs = getSupportFragmentManager().getFragments();
        // After a configuration change or process restore, the fragment manager already holds the
        // old fragments. Rebinding them here lets stateHandler hide and show those instances
        // instead of adding duplicates into the same container. getFragments can return null when
        // none exist.
        if (fs != null) {
            for (int i = 0; i < fs.size(); ++i) {
                Fragment f = fs.get(i);
                if (f instanceof MatchPrepareFragment) {
                    prepareFragment = (MatchPrepareFragment) f;
                } else if (f instanceof MatchHistoryFragment) {
                    historyFragment = (MatchHistoryFragment) f;
                } else if (f instanceof MatchLiveFragment) {
                    liveFragment = (MatchLiveFragment) f;
                } else if (f instanceof MatchReadyFragment) {
                    readyFragment = (MatchReadyFragment) f;
                } else if (f instanceof MatchVideoFragment) {
                    videoFragment = (MatchVideoFragment) f;
                }
            }
        }
        // The message is queued, not handled inline, so handleMessage runs after onCreate returns
        // and liveRtc already exists by then.
        if (matchEnabled) {
            //主要的状态机操作
            stateHandler.sendEmptyMessage(1);
        } else {
            stateHandler.sendEmptyMessage(0);
        }
        //初始化 连麦直播
        liveRtc = new MatchLiveRtc();
        liveRtc.matchC = new QAVMatch();
        liveRtc.matchC.setContext(this);
        liveRtc.matchC.setCallback(liveRtc);
        liveRtc.matchC.setRecordClient(client);
        liveRtc.start();
        // Assigned after start(); onDestroy clears it again before reset().
        liveRtc.initCallBack = this;
    }

    /**
     * Builds the record config from profile 4, remote-config bitrates, frame rate and key
     * interval, the front camera, MediaCodec on and codec rotation off. Any exception from build()
     * is printed and leaves recordConfig null. The client is constructed either way, and true is
     * returned only when the config was built and attached.
     */
    private boolean initRecordClient() {
        KsyRecordClientConfig.Builder builder = new KsyRecordClientConfig.Builder();
        builder.setVideoProfile(4);
        builder.setVideoBitRate(RemoteConfig.getRecorderVideoBitrate());
        builder.setVideoFrameRate(RemoteConfig.getRecorderVideoFrameRate());
        builder.setVideoKeyframeInterval(RemoteConfig.getRecorderVideoKeyInterval());
        builder.setAudioBitRate(RemoteConfig.getRecorderAudioBitrate());
        builder.setCameraType(Camera.CameraInfo.CAMERA_FACING_FRONT);
        builder.setMediaCodecEnabled(true);
        builder.setRotateByCodec(false);
        try {
            recordConfig = builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        client = new KsyRecordClient(this, 1);

        if (recordConfig == null) {
            return false;
        }
        client.setConfig(recordConfig);
        client.setOnClientErrorListener(this);
        client.setRunReconnectCallback(new KsyRecordSender.RunReconnectCallback() {
            @Override
            public final void onReTry(int status, boolean isNetConnected) {
            }
        });

        return true;
    }

    /**
     * 打开直播失败回调
     */
    @Override
    public void onClientError(int type, int state) {
        // Codes 12 and 14 open the same non-cancelable dialog with the camera_permission message,
        // and any other code is ignored. If a dialog already exists the call returns at once, so a
        // burst of errors shows a single dialog.
        if (state == 12) {
            if (alertDialog != null) {
                return;
            } else {
                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);

                builder.setMessage(R.string.camera_permission);
                // OK dismisses the dialog, clears the field so a later error could show a new one,
                // and closes the activity.
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        alertDialog.dismiss();
                        alertDialog = null;
                        finish();
                    }
                });
                // Because the dialog cannot be cancelled, back is handled by the key listener
                // below, which dismisses it and finishes the activity.
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public final boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                        // The repeat-count check keeps a held back key from acting on every
                        // auto-repeat event.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            alertDialog.dismiss();
                            MatchActivity.this.finish();
                        }
                        return false;
                    }
                });

            }
        }
        // Handled exactly like code 12 with the same message and buttons.
        if (state == 14) {
            if (alertDialog != null) {
                return;
            } else {
                MyAlertDialog.Builder builder = new MyAlertDialog.Builder(context);
                builder.setMessage(R.string.camera_permission);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        alertDialog.dismiss();
                        alertDialog = null;
                        finish();
                    }
                });
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.show();
                alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public final boolean onKey(DialogInterface dialog1, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                            alertDialog.dismiss();
                            finish();
                        }
                        return false;
                    }
                });


            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the callback first keeps late surface events from reaching a client that is
        // released further down.
        if (ksyRecordSurfaceView != null && surfaceCallback != null) {
            ksyRecordSurfaceView.getHolder().removeCallback(surfaceCallback);
        }
        active = false;
        // Taken before teardown, so the reported duration does not include the time spent
        // releasing media.
        long endTime = System.currentTimeMillis();
        if (listeningPhoneState) {
            listeningPhoneState = false;
            TelephonyManager telephony = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // LISTEN_NONE unregisters the listener; dropping the reference lets it be collected.
            telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }

        if (liveRtc != null) {
            // The cast binds before the division, so milliseconds are truncated to whole seconds
            // after the subtraction. For example, 95 400 ms since liveRtc.startTime reports 95.
            MatchReport.getInstance().reportExit((int) (endTime - liveRtc.startTime) / 1000);
            // stopPreview runs only if media was started, and the flag is cleared so it cannot run
            // twice.
            if (liveRtc.started) {
                liveRtc.matchC.stopPreview();
                liveRtc.started = false;
            }
            // Leaving and resetting run on every destroy, whether or not media was started.
            liveRtc.matchC.leave();
            liveRtc.initCallBack = null;
            liveRtc.reset();
        }

        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        // Recording stops before listeners are cleared and the client is released; nulling it
        // makes any later surface or state callback skip the client.
        if (client != null) {
            client.stopRecord();
            client.setPushStreamStateListener(null);
            client.setStartListener(null);
            client.setStartLiveListener(null);
            client.setSwitchCameraStateListener(null);
            client.release();
            client = null;
        }
        if (fragmentTransaction != null) {
            fragmentTransaction = null;
        }
    }

    @Override
    public void onSwitchCameraDisable() {
    }

    @Override
    public void onSwitchCameraEnable() {
    }

    @Override
    public void onSwitchCameraEnd(int i) {
    }


    @Override
    public void onAnchorLeave() {

    }

    @Override
    public void onAnchorBack() {

    }

    @Override
    public void onResult(int res, Object o) {

    }

    @Override
    public final void onInitSuccess() {
        // Marks the media side ready, then sends action 7 for the current channel with -1. When
        // the server answers, startMatchIfReady is posted to the main thread because it touches
        // fragments and views.
        liveRtc.ready = true;
        MatchNetControl.getInstance().sendAction(liveRtc.matchInfo, "0",
                7, liveRtc.channelId,
                -1, new AsyncActionCallback() {
                    @Override
                    public final void onResult(int res, Object o) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                startMatchIfReady();
                            }
                        });
                    }
                });

    }

    public final void startMatchIfReady() {
        // Acts only when media is ready, the peer is connected and the ready fragment exists.
        // Clearing both flags first means a repeated call for the same pairing does nothing. It
        // disables the skip button, sends message 5 to the ready fragment and shows the remote
        // view.
        if (liveRtc.ready && liveRtc.connected && readyFragment != null) {
            liveRtc.connected = false;
            liveRtc.ready = false;
            readyFragment.skipButton.setClickable(false);
            readyFragment.uiHandler.sendEmptyMessage(5);
            liveRtc.matchC.showRemoteView();
        }
    }

    @Override
    public final void onInitFailure() {
        // Acts only when liveRtc.released is set. It then leaves the session, shows a toast and
        // moves to state 5, which shows the ready fragment again.
        if (liveRtc.released) {
            liveRtc.matchC.leave();
            //另一端退出
            Toast.makeText(MatchActivity.this, R.string.match_other_left, Toast.LENGTH_SHORT).show();
            stateHandler.sendEmptyMessage(5);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 返回按钮处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled per state. With an open dialog, or in states 0 and 1, it closes the
        // activity and returns true. In other states it sends a leave action when needed, drops
        // the session, moves to state 0 and returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
                finish();
            } else {
                if (currentState == 0
                        || currentState == 1) {
                    finish();
                } else if (currentState == 2) {
                    //停止匹配
                    if (liveRtc.muted) {
                        MatchNetControl.getInstance().sendAction(liveRtc.matchInfo, "0",
                                3, liveRtc.channelId, 2, this);
                    } else {
                        MatchNetControl.getInstance().sendAction(liveRtc.matchInfo, "0",
                                3, liveRtc.channelId, 1, this);
                    }
                    liveRtc.matchC.leave();
                    stateHandler.sendEmptyMessage(0);
                    return false;
                } else if (currentState == 3) {
                    // In state 3 the last argument is 4 when the session is released and 3
                    // otherwise.
                    if (liveRtc.released) {
                        MatchNetControl.getInstance().sendAction(liveRtc.matchInfo, "0",
                                3, liveRtc.channelId, 4, this);
                    } else {
                        MatchNetControl.getInstance().sendAction(liveRtc.matchInfo, "0",
                                3, liveRtc.channelId, 3, this);
                    }
                    liveRtc.matchC.leave();
                    stateHandler.sendEmptyMessage(0);
                    return false;
                } else if (currentState == 7) {
                    // State 7 just returns to state 0 without a network call or leaving the
                    // session.
                    stateHandler.sendEmptyMessage(0);
                    return false;
                } else {
                    //退出
                    MatchNetControl.getInstance().sendAction(null, "0",
                            3, liveRtc.channelId,
                            0, this);
                    liveRtc.matchC.leave();
                    stateHandler.sendEmptyMessage(0);
                    return false;
                }

            }
            // Consumes the key only in the dialog and state 0 or 1 branches; the other branches
            // have already returned.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);

        }
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    public int getOrientation() {
        return 0;
    }

    public class UplivePhoneStateListener extends PhoneStateListener {
        private WeakReference<MatchActivity> activityRef;

        public UplivePhoneStateListener(MatchActivity weh) {
            this.activityRef = new WeakReference<>(weh);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // The weak reference only gates whether the work runs; once the activity is collected,
            // call changes are passed straight to super.
            if (this.activityRef != null) {
                MatchActivity activity = this.activityRef.get();
                if (activity != null) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            // An off-hook call in states 2 or 3 sends action 3 with 1, leaves the
                            // session and returns to state 0. Ringing, idle and other states are
                            // ignored.
                            if (currentState == 3
                                    || currentState == 2) {
                                MatchNetControl.getInstance().sendAction(
                                        liveRtc.matchInfo, "0",
                                        3,
                                        liveRtc.channelId, 1,
                                        MatchActivity.this);
                                liveRtc.matchC.leave();
                                stateHandler.sendEmptyMessage(0);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    // 状态: 0 准备, 1 视频, 2/5 匹配, 3 连麦, 4/7 历史
    private int currentState = -1;

    /**
     * Created during construction on the main thread, so it uses the main looper and applies state
     * changes one at a time in posting order.
     */
    Handler stateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // currentState is written before the switch, so an unknown code such as 6 still
            // changes it but returns before commit, leaving the screen unchanged.
            currentState = msg.what;
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // States 0, 2 and 5 turn off the client's remote view before the fragments change.
            if (msg.what == 0
                    || msg.what == 2
                    || msg.what == 5) {
                if (client != null) {
                    client.switchRemoteView(false);
                }
            }
            switch (msg.what) {
                // Each case below follows the same pattern. It adds its fragment if missing, hides
                // every fragment including its own, removes the video fragment and clears its
                // field, then shows its own last. Only the target is visible once the transaction
                // runs, and the video fragment is rebuilt the next time state 1 is entered.
                case 0:
                    if (prepareFragment == null) {
                        prepareFragment = new MatchPrepareFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, prepareFragment);
                    }
                    if (prepareFragment != null) {
                        fragmentTransaction.hide(prepareFragment);
                    }
                    if (readyFragment != null) {
                        fragmentTransaction.hide(readyFragment);
                    }
                    if (videoFragment != null) {
                        fragmentTransaction.remove(videoFragment);
                        videoFragment = null;
                    }
                    if (liveFragment != null) {
                        fragmentTransaction.hide(liveFragment);
                    }
                    if (historyFragment != null) {
                        fragmentTransaction.hide(historyFragment);
                    }
                    fragmentTransaction.show(prepareFragment);
                    break;
                // States 2 and 5 are laid out the same way, with the ready fragment shown; they
                // differ only in onKeyDown.
                case 2:
                case 5:
                    if (readyFragment == null) {
                        readyFragment = new MatchReadyFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, readyFragment);
                    }
                    if (prepareFragment != null) {
                        fragmentTransaction.hide(prepareFragment);
                    }
                    if (readyFragment != null) {
                        fragmentTransaction.hide(readyFragment);
                    }
                    if (videoFragment != null) {
                        fragmentTransaction.remove(videoFragment);
                        videoFragment = null;
                    }
                    if (liveFragment != null) {
                        fragmentTransaction.hide(liveFragment);
                    }
                    if (historyFragment != null) {
                        fragmentTransaction.hide(historyFragment);
                    }
                    fragmentTransaction.show(readyFragment);
                    break;
                case 3:
                    // Entering state 3 calls setMuted(true, 0) before any fragment
                    // call.
                    liveRtc.setMuted(true, 0);
                    // The live fragment is shown for state 3.
                    if (liveFragment == null) {
                        liveFragment = new MatchLiveFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, liveFragment);
                    }
                    if (prepareFragment != null) {
                        fragmentTransaction.hide(prepareFragment);
                    }
                    if (readyFragment != null) {
                        fragmentTransaction.hide(readyFragment);
                    }
                    if (videoFragment != null) {
                        fragmentTransaction.remove(videoFragment);
                        videoFragment = null;
                    }
                    if (liveFragment != null) {
                        fragmentTransaction.hide(liveFragment);
                    }
                    if (historyFragment != null) {
                        fragmentTransaction.hide(historyFragment);
                    }
                    fragmentTransaction.show(liveFragment);
                    break;
                // States 4 and 7 show the history fragment; in onKeyDown, 7 returns to state 0
                // quietly, while 4 sends a leave action first.
                case 4:
                case 7:
                    if (historyFragment == null) {
                        historyFragment = new MatchHistoryFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, historyFragment);
                    }
                    if (prepareFragment != null) {
                        fragmentTransaction.hide(prepareFragment);
                    }
                    if (readyFragment != null) {
                        fragmentTransaction.hide(readyFragment);
                    }
                    if (videoFragment != null) {
                        fragmentTransaction.remove(videoFragment);
                        videoFragment = null;
                    }
                    if (liveFragment != null) {
                        fragmentTransaction.hide(liveFragment);
                    }
                    if (historyFragment != null) {
                        fragmentTransaction.hide(historyFragment);
                    }
                    fragmentTransaction.show(historyFragment);
                    break;
                // State 1 adds or shows the video fragment without hiding anything, so a fragment
                // already visible stays visible underneath.
                case 1:
                    if (videoFragment == null) {
                        videoFragment = new MatchVideoFragment();
                        fragmentTransaction.add(R.id.fragment_container_upload, videoFragment);
                    }
                    fragmentTransaction.show(videoFragment);
                    break;
                default:
                    return;
            }
            // commit schedules the transaction asynchronously; committing after the activity's
            // state has been saved throws IllegalStateException.
            fragmentTransaction.commit();
        }
    };
}

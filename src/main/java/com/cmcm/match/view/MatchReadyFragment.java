/*
 * Runs a random-match screen that switches between a searching view and a connected view with the
 * partner's avatar, age and country. Every state change goes through uiHandler's message codes. A
 * search resets state and queues a tend request 3 s later, and the key that request returns is
 * checked against the success and failure notices that arrive through EventBus. A matching success
 * shows the partner, starts the room and arms a 15 s timeout that ends the match unless the finish
 * message cancels it first. Closing, skipping or the partner leaving sends an action through
 * MatchNetControl, leaves the room and goes back to searching. The fragment shares the host
 * activity's liveRtc flags, its active flag and its stateHandler.
 */
package com.cmcm.match.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.match.MatchLiveAnimationControl;
import com.cmcm.match.MatchReport;
import com.cmcm.match.control.MatchLiveRtc;
import com.cmcm.match.message.MatchInfo;
import com.cmcm.match.message.MatchNetControl;
import com.cmcm.match.message.MatchSetTendMessage;
import com.cmcm.match.message.msg.MatchActionMsg;
import com.cmcm.match.message.msg.MtachFaildMsg;
import com.cmcm.match.message.msg.MtachSuccessMsg;
import com.cmcm.match.ui.TasksCompletedView;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.view.LowMemImageView;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.util.LogHelper;
import com.skyfishjy.library.RippleBackground;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MatchReadyFragment extends BaseFra {
    /**
     * Inflated once in onCreateView and reused on every later call.
     */
    private View rootView;
    private LinearLayout searchLayout;
    private RelativeLayout connectLayout;
    TextView skipButton;
    private RoundImageView userImage;
    private RippleBackground rippleBackground;
    private TextView ageText;
    private TextView cityText;
    /**
     * Not read anywhere in this class.
     */
    private String readyTag = "MatchReady";
    private LowMemImageView heartImage;
    private Animation heartAnimation = null;
    /**
     * Partner details from the last accepted success notice; it is sent along with every action
     * and cleared by resetState.
     */
    MatchInfo matchInfo = null;
    /**
     * Carries every screen step; onDestroy sets it to null.
     */
    Handler uiHandler;
    /**
     * The host activity's stateHandler; this fragment sends it codes 0 (close) and 3 (finish while
     * muted).
     */
    Handler hostHandler;
    MatchActivity activity;
    private TasksCompletedView progressView;
    private TextView pageText;
    private List<String> loadingPages;
    /**
     * When true, the progress loop draws 100 and stops rescheduling itself.
     */
    private boolean progressComplete = false;
    /**
     * Cleared by the close button and the tend dialog; a false value stops a pending matched step
     * from starting the room.
     */
    boolean active = true;
    /**
     * While true, every EventBus notice is ignored.
     */
    boolean paused;

    private int progress = 0;
    /**
     * One-shot 15 s timeout that is armed when a match is shown; it is cancelled by finish, a new
     * search or resetState.
     */
    private Timer searchTimer = new Timer();
    /**
     * Periodic 30 s watchdog that runs during a search.
     */
    private Timer connectTimer = new Timer();
    private String ageLabel = "";
    private String fromLabel = "";

    MyAlertDialog alertDialog;
    /**
     * Handler message codes; the code sometimes uses the raw numbers 0 and 7 in place of
     * msgRequest and msgProgress.
     */
    private final int msgSearch = 1;
    private final int msgPartnerLeft = 2;
    private final int msgMatched = 3;
    private final int msgSkip = 4;
    private final int msgFinish = 5;
    private final int msgHeartRestart = 6;
    private final int msgProgress = 7;
    private final int msgRequest = 0;
    /**
     * True from the start of a search until a notice arrives, a match is shown, finish or pause;
     * onResume does not restart a search while it is set.
     */
    private boolean connecting = false;
    /**
     * Starts true so the first onResume does not send a second search after onCreateView, and
     * msgSearch sets it false.
     */
    private boolean searchStarted = true;
    /**
     * Set when the tend reply has errorType 1 or 2; while it is set, the watchdog stays quiet.
     */
    private boolean partnerResponded = false;

    public MatchReadyFragment() {
        // Notices are ignored until onCreateView or onResume clears this.
        paused = true;
        // A Handler built with no arguments binds to the looper of the thread that constructs the
        // fragment, so every step below runs on that thread.
        uiHandler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                super.handleMessage(msg); 
                switch (msg.what) {
                    case msgRequest:
                        // Clears connected and ready before a new tend request, and replaces
                        // channelId with the value setTend returns. Incoming success and failure
                        // messages are matched against that key.
                        if (activity != null && activity.liveRtc != null) {
                            activity.liveRtc.connected = false;
                            activity.liveRtc.ready = false;
                            MatchLiveRtc liveRtc = activity.liveRtc;
                            liveRtc.channelId = MatchNetControl.getInstance().setTend(new AsyncActionCallback() {
                                @Override
                                public void onResult(final int resultType, final Object returnValue) {
                                    // Only resultType 1 with a non-null result is acted on; other
                                    // outcomes leave partnerResponded as it was.
                                    if (resultType == 1) {
                                        MatchSetTendMessage.Result result = (MatchSetTendMessage.Result)returnValue;
                                        if (result != null) {
                                            switch (result.errorType) {
                                                case 0:
                                                    // errorType 0 keeps the watchdog active, so the 30 s
                                                    // warning and the re-request continue.
                                                    partnerResponded = false;
                                                    break;
                                                case 1:
                                                    partnerResponded = true;
                                                    // The callback may arrive on any thread, so the
                                                    // dialog is posted to the main thread.
                                                    MainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showTendDialog(activity.getResources()
                                                                .getString(R.string.match_sex_day));
                                                        }
                                                    });
                                                    break;
                                                case 2:
                                                    partnerResponded = true;
                                                    MainThreadHandler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            showTendDialog(activity.getResources()
                                                                .getString(R.string.match_sex_long));
                                                        }
                                                    });
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        break;
                    case msgSearch:
                        // Dropped while the host activity is paused; onResume sends the search
                        // again.
                        if (!activity.active) {
                            return;
                        }

                        connecting = true;
                        searchStarted = false;
                        partnerResponded = false;
                        activity.liveRtc.muted = false;
                        progress = 0;
                        // Cancels the previous match's 15 s timeout so it cannot fire partner-left
                        // during this search.
                        if (searchTimer != null) {
                            searchTimer.cancel();
                            searchTimer = null;
                        }
                        if (activity.liveRtc != null) {
                            // Checked for null only here, after muted has already been written
                            // through liveRtc above.
                            activity.liveRtc.released = false;
                        }
                        searchLayout.setVisibility(View.VISIBLE);
                        userImage.loadImage("", R.drawable.chat_msg_head_default);
                        connectLayout.setVisibility(View.GONE);
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                        // 3秒后重新请求一次
                        uiHandler.sendEmptyMessageDelayed(0, 3000);
                        // Starts cycling loadingPages in pageText while the search runs.
                        MatchLiveAnimationControl.getInstance().startRotatingText(true, pageText, loadingPages);
                        if (connectTimer != null) {
                            connectTimer.cancel();
                        }
                        // First fires after 30 s and then every 30 s. For example, with no tend
                        // reply of type 1 or 2, the user sees a network warning at 30 s, 60 s and
                        // so on, and each warning queues another request 3 s later.
                        connectTimer = new Timer();
                        connectTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // TimerTask runs on the Timer's own thread, so the toast and
                                // handler call are posted to the main thread.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (activity.active && !partnerResponded) {
                                            Toast.makeText(activity, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                                            // 3秒后重新请求一次
                                            uiHandler.sendEmptyMessageDelayed(0, 3000);
                                        }
                                    }
                                });
                            }
                        }, 30 * 1000, 30 * 1000);
                        break;
                    case msgPartnerLeft:
                        // Reached when the 15 s match timeout fires without a finish.
                        Toast.makeText(activity, R.string.match_other_left, Toast.LENGTH_SHORT).show();
                        endMatch(3, 0);
                        break;
                    case msgMatched:
                        // Marks a match in progress: later success notices are ignored, the close
                        // button sends target 2, and finish notifies the host.
                        activity.liveRtc.muted = true;
                        connecting = false;
                        MatchReport.getInstance();
                        MatchReport.reportConnect();
                        // msg.obj must be the MatchInfo built in the success handler; its roomId
                        // is the room that matchC joins.
                        final String partnerId = ((MatchInfo)msg.obj).roomId;
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The layout still switches to the connect view even when the
                                // close button has already cleared active.
                                if (active) {
                                    activity.liveRtc.matchC.start(partnerId);
                                }
                                skipButton.setClickable(true);
                                searchLayout.setVisibility(View.GONE);
                                connectLayout.setVisibility(View.VISIBLE);
                                if (matchInfo != null) {
                                    userImage.loadImage(matchInfo.logo, R.drawable.chat_msg_head_default);
                                    // The sex value "1" (compared ignoring case) shows the male
                                    // string and any other value shows the female string. For
                                    // example, age "22" with sex "1" reads as the age label, then
                                    // " 22," and the male text.
                                    String sex = activity.getResources().getString(
                                        "1".equalsIgnoreCase(matchInfo.sex) ? R.string.male : R.string.female);
                                    ageText.setText(ageLabel + " " + matchInfo.age + "," + sex);
                                    cityText.setText(fromLabel + " " + matchInfo.country);
                                }
                                MatchLiveAnimationControl.getInstance().startRotatingText(
                                    false, pageText, loadingPages);
                            }
                        });
                        // 一段时间后自动进入搜索界面
                        searchTimer = new Timer();
                        // Unless msgFinish cancels this timer within 15 s, the match ends through
                        // msgPartnerLeft with action 3 and target 0.
                        searchTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                if (uiHandler != null) {
                                    uiHandler.sendEmptyMessage(msgPartnerLeft);
                                }
                            }
                        }, 15 * 1000);
                        // The search is over, so the 30 s network watchdog is stopped.
                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                        progressComplete = false;
                        // Removing queued progress ticks first keeps a single progress loop
                        // running.
                        uiHandler.removeMessages(msgProgress);
                        uiHandler.sendEmptyMessage(msgProgress);
                        break;
                    case msgSkip:
                        break;
                    case msgFinish:
                        MatchReport.getInstance();
                        // Cancelling searchTimer here is what keeps an accepted match from being
                        // ended by the 15 s timeout.
                        MatchReport.reportChat();
                        connecting = false;
                        if (searchTimer != null) {
                            searchTimer.cancel();
                            searchTimer = null;
                        }
                        progressComplete = true;

                        progress = 0;

                        // The host gets code 3 at most once per match, because muted is cleared
                        // right after.
                        if (activity.liveRtc.muted) {
                            hostHandler.sendEmptyMessage(3);
                            activity.liveRtc.muted = false;
                        }
                        break;
                    case msgHeartRestart:
                        setHeartAnimating(true);
                        break;
                    case msgProgress:
                        progressView.setVisibility(View.VISIBLE);
                        // The loop reposts itself every second until progressComplete is set.
                        if (progressComplete) {
                            progressView.setProgress(100);
                            progress = 0;
                        } else {
                            progressView.setProgress(progress);
                            // The compound assignment truncates to int. For example, 0 becomes 15,
                            // 15 becomes 27 (15 + 12.75), and 27 becomes 37. At 94 the step is 0.9
                            // and truncates away, so the bar stays at 94 until finish sets
                            // progressComplete.
                            progress += (100 - progress) * 0.15;
                            uiHandler.sendEmptyMessageDelayed(7, 1000);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
        savedInstanceState) {
        // The whole setup runs only the first time; a re-created view reuses rootView, its
        // listeners and its labels.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_match_ready, container, false);
            // The host must be a MatchActivity; the cast fails for any other activity.
            activity = (MatchActivity)getActivity();
            hostHandler = activity.stateHandler;
            searchLayout = (LinearLayout)rootView.findViewById(R.id.match_ready_search_lin);
            connectLayout = (RelativeLayout)rootView.findViewById(R.id.match_ready_connect_lin);
            userImage = (RoundImageView)rootView.findViewById(R.id.user_image);
            rippleBackground = (RippleBackground)rootView.findViewById(R.id.ready_connect_head);
            ageText = (TextView)rootView.findViewById(R.id.ready_connect_age);
            cityText = (TextView)rootView.findViewById(R.id.ready_connect_city);
            heartImage = (LowMemImageView)rootView.findViewById(R.id.match_ready_heart);
            progressView = (TasksCompletedView)rootView.findViewById(R.id.tasks_view);

            pageText = (TextView)rootView.findViewById(R.id.match_ready_page);
            rootView.findViewById(R.id.match_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing active first stops a queued matched step from starting the room
                    // after the user closes.
                    active = false;
                    activity.liveRtc.matchC.leave();
                    // Target 2 is sent when a match is showing (muted) and target 1 while
                    // searching; both use the current channelId.
                    if (activity.liveRtc.muted) {
                        MatchNetControl.getInstance().sendAction(matchInfo, "0",
                            3, activity.liveRtc.channelId, 2, new
                                AsyncActionCallback() {
                                    @Override
                                    public void onResult(final int resultType, final Object returnValue) {
                                    }
                                });
                    } else {
                        MatchNetControl.getInstance().sendAction(matchInfo, "0",
                            3, activity.liveRtc.channelId, 1, new
                                AsyncActionCallback() {
                                    @Override
                                    public void onResult(final int resultType, final Object returnValue) {
                                    }
                                });
                    }
                    hostHandler.sendEmptyMessage(0);
                }
            });
            skipButton = (TextView)rootView.findViewById(R.id.ready_connect_sikp);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // muted is cleared before endMatch so the next success notice is accepted. The
                    // skip sends action 4 with target -1.
                    activity.liveRtc.muted = false;
                    MatchReport.getInstance();
                    MatchReport.reportConnectSkip();
                    endMatch(4, -1);
                }
            });
            rippleBackground.startRippleAnimation();
            // Shown at once (no onHiddenChanged, and still hidden when onResume runs, inside the transaction that
            // shows it), the page takes the match notices from here.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // Clears paused before showing the search so notices are handled from the first
            // request on.
            paused = false;
            showSearchScreen();

            // The labels are read after showSearchScreen; they are first used when a match is
            // shown, after this method has returned.
            ageLabel = this.getString(R.string.match_ready_age);
            fromLabel = this.getString(R.string.match_ready_from);
            active = true;
        }

        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            EventBus.getDefault().register(this);
            showSearchScreen();
        } else {
            EventBus.getDefault().unregister(this);
            resetState();
        }
    }

    /**
     * Stops every timer, animation, queued message and dialog the screen owns, and drops the
     * partner info and page list. It keeps the views, so showSearchScreen can start again
     * afterwards.
     */
    private void resetState() {
        if (searchTimer != null) {
           searchTimer.cancel();
           searchTimer = null;
        }
        if (connectTimer != null) {
           connectTimer.cancel();
           connectTimer = null;
        }
        if (uiHandler != null) {
            // A null token removes every pending message, including the delayed tend request, the
            // progress ticks and the heart restart.
            uiHandler.removeCallbacksAndMessages(null);
        }

        if (null != rippleBackground) {
            rippleBackground.stopRippleAnimation();
        }
        if (heartAnimation != null) {
            setHeartAnimating(false);
        }
        if (loadingPages != null) {
            loadingPages = null;
        }
        if (matchInfo != null) {
            matchInfo = null;
        }
        if (null != alertDialog) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // loadingPages is already null here, so the text rotation stops with no list.
        MatchLiveAnimationControl.getInstance().startRotatingText(false, pageText, loadingPages);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        resetState();
        if (hostHandler != null) {
            hostHandler = null;
        }
        if (activity != null) {
            activity = null;
        }
        if (heartAnimation != null) {
            heartAnimation.cancel();
            heartAnimation = null;
        }
        if (loadingPages != null) {
            loadingPages = null;
        }
        if (uiHandler != null) {
            uiHandler = null;
        }
    }

    /**
     * Does nothing before onCreateView has set activity, so the views it touches are always
     * inflated.
     */
    private void showSearchScreen() {
        if (activity == null) {
            return;
        }

        searchLayout.setVisibility(View.VISIBLE);
        connectLayout.setVisibility(View.GONE);
        active = true;
        partnerResponded = false;

        if (null != uiHandler) {
            // The search step is queued, not run, so when the handler shares this thread, the
            // loadingPages list set below is in place by the time msgSearch starts the rotation.
            uiHandler.sendEmptyMessage(msgSearch);
            progress = 0;
        }
        if (null != rippleBackground) {
            rippleBackground.startRippleAnimation();
        }
        if (heartImage != null) {
            setHeartAnimating(true);
        }
        // The page list is loaded only once per show; resetState clears it so the next show
        // reloads it. Arrays.asList returns a fixed-size list backed by the resource array.
        if (loadingPages == null) {
            loadingPages = new ArrayList<String>();
            loadingPages = Arrays.asList(activity.getResources().getStringArray(R.array.match_loading_page));
        }
    }

    /**
     * Stops any running heart animation and, when start is true, begins a new one. The end
     * listener waits 5 s and then sends msgHeartRestart, which calls this method again, so the
     * heart pulses with a 5 s gap until resetState stops it.
     */
    private void setHeartAnimating(Boolean start) {
        if (heartAnimation != null) {
            // Clearing a running animation fires its end, which would queue another restart.
            heartAnimation.setAnimationListener(null);
        }
        heartImage.clearAnimation();
        heartAnimation = null;
        if (start) {
            heartAnimation = AnimationUtils.loadAnimation(activity, R.anim.scale_match_heart);
            heartImage.setAnimation(heartAnimation);
            heartAnimation.start();
            heartAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    heartImage.clearAnimation();
                    uiHandler.sendEmptyMessageDelayed(msgHeartRestart, 5000);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.active = true;
        }

        if (!this.isHidden()) {
            if (uiHandler != null) {
                paused = false;
                // Restarts the search only when a previous search has run and nothing is
                // connecting. For example, after a pause, which clears connecting, a resume sends
                // a new search; the first resume after creation does not, because searchStarted is
                // still true.
                if (!connecting && !searchStarted) {
                    uiHandler.sendEmptyMessage(msgSearch);
                }
                progress = 0;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (activity != null) {
            activity.active = false;
        }

        // Hidden state is handled in onHiddenChanged, so a hidden screen only marks the host
        // inactive.
        if (!this.isHidden()) {
            paused = true;
            connecting = false;
            if (activity != null && activity.liveRtc != null) {
                // Sends action 3 with target 7 for the current channel, then leaves the room, so a
                // paused user does not stay matched.
                MatchNetControl.getInstance().sendAction(matchInfo, "0",
                    3, activity.liveRtc.channelId, 7, new
                        AsyncActionCallback() {
                            @Override
                            public void onResult(final int resultType, final Object returnValue) {
                            }
                        });
                activity.liveRtc.matchC.leave();
            }
        }
    }


    /**
     * Action -1 skips the network call and only leaves the room and restarts the search. Callers
     * use (3, 0) for a timeout or a close-type notice, (4, -1) for skip and (-1, -1) when the
     * partner has already left.
     */
    public final void endMatch(int action, int target) {
        if (action!= -1) {
            MatchNetControl.getInstance().sendAction(matchInfo, "0",
                action, activity.liveRtc.channelId, target, new
                    AsyncActionCallback() {
                        @Override
                        public void onResult(final int resultType, final Object returnValue) {
                        }
                    });
        }
        activity.liveRtc.matchC.leave();
        MatchLiveAnimationControl.getInstance().startRotatingText(false, pageText, loadingPages);
        uiHandler.sendEmptyMessage(msgSearch);
    }

    public void onEventMainThread(MtachSuccessMsg msg) {
        // connecting is cleared before the early returns, so onResume can restart a search even
        // when this notice is ignored.
        this.connecting = false;
        if (null == msg) return;
        // While a match is showing, further success notices are ignored.
        if (activity.liveRtc.muted) {
            return; // 已经匹配中
        }
        if (paused) {
            return;
        }

        new StringBuilder("我自己的KEY---").append(activity.liveRtc.channelId).append("----------收到的---------").append(msg
            .getVersion()).append("--房间ID---").append(msg.getRoomid());
        LogHelper.d("Match", "MatchSuccess::My-key--" + activity.liveRtc.channelId + "---Accept-key--" + msg
            .getVersion() + "--RoomId::" + msg.getRoomid());
        // Only a notice whose version equals this screen's channelId, ignoring case, is taken as a
        // match for this request.
        if (activity.liveRtc.channelId.equalsIgnoreCase(msg.getVersion())) {
            matchInfo = new MatchInfo(msg.getLogo(), "", msg.getFromid(), msg.getCountry(), msg.getSex(), msg
                .getRoomid(), msg.getAge());
            activity.liveRtc.matchInfo = matchInfo;
            // 收到匹配成功的消息
            Message startMsg = new Message();
            startMsg.what = msgMatched;
            startMsg.obj = matchInfo;
            uiHandler.sendMessage(startMsg);
        } else {
            // A success for another key queues a new tend request 3 s later.
            uiHandler.sendEmptyMessageDelayed(msgRequest, 3000);
        }
    }

    public void onEventMainThread(MatchActionMsg msg) {
        this.connecting = false;
        if (null == msg) return;
        if (paused) {
            return;
        }
        // getType must hold a decimal integer string; Integer.parseInt throws on anything else.
        switch (Integer.parseInt(msg.getType())) {
            case 2:
                break;
            case 4:
                this.endMatch(-1, -1); // 对方已经退出，这里不再发送消息
                Toast.makeText(activity, R.string.match_other_left, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                // Type 3 sends action 3 with target 0 and then returns to searching.
                this.endMatch(3, 0);
                Toast.makeText(activity, R.string.match_other_left, Toast.LENGTH_SHORT).show();
                break;
            case 7:
                // Type 7 counts only when it is addressed to the signed-in user, ignoring case,
                // and only during a match; it then marks the call connected and lets the activity
                // start when ready.
                if (msg.getToid().equalsIgnoreCase(AccountManager.getInstance().getUid())) {
                    if (activity.liveRtc.muted) { // 设置connected为true，同时开始匹配
                        activity.liveRtc.connected = true;
                        activity.startMatchIfReady();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(MtachFaildMsg msg) {
        // No null check is made on msg here, unlike the other two notice handlers.
        this.connecting = false;
        if (paused) {
            return;
        }

        new StringBuilder("失败消息我自己的KEY-").append(activity.liveRtc.channelId).append("-收到的-").append(msg.getVersion());
        Handler localHandler = uiHandler;
        // Both branches use the same handler, so whether or not the key matches, a new tend
        // request is queued 3 s later.
        if (activity.liveRtc.channelId.equalsIgnoreCase(msg.getVersion())) {
            localHandler = uiHandler;
        }
        localHandler.sendEmptyMessageDelayed(msgRequest, 3000);
    }

    // 显示匹配倾向的提示框，确认后关闭页面
    private void showTendDialog(String message) {
        // Only one tend dialog is shown at a time; an old dialog that is no longer showing is
        // replaced.
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                return;
            }
            alertDialog = null;
        }
        MyAlertDialog.Builder builder = new MyAlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.cash_dialog_bottom_confirm_str, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing active before finish keeps a pending matched step from starting the
                // room.
                active = false;
                activity.finish();
                alertDialog = null;
            }
        });
        alertDialog = builder.create();
        // The dialog cannot be dismissed with back, so confirming is the only way out, and
        // confirming closes the activity.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }
}

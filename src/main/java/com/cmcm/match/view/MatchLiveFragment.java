/*
 * Runs the live video chat page of a match: a 15-second countdown, a like exchange between both
 * sides, and every way the chat can end. The page takes its RTC session and the partner's
 * MatchInfo from the hosting MatchActivity. initMatch resets the page each time it is shown. The
 * stage field counts likes: an own like tap or a partner like message received over EventBus
 * raises it, and updateStageView redraws for the new value. At stage 2 the countdown stops and the
 * partner's profile appears. A countdown that runs out first, a close or pass tap, or a partner's
 * end message all go through endMatch, which notifies the server, tells the activity which page to
 * show, reports statistics and leaves the channel.
 */
package com.cmcm.match.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.match.MatchLiveAnimationControl;
import com.cmcm.match.MatchReport;
import com.cmcm.match.control.MatchLiveRtc;
import com.cmcm.match.message.MatchInfo;
import com.cmcm.match.message.MatchNetControl;
import com.cmcm.match.message.msg.MatchActionMsg;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.dialog.AnchorDialog;
import com.cmcm.user.dialog.AnchorDialogCacheManager;
import com.cmcm.user.dialog.DialogUtils;
import com.cmcm.user.dialog.FollowCommonManager;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.RoundImageView;
import com.cmcm.util.UIUtil;
import com.cmcm.view.LowMemImageView;
import com.ixvatra.security.util.MyAlertDialog;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

import de.greenrobot.event.EventBus;

/**
 * Acts as the click listener for all of its buttons, so onClick tells them apart by view id.
 */
public class MatchLiveFragment extends BaseFra implements View.OnClickListener {
    /**
     * Set in onCreate from getActivity() and cleared in onDestroy. Click, event and animation code
     * reaches the live session through activity.liveRtc, so it relies on the page being attached.
     */
    MatchActivity activity;
    /**
     * The activity's stateHandler. endMatch sends it an empty message, 5 or 0, that selects the
     * page to show next.
     */
    private Handler handler;
    /**
     * Cached from activity.liveRtc in onCreate. initMatch fetches it again if it is still null.
     */
    private MatchLiveRtc rtc;
    /**
     * The partner's data, reloaded from rtc.matchInfo by each initMatch and replaced by
     * showMatchInfo. Its uid decides which incoming MatchActionMsg events this page acts on.
     */
    private MatchInfo matchInfo;
    /**
     * Created once in onCreateView and replaced on every title tap. onDestroy dismisses whichever
     * instance is current.
     */
    private AnchorDialog anchorDialog;

    /**
     * Inflated only once. Later onCreateView calls return the same view, so views are looked up
     * and listeners are set only on the first call.
     */
    private View rootView;

    LowMemImageView closeButton;
    private LowMemImageView likeButton;
    private LowMemImageView reportButton;
    private RelativeLayout userTitleLayout;
    private LinearLayout noLikeInfoLayout;
    private TextView inviteText;
    private LowMemImageView matchCloseButton;
    private LowMemImageView passButton;

    private TextView ageText;
    private TextView cityText;
    /**
     * A hint that fades in and out after the close button has moved away at stage 2.
     */
    TextView twoLikeHint;
    private TextView firstToText;
    private TextView twoToText;

    private TextView nameText;
    private TextView userCityText;

    private RoundImageView headImage;

    private ImageView numberFront;
    private ImageView numberBack;
    private View bigNumberLayout;
    private View smallNumberLayout;
    private TextView bigNumberText;

    private LowMemImageView animView;
    private LowMemImageView oneAnimView;
    private TextView oneText;

    /**
     * Non-null while the match_close confirmation is open, which stops a second tap from building
     * another one. Each button, the dismiss listener and cancelPending reset it to null.
     */
    MyAlertDialog closeDialog;
    /**
     * The first-time confirmation for close or pass. Like closeDialog, it is non-null only while
     * showing.
     */
    MyAlertDialog liveCloseDialog;

    /**
     * Set by the first like tap and used to block repeat taps. Together with otherLiked it picks
     * the request type passed to endMatch: 4 instead of 3, or 6 instead of 5, when both sides
     * liked.
     */
    boolean liked = false;
    /**
     * Set when the partner's like message (type 1) arrives.
     */
    boolean otherLiked = false;
    /**
     * Set by stopCountdown and cleared by startCountdown. A tick message already being handled
     * returns early while it is set.
     */
    private boolean countdownStopped = false;

    /**
     * Counts likes received in this match. It starts at 0, each side's like adds one, and 2 means
     * a mutual like, e.g. own tap 0→1, then the partner's message 1→2.
     */
    private int stage = 0;

    /**
     * The one-second pulse of the countdown digit. It is configured once in onCreateView and
     * restarted on each tick from 5 down to 0. onDestroy cancels it and sets it to null.
     */
    private AnimatorSet animatorSet = new AnimatorSet();

    /**
     * Indexed by the remaining seconds. Only ticks from 5 to 0 read it, so the index stays within
     * 0..5.
     */
    private int[] numberImages = new int[]{R.drawable.number_0, R.drawable.number_1, R.drawable.number_2, R.drawable.number_3
            , R.drawable.number_4, R.drawable.number_5};

    /**
     * Created with the fragment and bound to the Looper of the constructing thread. Each message
     * with what 1 carries the remaining seconds in arg1 and schedules the next one with arg1 - 1 a
     * second later.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public final void handleMessage(final Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    // stopCountdown removes queued ticks, but this still drops any tick handled
                    // after the stop.
                    if (countdownStopped) {
                        return;
                    }
                    // Two-digit values, e.g. arg1 15 shows "00:15", using the big text layout.
                    if (message.arg1 > 9) {
                        bigNumberLayout.setVisibility(View.VISIBLE);
                        smallNumberLayout.setVisibility(View.GONE);
                        bigNumberText.setText("00:" + message.arg1);
                    } else if (message.arg1 > 5) {
                        bigNumberText.setText("00:0" + message.arg1);
                    } else if (message.arg1 <= 5 && message.arg1 >= 0) {
                        smallNumberLayout.setVisibility(View.VISIBLE);
                        bigNumberLayout.setVisibility(View.GONE);
                        numberBack.setImageResource(numberImages[message.arg1]);
                        numberFront.setImageResource(numberImages[message.arg1]);
                        animatorSet.start();
                    }
                    // Ticks continue down to 0. One second after 0, a tick with arg1 -1 arrives.
                    // It matches no display branch and calls stopCountdown. Counting from the
                    // first tick at 15, that happens about 16 seconds after startCountdown.
                    if (message.arg1 >= 0) {
                        // A fresh Message is obtained because the Handler recycles the delivered
                        // one after handleMessage returns.
                        final Message message1 = Message.obtain();
                        message1.arg1 = message.arg1 - 1;
                        message1.what = 1;
                        countdownHandler.sendMessageDelayed(message1, 1000);
                    } else {
                        stopCountdown();
                    }
            }
        }
    };

    /**
     * Stops EventBus delivery and clears pending countdown work and dialogs before dropping
     * references. Afterwards animatorSet is null, which is why stopCountdown checks it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        cancelPending();
        if (handler != null) {
            handler = null;
        }
        if (activity != null) {
            activity = null;
        }
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }
        if (anchorDialog != null) {
            anchorDialog.dismiss();
            anchorDialog = null;
        }
    }

    /**
     * Builds the view on the first call only. It binds the views, wires the clicks, sets up the
     * countdown pulse, starts the match through initMatch and registers for partner actions. The
     * anchorDialog here uses the activity captured in onCreate, which runs first.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_match_live, container, false);

            closeButton = (LowMemImageView) rootView.findViewById(R.id.match_live_close);
            likeButton = (LowMemImageView) rootView.findViewById(R.id.match_live_like);
            reportButton = (LowMemImageView) rootView.findViewById(R.id.match_report);
            userTitleLayout = (RelativeLayout) rootView.findViewById(R.id.user_title);
            noLikeInfoLayout = (LinearLayout) rootView.findViewById(R.id.match_live_lin_nolikeinfo);
            inviteText = (TextView) rootView.findViewById(R.id.like_txt_invite);
            matchCloseButton = (LowMemImageView) rootView.findViewById(R.id.match_close);
            passButton = (LowMemImageView) rootView.findViewById(R.id.match_live_pass);

            ageText = (TextView) rootView.findViewById(R.id.user_age);
            cityText = (TextView) rootView.findViewById(R.id.user_city);
            twoLikeHint = (TextView) rootView.findViewById(R.id.match_twolike_hint);
            firstToText = (TextView) rootView.findViewById(R.id.match_first_to);
            twoToText = (TextView) rootView.findViewById(R.id.match_two_to);

            nameText = (TextView) rootView.findViewById(R.id.like_user_name);
            userCityText = (TextView) rootView.findViewById(R.id.like_user_city);

            headImage = (RoundImageView) rootView.findViewById(R.id.like_img_user_head);

            numberBack = (ImageView) rootView.findViewById(R.id.number_back);
            numberFront = (ImageView) rootView.findViewById(R.id.number_front);
            bigNumberText = (TextView) rootView.findViewById(R.id.number_big);
            bigNumberLayout = rootView.findViewById(R.id.layout_number_big);
            smallNumberLayout = rootView.findViewById(R.id.layout_number_small);

            animView = (LowMemImageView) rootView.findViewById(R.id.match_live_ani);
            oneAnimView = (LowMemImageView) rootView.findViewById(R.id.match_live_one_ani);
            oneText = (TextView) rootView.findViewById(R.id.match_live_one_text);

            anchorDialog = new AnchorDialog(activity, new ExclusiveDialogBaseManager.ExclusiveDialogLock());

            matchCloseButton.setOnClickListener(this);
            closeButton.setOnClickListener(this);
            likeButton.setOnClickListener(this);
            reportButton.setOnClickListener(this);
            inviteText.setOnClickListener(this);
            passButton.setOnClickListener(this);
            userTitleLayout.setOnClickListener(this);

            // The pulse grows the front digit from 1.0 to 2.5 in scale and fades it from 1.0 to
            // 0.5 over 1000 ms, matching the one-second tick.
            if (!UIUtil.isAnyNull(new View[]{numberFront})) {
                final ObjectAnimator objectScaleXFront = ObjectAnimator.ofFloat(numberFront, View.SCALE_X, 1.0f, 2.5f);
                final ObjectAnimator objectScaleYFront = ObjectAnimator.ofFloat(numberFront, View.SCALE_Y, 1.0f, 2.5f);
                final ObjectAnimator objectAlphaFront = ObjectAnimator.ofFloat(numberFront, View.ALPHA, 1.0f, 0.5f);
                animatorSet.playTogether(objectScaleXFront, objectScaleYFront, objectAlphaFront);
                animatorSet.setDuration(1000);
            }

            // Resets the flags and stage, draws stage 0 and starts the countdown from 15.
            initMatch();
            // Shown at once (added, so no onHiddenChanged), the page takes the partner's actions from here.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        }

        return rootView;
    }

    /**
     * Pairs with the registration in onCreateView. Showing the page again re-registers and
     * restarts the match from stage 0 with a fresh countdown. Hiding it unregisters and drops
     * pending ticks, the timeout end and open dialogs.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            EventBus.getDefault().register(this);
            initMatch();
        } else {
            EventBus.getDefault().unregister(this);
            cancelPending();
        }
    }

    /**
     * Fetches rtc lazily if onCreate did not get it. Only when both the activity and rtc exist
     * does it reset stage, liked and otherLiked, redraw and start the countdown. Otherwise nothing
     * starts.
     */
    private void initMatch() {
        if (activity != null && rtc == null) {
            rtc = activity.liveRtc;
        }

        if (activity != null && rtc != null) {
            matchInfo = rtc.matchInfo;
            stage = 0;
            liked = false;
            otherLiked = false;
            updateStageView();
            startCountdown();
        }
    }

    /**
     * Ticks and the delayed timeout check from stopCountdown share countdownHandler, so
     * removeCallbacksAndMessages(null) drops both. Cancelling a dialog also clears its field
     * through its own dismiss listener.
     */
    private void cancelPending() {
        if (countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
        }
        if (closeDialog != null) {
            closeDialog.cancel();
            closeDialog = null;
        }
        if (liveCloseDialog != null) {
            liveCloseDialog.cancel();
            liveCloseDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs before onCreateView, so the activity, its stateHandler, rtc and the partner's matchInfo
     * are cached before any view or dialog is built.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MatchActivity) getActivity();
        if (activity != null) {
            handler = activity.stateHandler;
            rtc = activity.liveRtc;
        }
        if (rtc != null) {
            matchInfo = rtc.matchInfo;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.match_close:
                // Ends with page 0. The request type is 4 if both sides liked and 3 otherwise.
                if (closeDialog == null) {
                    MyAlertDialog.Builder builder1 = new MyAlertDialog.Builder(activity);
                    builder1.setMessage(R.string.match_live_close);
                    builder1.setPositiveButton(R.string.match_close_t, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (otherLiked && liked) {
                                endMatch(3, 0, 4);
                            } else {
                                endMatch(3, 0, 3);
                            }
                            closeDialog = null;
                        }
                    });
                    builder1.setNegativeButton(R.string.match_close_f, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            closeDialog = null;
                        }
                    });
                    closeDialog = builder1.create();
                    closeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            closeDialog = null;
                        }
                    });
                    closeDialog.show();
                }
                break;
            case R.id.match_report:
                // A report is a chain. The report dialog returns code 1 with the reason string as
                // arg. The reason is posted as a comment on the partner's video, and on success
                // action 6 is sent. The toast is posted to the main thread and shown whatever
                // result that last send returns.
                DialogUtils.createReportDialog(activity, DialogUtils.TYPE_PRIMARY, false, new AsyncActionCallback() {
                    @Override
                    public void onResult(int code, Object arg) {
                        if (code != 1) {
                            return;
                        }

                        NetVideoStatUtils.postDefaultVideoComment(matchInfo.videoId, AccountManager.getInstance().getUid(), matchInfo.uid, (String) arg, matchInfo.videoId, new AsyncActionCallback() {
                            @Override
                            public void onResult(int code, Object arg) {
                                if (code != 1) {
                                    return;
                                }
                                MatchNetControl.getInstance().sendAction(matchInfo, "0", 6, activity.liveRtc.channelId, -1, new AsyncActionCallback() {
                                    @Override
                                    public void onResult(int code, Object arg) {
                                        MainThreadHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity, R.string.match_live_report, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                });

                            }
                        });
                    }
                }).show();
                break;
            case R.id.user_title:
                // A new dialog is built on every tap: the partner's card (name and avatar from the
                // match), outside a live room, with the own uid as host. The invite text is shown
                // or hidden to match follow changes made inside it.
                anchorDialog = new AnchorDialog(activity, new ExclusiveDialogBaseManager.ExclusiveDialogLock());

                // The follow callback is posted to the main thread before it touches inviteText.
                anchorDialog.followChangedCallback = new AnchorDialog.FollowStatusCallback() {
                    @Override
                    public void onFollowChanged(String uid, final boolean isFollow) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                inviteText.setVisibility(isFollow ? View.GONE : View.VISIBLE);
                            }
                        });
                    }
                };
                // showDetailed returns the dialog to show, or null, in which case nothing is
                // shown.
                Dialog cardDialog = anchorDialog.showDetailed(new AnchorDialogCacheManager(), matchInfo.uid, "",
                        AccountManager.getInstance().getUid(), matchInfo.name, matchInfo.avatarUrl, false, false);
                if (cardDialog != null) {
                    cardDialog.show();
                }
                break;
            case R.id.like_txt_invite:
                // A successful follow hides the invite text and sends action 5. A failure leaves
                // the invite text visible.
                FollowCommonManager.follow(matchInfo.uid, true, new FollowCommonManager.FollowCommonCallBack() {
                    @Override
                    public void onSuccess(Object argOb, boolean isToFollow) {
                        MainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                inviteText.setVisibility(View.GONE);
                            }
                        });
                        MatchNetControl.getInstance().sendAction(matchInfo, "0", 5, MatchLiveFragment.this.activity.liveRtc.channelId, -1, new AsyncActionCallback() {
                            @Override
                            public void onResult(int errCode, Object object) {
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                    }

                });

                break;
            // Close and pass act the same way. Only while the stored match_live_close value is 0
            // does the tap ask for confirmation first. Any other value ends the match at once with
            // page 5.
            case R.id.match_live_close:
            case R.id.match_live_pass:
                boolean firstGuide = ConfigManager.getInstance().getInt("match_live_close", 0) == 0;
                if (firstGuide) {
                    if (liveCloseDialog == null) {
                        MyAlertDialog.Builder builder1 = new MyAlertDialog.Builder(activity);
                        builder1.setMessage(R.string.match_live_close_dialog);
                        builder1.setPositiveButton(R.string.match_close_t, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The skip is reported with the elapsed chat time before the match
                                // ends. The request type is 6 if both sides liked and 5 otherwise.
                                MatchReport.getInstance().reportSkip(activity.liveRtc.getElapsedTime());
                                if (otherLiked && liked) {
                                    endMatch(3, 5, 6);
                                } else {
                                    endMatch(3, 5, 5);
                                }
                                liveCloseDialog = null;
                            }
                        });
                        builder1.setNegativeButton(R.string.match_close_f, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                liveCloseDialog = null;
                            }
                        });
                        liveCloseDialog = builder1.create();
                        liveCloseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                liveCloseDialog = null;
                            }
                        });
                        liveCloseDialog.show();
                    }
                    // The flag is saved as soon as the dialog opens, whatever the user picks. Even
                    // after choosing the negative button, the next close or pass tap ends the
                    // match directly.
                    ConfigManager.getInstance().saveInt("match_live_close", 1);
                } else {
                    MatchReport.getInstance().reportSkip(activity.liveRtc.getElapsedTime());
                    if (otherLiked && liked) {
                        endMatch(3, 5, 6);
                    } else {
                        endMatch(3, 5, 5);
                    }
                }
                break;
            // Only the first tap counts. If the partner has already liked, the stage++ here
            // reaches 2 and updateStageView shows the mutual match before action 1 is sent.
            case R.id.match_live_like:
                if (liked) return;
                MatchReport.getInstance().reportLike(activity.liveRtc.getElapsedTime());
                liked = true;
                stage++;
                updateStageView();
                MatchNetControl.getInstance().sendAction(matchInfo, "0", 1, activity.liveRtc.channelId, -1, new AsyncActionCallback() {
                    @Override
                    public void onResult(int errCode, Object object) {
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * why is sent as the action type along with the elapsed time as a string. page picks the
     * state-handler message: 5 or 0 are sent and any other value sends nothing. requestMsgType is
     * passed through to the server. Timeouts and the partner's type 2 use why 2, and close, pass
     * and partner leaves use why 3.
     */
    final void endMatch(int why, int page, int requestMsgType) {
        // Clears queued ticks and any pending timeout check, so the countdown cannot end this
        // match a second time.
        countdownHandler.removeCallbacksAndMessages(null);
        MatchNetControl.getInstance().sendAction(matchInfo, "" + activity.liveRtc.getElapsedTime(), why, activity.liveRtc.channelId, requestMsgType, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object object) {
            }
        });
        if (page == 5) {
            handler.sendEmptyMessage(5);
        } else if (page == 0) {
            handler.sendEmptyMessage(0);
        }
        LogHelper.d("Match", "MatchEnd::WHY" + why + "---ToPage--" + page);
        // The chat end is reported with the released flag, which stage 2 set to true, before the
        // flag is reset and the channel is left.
        MatchReport.getInstance().reportChatEnd(activity.liveRtc.released, activity.liveRtc.getElapsedTime());
        MatchReport.getInstance().reportMatchQuality(activity.liveRtc.getMatchQuality());
        activity.liveRtc.released = false;
        activity.liveRtc.matchC.leave();
    }


    /**
     * Does nothing before the views are bound or while matchInfo is null. Stage 0 shows the
     * partner's age and city. Stage 1 shows who liked. Stage 2 reveals the partner's profile and
     * swaps close for pass.
     */
    private void updateStageView() {
        if (userTitleLayout == null || noLikeInfoLayout == null) return;
        if (matchInfo == null) {
            return;
        }
        switch (stage) {
            case 0:
                noLikeInfoLayout.setVisibility(View.VISIBLE);
                userTitleLayout.setVisibility(View.GONE);
                likeButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                passButton.setVisibility(View.INVISIBLE);
                likeButton.setImageResource(R.drawable.live_match_like_ico);
                passButton.setClickable(false);
                // The first-like guide is shown this time, and match_live_like_guide is saved as 1
                // while the hint hides itself after 3 seconds.
                if (ConfigManager.getInstance().isMatchLiveLikeGuide()) {
                    ConfigManager.getInstance().saveInt("match_live_like_guide", 1);
                    firstToText.setVisibility(View.VISIBLE);
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            firstToText.setVisibility(View.GONE);
                        }
                    }, 3000);
                } else {
                    firstToText.setVisibility(View.GONE);
                }
                // The labels come from resources and get the partner's values appended after a
                // space, e.g. the age label, a space, then the age.
                String ageString = activity.getResources().getString(R.string.match_ready_age);
                String cityString = activity.getResources().getString(R.string.match_ready_from);
                ageText.setText(ageString + " " + matchInfo.age);
                cityText.setText(cityString + " " + matchInfo.city);
                break;
            case 1:
                // Stage 1 is reached by exactly one like, so liked tells whose it was: own means
                // the "my" text; otherwise a gender of "1" picks the "his" text and any other
                // value picks "her".
                if (liked) {
                    MatchLiveAnimationControl.getInstance().playFirstListAnimation(likeButton);
                    if (ConfigManager.getInstance().isMatchLiveLikeGuideTwo()) {
                        firstToText.setVisibility(View.GONE);
                        ConfigManager.getInstance().saveInt("match_live_like_guide_two", 1);
                        twoToText.setVisibility(View.VISIBLE);
                        twoToText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                twoToText.setVisibility(View.GONE);
                            }
                        }, 2000);
                    }
                    oneText.setText(R.string.match_live_my);
                } else {
                    if ("1".equalsIgnoreCase(matchInfo.gender)) {
                        oneText.setText(R.string.match_live_his);
                    } else {
                        oneText.setText(R.string.match_live_her);
                    }
                }
                MatchLiveAnimationControl.getInstance().playHeartAnimation(null, oneAnimView, oneAnimView, activity);
                MatchLiveAnimationControl.getInstance().playHeartAnimation(oneText, null, oneText, activity);
                break;
            case 2:
                // Both sides liked, so the countdown stops. Its delayed check finds stage 2 and
                // does not end the match.
                stopCountdown();
                noLikeInfoLayout.setVisibility(View.GONE);
                userTitleLayout.setVisibility(View.VISIBLE);

                // The callback fires when the like button's second animation is done. Only then do
                // pass and the close-button move start.
                MatchLiveAnimationControl.getInstance().playSecondListAnimation(likeButton, new AsyncActionCallback() {
                    @Override
                    public void onResult(int code, Object arg) {
                        passButton.setVisibility(View.VISIBLE);
                        passButton.setClickable(true);
                        // Move the close button aside and fade in the pass button and the hint
                        if (!UIUtil.isAnyNull(new View[]{twoLikeHint})) {
                            likeButton.setVisibility(View.GONE);
                            passButton.setVisibility(View.VISIBLE);
                            passButton.setAlpha(0);
                            // A local set that shadows the field, so the countdown pulse is not
                            // affected.
                            final AnimatorSet animatorSet = new AnimatorSet();
                            float xButton = closeButton.getX();
                            // Moves close left by its own x plus 24 dp, past the left edge, and 36
                            // dp down. For example, at x 300 px and 3 px per dp that is -372 px.
                            final ObjectAnimator objectCloseX = ObjectAnimator.ofFloat(closeButton, View.TRANSLATION_X, -(xButton + DimenUtils.dpToPx(24.0f)));
                            final ObjectAnimator objectCloseY = ObjectAnimator.ofFloat(closeButton, View.TRANSLATION_Y, DimenUtils.dpToPx(36.0f));
                            final ObjectAnimator objectCloseAlpha = ObjectAnimator.ofFloat(closeButton, View.ALPHA, 1.0f, 0.0f);
                            final ObjectAnimator objectCloseScaleX = ObjectAnimator.ofFloat(closeButton, View.SCALE_X, 0.5f);
                            final ObjectAnimator objectCloseScaleY = ObjectAnimator.ofFloat(closeButton, View.SCALE_Y, 0.5f);
                            // The five values are evenly spaced over 1000 ms. Pass stays invisible
                            // for the first half, reaches 0.2 at 750 ms and full at the end.
                            final ObjectAnimator objectPassAlpha = ObjectAnimator.ofFloat(passButton, View.ALPHA, 0.0f, 0.0f, 0.0f, 0.2f, 1.0f);
                            // The hint rises to full opacity and back to 0 over 2000 ms. It starts
                            // only when the close animation ends.
                            final ObjectAnimator objectHintAlphaX = ObjectAnimator.ofFloat(twoLikeHint, View.ALPHA, 0.0f, 0.8f, 1.0f, 0.8f, 0.0f);

                            objectHintAlphaX.setDuration(2000);


                            animatorSet.playTogether(objectCloseX, objectCloseY, objectCloseAlpha, objectCloseScaleX, objectCloseScaleY, objectPassAlpha);
                            animatorSet.setDuration(1000);
                            animatorSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(final Animator animation) {
                                    super.onAnimationEnd(animation);
                                    closeButton.setVisibility(View.GONE);
                                    closeButton.setAlpha(1.0f);
                                    closeButton.setScaleX(1.0f);
                                    closeButton.setScaleY(1.0f);
                                    closeButton.setTranslationX(0);
                                    closeButton.setTranslationY(0);
                                    twoLikeHint.setVisibility(View.VISIBLE);
                                    objectHintAlphaX.start();
                                }
                            });
                            animatorSet.start();
                        }
                    }
                });

                // Marks the mutual match. endMatch passes this flag to reportChatEnd and then
                // resets it.
                activity.liveRtc.released = true;
                showMatchInfo();
                MatchLiveAnimationControl.getInstance().playMatchAnimation(animView);
                MatchReport.getInstance().reportMatchSuccess(matchInfo.uid, activity.liveRtc.getElapsedTime());
                break;
            default:
                break;
        }
    }

    /**
     * Fills the partner card from activity.liveRtc.matchInfo and makes it the page's matchInfo.
     * The invite text stays hidden unless the account lookup succeeds and reports no active
     * follow.
     */
    private void showMatchInfo() {
        inviteText.setVisibility(View.GONE);
        final MatchInfo info = activity.liveRtc.matchInfo;

        AccountActionUtil.getAccountInfo(info.uid, new AsyncActionCallback() {

            @Override
            public void onResult(int resultCode, Object object) {
                if (resultCode != 1)
                    return;
                final AccountInfo accountInfo = (AccountInfo) object;
                if (!AccountInfo.isFollowTypeActive(accountInfo.followType)) {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            inviteText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });
        // Concatenating with "" turns a null name or city into the text "null" instead of failing.
        nameText.setText("" + info.name);
        userCityText.setText("" + info.city);

        headImage.loadImage(info.avatarUrl, R.drawable.chat_msg_head_default);
        matchInfo = info;
    }

    /**
     * The onEventMainThread name makes EventBus deliver these on the main thread. Only messages
     * from the partner's uid to the own uid count. Type 1 records the partner's like and name.
     * Type 2 ends the match with why 2. Types 3 and 4 show a toast and end it with why 3. Types 5
     * and 6 are ignored.
     */
    public void onEventMainThread(MatchActionMsg matchActionMsg) {
        if (matchActionMsg == null) return;
        String who = matchActionMsg.getFromid();
        if (who.equalsIgnoreCase(matchInfo.uid)) {
            String me = AccountManager.getInstance().getUid();
            String to = matchActionMsg.getToid();
            if (me.equalsIgnoreCase(to)) {
                int messageType = Integer.parseInt(matchActionMsg.getType());
                switch (messageType) {
                    case 1:
                        activity.liveRtc.matchInfo.name = matchActionMsg.getName();
                        otherLiked = true;
                        stage++;
                        updateStageView();
                        break;
                    case 2:
                        endMatch(2, 5, -1);
                        break;
                    case 3:
                        Toast.makeText(activity, R.string.match_other_left, Toast.LENGTH_SHORT).show();
                        endMatch(3, 5, 0);
                        break;
                    case 4:
                        Toast.makeText(activity, R.string.match_other_left, Toast.LENGTH_SHORT).show();
                        endMatch(3, 5, 0);
                        break;
                    case 5:
                        break;
                    case 6:
                        break;
                }
            }
        }
    }

    /**
     * The first tick, with 15 seconds, is queued at once. countdownStopped is cleared after
     * queuing, but on the handler's own thread that still happens before the tick is handled.
     */
    private void startCountdown() {
        if (countdownHandler == null) {
            return;
        }
        final Message message = Message.obtain();
        message.what = 1;
        message.arg1 = 15;
        countdownHandler.sendMessage(message);
        countdownStopped = false;
    }

    /**
     * Called at stage 2 and when the countdown passes 0. It hides both number layouts, ends the
     * pulse, drops queued ticks and then checks again 2 seconds later. If fewer than two likes
     * have arrived by then, e.g. a timeout at stage 1, the match ends with why 2, page 5 and
     * request 3.
     */
    public final void stopCountdown() {
        smallNumberLayout.setVisibility(View.GONE);
        if (animatorSet != null) {
            animatorSet.end();
        }
        countdownStopped = true;
        // Queued work is removed before the check is posted, so that removal cannot drop the check
        // itself.
        countdownHandler.removeCallbacksAndMessages(null);
        bigNumberLayout.setVisibility(View.GONE);
        countdownHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (stage < 2) {
                    endMatch(2, 5, 3);
                }
            }
        }, 2000);
    }
}

/*
 * Drives a two-faced rank card: a strip of the top three avatars, and a personal card that shows
 * how far the current user's rank moved, with rotation animations flipping between them. A
 * matching query broadcast makes dataLoader run a rank query whose result arrives on handler. The
 * handler fills the avatars, reports a tracer event, stores rank, avatars, account and a baseline
 * time in SharedPreferences, then rebroadcasts so each registered refresher reloads avatars from
 * those prefs. When the stored history shows a rank change, the update card flips in and flips
 * back after 6 seconds unless a click cancels it. The constructor registers a receiver on the
 * context, so unregister must be called when the card goes away.
 */
package com.cmcm.user;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.imageloader.AsyncCircleImageView;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.ranking.activity.ListRankingActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.BO.BodyDanceRankTopBO;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BodyDanceRankTopRefresher {
    public Context context;
    public VideoListDownloadWrapper dataLoader;
    private SharedPreferences prefs;
    private View root;
    public View topView;
    public View updateView;
    private AsyncCircleImageView[] topAvatars;
    private AsyncCircleImageView updateAvatar;
    private ImageView updateArrow;
    private TextView updateText;
    /**
     * Compared with EXTRA_FROM_HOME so a query broadcast only triggers refreshers of the same
     * origin, home or not.
     */
    private boolean fromHome;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_UPDATE_TOP3_AVAVAR":
                    loadTop3Avatars();
                    break;
                case "ACTION_BODY_DANCE_RANK_TOP_QUERY":
                    // A broadcast without the extra counts as from home, so it only reaches
                    // refreshers built with fromHome true.
                    if (intent.getBooleanExtra("EXTRA_FROM_HOME", true) == fromHome) {
                        dataLoader.queryBodyDanceRank(handler);
                    }
                    break;
            }
        }
    };
    /**
     * Created while fields initialise in the constructor, so it posts to the Looper of the thread
     * that builds the refresher, normally the UI thread that owns the views.
     */
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // rank query result
                case 2182:
                    if (msg.obj instanceof BodyDanceRankTopBO) {
                        BodyDanceRankTopBO bo = (BodyDanceRankTopBO) msg.obj;

                        // Shows the three top entries at once with the default icon as
                        // placeholder, before the prefs and broadcast below update other
                        // instances.
                        for (int i = 0; i < 3; i++) {
                            topAvatars[i].loadImage(bo.getItemName(i), R.drawable.short_setup_defoult_icn);
                        }

                        // -1 means no rank has been stored yet.
                        int oldRank = prefs.getInt("last_body_dance_rank", -1);
                        int diff = 0;
                        int rank = bo.totalRank;

                        BaseTracerImpl bt = new BaseTracerImpl("shorts_bodydance_board");
                        // rankeffect is 2 when the new number is larger, 1 when smaller and 3 when
                        // equal, and rank carries the absolute gap; diff is set inline for the
                        // change check below. Example: old 10, new 7 gives rankeffect 1, rank 3,
                        // diff -3; with nothing stored, old is -1, so new 5 gives rank 6.
                        bt.put("action", 1).put("rankeffect", rank > oldRank ? 2 : (rank < oldRank ? 1 : 3)).put("rank", Math.abs(diff = rank - oldRank)).report();

                        // Saved before the change check, which therefore relies on the local
                        // oldRank rather than prefs.
                        prefs.edit().putInt("last_body_dance_rank", rank).apply();

                        prefs.edit().putString("rank_top1_avatar", bo.getItemName(0)).apply();
                        prefs.edit().putString("rank_top2_avatar", bo.getItemName(1)).apply();
                        prefs.edit().putString("rank_top3_avatar", bo.getItemName(2)).apply();
                        // Every registered refresher, this one included, reloads its avatars from
                        // the three keys just written.
                        context.sendBroadcast(new Intent("ACTION_UPDATE_TOP3_AVAVAR"));

                        boolean isRankChange = false;

                        AccountInfo account = AccountManager.getInstance().getCurrentAccount();
                        String oldAccount = prefs.getString("last_body_dance_account", "");
                        long oldRankTime = prefs.getLong("last_body_dance_rank_time", 0);

                        // A different account only resets the baseline time and account, so no
                        // change card shows on the first result after switching users.
                        if (!account.uid.equals(oldAccount)) {
                            prefs.edit().putString("last_body_dance_account", account.uid).apply();
                            prefs.edit().putLong("last_body_dance_rank_time", bo.updateTime).apply();
                        } else {
                            // Baseline and new update times are seconds, hence the factor of 1000,
                            // and are compared as UTC calendar days.
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                            df.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                            String oldTimeDay = df.format(new Date(oldRankTime * 1000));
                            String newTimeDay = df.format(new Date(bo.updateTime * 1000));
                            // The first result on a new UTC day only moves the baseline forward; a
                            // change can show only within one day.
                            if (!newTimeDay.equals(oldTimeDay)) {
                                prefs.edit().putLong("last_body_dance_rank_time", bo.updateTime).apply();
                            } else {
                                // Same day: a change shows only if at least 7200 seconds passed
                                // since the baseline and both ranks are known and differ. Example:
                                // baseline 08:00, update 10:30 gives 9000 seconds; rank 10 to 7
                                // sets rankChange -3 and moves the baseline to 10:30.
                                long diffTime = bo.updateTime - oldRankTime;
                                if (diffTime < 7200) {
                                    // less than 2 hours
                                } else if (oldRank == -1 || rank == -1 || rank == oldRank) {
                                    // no previous rank or already update
                                } else {
                                    isRankChange = true;
                                    // Kept in a field so the arrow and text below read the signed
                                    // gap.
                                    rankChange = diff;
                                    prefs.edit().putLong("last_body_dance_rank_time", bo.updateTime).apply();
                                }
                            }
                        }

                        if (isRankChange) {
                            AccountInfo accountInfo = AccountManager.getInstance().getCurrentAccount();
                            updateAvatar.loadImage(accountInfo.headImgUrl, R.drawable.short_setup_defoult_icn);
                            // A negative change, meaning the rank number got smaller, shows the up
                            // arrow; a positive one shows the down arrow.
                            updateArrow.setImageDrawable(context.getResources().getDrawable(rankChange < 0 ? R.drawable.body_dance_rank_up : R.drawable.body_dance_rank_down));
                            updateText.setText(String.valueOf(Math.abs(rankChange)));
                            flipCards(false);
                            // Flips back to the top strip after 6000 ms; the click listener
                            // removes this pending task.
                            handler.postDelayed(autoRefreshTask, 6000);
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Posted by the handler and removed on click, so the card flips back to the top strip either
     * on a timer or by the user.
     */
    Runnable autoRefreshTask = new Runnable() {
        @Override
        public void run() {
            flipCards(true);
        }
    };
    /**
     * Hold the latest flip so the click listener can finish running animations before starting
     * another flip.
     */
    ObjectAnimator inAnimator;
    ObjectAnimator outAnimator;
    private int rankChange;

    public BodyDanceRankTopRefresher(Context context, View v) {
        this(context, v, true);
    }

    public BodyDanceRankTopRefresher(Context context, View v, boolean fromHome) {
        this.context = context;
        dataLoader = new VideoListDownloadWrapper();
        // The package name plus "_preferences" is the same file that
        // PreferenceManager.getDefaultSharedPreferences opens.
        prefs = this.context.getSharedPreferences(new String(this.context.getPackageName() + "_preferences"), Context.MODE_PRIVATE);
        root = v;
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                handler.removeCallbacks(autoRefreshTask);

                // Ending outAnimator runs its onAnimationEnd, which starts inAnimator, so it must
                // be ended first for the check below to finish the whole flip.
                if (outAnimator != null && outAnimator.isRunning()) {
                    outAnimator.end();
                }

                if (inAnimator != null && inAnimator.isRunning()) {
                    inAnimator.end();
                }

                // Resets the card to the top strip before leaving the screen, whatever the network
                // state.
                if (updateView.getVisibility() == View.VISIBLE) {
                    flipCards(true);
                }
                // Without a network only a toast is shown; neither the login nor the ranking
                // screen opens and no click event is reported.
                if (!NetworkUtil.isNetworkAvailable(BodyDanceRankTopRefresher.this.context)) {
                    Toast.makeText(BodyDanceRankTopRefresher.this.context, BodyDanceRankTopRefresher.this.context.getResources().getString(R.string.message_for_network_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(BodyDanceRankTopRefresher.this.context, 0, 1);
                } else {
                    ListRankingActivity.start(BodyDanceRankTopRefresher.this.context, BodyDanceRankTopRefresher.this.fromHome);
                }
                // Click events use action 2 with zero rank fields, in contrast to action 1 for
                // query results.
                BaseTracerImpl bt = new BaseTracerImpl("shorts_bodydance_board");
                bt.put("action", 2).put("rankeffect", 0).put("rank", 0).report();
            }
        });

        topView = root.findViewById(R.id.body_dance_rank_top);
        topAvatars = new AsyncCircleImageView[3];
        topAvatars[0] = (AsyncCircleImageView) topView.findViewById(R.id.body_dance_rank_top_avatar1);
        topAvatars[1] = (AsyncCircleImageView) topView.findViewById(R.id.body_dance_rank_top_avatar2);
        topAvatars[2] = (AsyncCircleImageView) topView.findViewById(R.id.body_dance_rank_top_avatar3);

        updateView = root.findViewById(R.id.body_dance_rank_update);
        // Looked up from root, while the arrow and text are looked up inside updateView.
        updateAvatar = (AsyncCircleImageView) root.findViewById(R.id.body_dance_rank_update_avatar);
        updateArrow = (ImageView) updateView.findViewById(R.id.body_dance_rank_update_arrow);
        updateText = (TextView) updateView.findViewById(R.id.body_dance_rank_update_text);

        this.fromHome = fromHome;
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_UPDATE_TOP3_AVAVAR");
        filter.addAction("ACTION_BODY_DANCE_RANK_TOP_QUERY");
        // Registered on the given context; the receiver keeps this refresher and its views alive
        // until unregister is called.
        this.context.registerReceiver(receiver, filter);
    }

    /**
     * Triggers a query in each registered refresher whose fromHome equals the flag given here.
     */
    public static void sendRankQuery(Context context, boolean fromHome) {
        Intent intent = new Intent("ACTION_BODY_DANCE_RANK_TOP_QUERY");
        intent.putExtra("EXTRA_FROM_HOME", fromHome);
        context.sendBroadcast(intent);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so this
     * must run once per construction.
     */
    public final void unregister() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Reloads avatars from the URLs the handler stored, with the default icon when nothing is
     * there.
     */
    public final void loadTop3Avatars() {
        topAvatars[0].loadImage(prefs.getString("rank_top1_avatar", ""), R.drawable.short_setup_defoult_icn);
        topAvatars[1].loadImage(prefs.getString("rank_top2_avatar", ""), R.drawable.short_setup_defoult_icn);
        topAvatars[2].loadImage(prefs.getString("rank_top3_avatar", ""), R.drawable.short_setup_defoult_icn);
    }

    /**
     * true flips the update card away to show the top strip; false does the reverse.
     */
    final void flipCards(boolean needFlipToTop) {

        final View hideView;
        final View showView;
        if (needFlipToTop) {
            hideView = updateView;
            showView = topView;
        } else {
            hideView = topView;
            showView = updateView;
        }
        // animate the show and hide
        outAnimator = ObjectAnimator.ofFloat(hideView, "rotationX", 0f, 90f);
        outAnimator.setDuration(500);
        // The incoming face swings from -90 to 0 degrees with an overshoot, after the outgoing
        // face has turned 90 degrees edge-on.
        inAnimator = ObjectAnimator.ofFloat(showView, "rotationX", -90f, 0f);
        inAnimator.setInterpolator(new OvershootInterpolator(2));
        inAnimator.setDuration(500);

        outAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationStart(final Animator animation) {

            }

            @Override
            public final void onAnimationEnd(final Animator animation) {
                // The swap happens only at the end of the outgoing half, so a full flip takes 1000
                // ms and only one face is visible at a time.
                hideView.setVisibility(View.GONE);
                inAnimator.start();
                showView.setVisibility(View.VISIBLE);
            }

            @Override
            public final void onAnimationCancel(final Animator animation) {

            }

            @Override
            public final void onAnimationRepeat(final Animator animation) {

            }
        });
        outAnimator.start();
    }
}

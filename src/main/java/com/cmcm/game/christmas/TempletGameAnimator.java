/*
 * Drives a tree-growing mini game overlay: it inflates a tree, star and progress bar into a
 * container on first show, picks per-level frame animations and maps the shared points total onto
 * a per-level progress bar. MyHandler sequences the timed steps by message: a score from a
 * finished flying item plays the star hit and a 300 ms fade-out, which re-arms 5 and 10 minute tip
 * timers, and scheduleAnimation posts the level change once a frame animation has played. The
 * state field gates icon clicks and tryExpand, and a shared dialog lock must be held while a tip
 * is showing. Parabolic animators for six flying items and six stars are built once in the
 * constructor from randomized points.
 */
package com.cmcm.game.christmas;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.view.LowMemImageView;
import com.ralviria.ksyrecordsdk.ParabolaAnimatorUtil;
import com.torrovex.cmvideo.chat.util.ExclusiveDialogBaseManager;

import java.util.Locale;
import java.util.Random;

public class TempletGameAnimator {
    public View tipView;
    public FrameLayout container;
    public TextView label;
    FrameLayout ghostContainer;
    FrameLayout treeViewLayout;
    public ImageView treeImage;
    public ImageView starImage;
    /**
     * Display state: 0 tree not shown, 1 tree shown (set by showTree), 2 minimized (set by the
     * collapse click or by initState); tryExpand and the icon click also handle 3.
     */
    public int state = 0;
    /**
     * When true, onScoreAdded ignores scores and showTree hides the progress bar; MSG_REMOVE_STAR
     * sets it back to false.
     */
    public boolean ended = false;
    /**
     * Marks that the first level-one score has arrived; the first hit at level 1 only sets this
     * instead of playing the star hit.
     */
    public boolean levelOneStarted = false;
    public boolean isCollapsed = false;
    public ProgressBar treeProgress;
    public FrameLayout rootLayout;
    private ImageView snowImage;
    private TextView progressText;
    public IChristmasAnimatorDelegate delegate;
    LowMemImageView minMaxIcon;
    /**
     * Cumulative total that updateProgress splits into bands: 0 to 500 for level 1, 500 to 2500
     * for level 2 and 2500 to 22500 for level 3.
     */
    public int points;
    public int bonusCount;

    public AnimationDrawable treeAnimation;
    public AnimationDrawable starAnimation;

    /**
     * Lock that must be held while a tip is showing; hideTip releases it with this instance as
     * owner.
     */
    private ExclusiveDialogBaseManager.ExclusiveDialogLock dialogLock;

    /**
     * Six parabolic animators for items flying toward the tree; the end listener sets an item's
     * started flag back to true when it lands.
     */
    public AttackFromOtherAnim[] snowflakeAnims;
    private AttackFromOtherAnim[] starAnims;

    public MyHandler handler;
    /**
     * Current level, read by showTree, updateProgress and showBoxIcon; showTree and updateProgress
     * treat a value outside 1 to 3 like level 1.
     */
    public int level;

    /**
     * Restores the minimized state 2 only when the widget is collapsed and the persisted minimize
     * flag is set; every other case starts at 0 so the tree can be expanded.
     */
    public final void initState() {
        if (isCollapsed) {
            boolean isMin = ConfigManager.getInstance().isChristmasMin();
            if (isMin) {
                this.state = 2;
            } else {
                this.state = 0;
            }
        } else {
            this.state = 0;
        }
    }

    /**
     * Runs the game's timed UI steps on the looper of the thread that built the animator; each
     * case below is keyed by msg.what.
     */
    public final class MyHandler extends Handler {
        static final int MSG_MOVE_START_FINISHED = 0;
        static final int MSG_START_FADE_OUT = 1;
        static final int MSG_REMOVE_STAR = 2;
        static final int MSG_SHOW_AUDIENCE_NORMAL_TIP = 3;
        static final int MSG_SHOW_STAY_TIME_TIP = 4;
        static final int MSG_HIDE_TIP = 5;
        static final int MSG_PLAY_NEXT_LEVEL_ANIM = 6;

        MyHandler() {
        }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MOVE_START_FINISHED:
                    int score = msg.arg1;
                    // Every hit except the very first one at level 1 plays the star hit animation.
                    if (level != 1 || levelOneStarted) {
                        // Cancelling the pending fade-out first lets close hits share one hit
                        // animation, e.g. hits at 0 ms and 200 ms fade out together at 500 ms.
                        handler.removeMessages(MSG_START_FADE_OUT);
                        // A new hit animation starts only when none is running, so repeated hits
                        // do not restart it from frame one.
                        if (starAnimation == null) {
                            starImage.setBackgroundResource(R.drawable.templet_hit);
                            starAnimation = (AnimationDrawable) starImage.getBackground();
                            starAnimation.start();
                        }
                        handler.sendEmptyMessageDelayed(MSG_START_FADE_OUT, 300L);
                    } else {
                        levelOneStarted = true;
                    }

                    onScoreAdded(score);
                    break;
                case MSG_START_FADE_OUT:
                    if (starAnimation != null) {
                        starAnimation.stop();
                        starAnimation = null;
                    }
                    if (starImage != null) {
                        starImage.setBackground(null);
                    }
                    // Each finished hit re-arms the idle tips, the normal tip after 5 minutes and
                    // the stay-time tip after 10, cancelling earlier timers so only the latest hit
                    // counts.
                    handler.removeMessages(MSG_SHOW_AUDIENCE_NORMAL_TIP);
                    handler.removeMessages(MSG_SHOW_STAY_TIME_TIP);
                    handler.sendEmptyMessageDelayed(MSG_SHOW_AUDIENCE_NORMAL_TIP, 5 * 60 * 1000L);
                    handler.sendEmptyMessageDelayed(MSG_SHOW_STAY_TIME_TIP, 10 * 60 * 1000L);
                    break;
                case MSG_REMOVE_STAR:
                    // Resets a round: drops the tip and its timers, hides the overlay and icon and
                    // zeroes points and the level-one flag; state returns to 0 only if the overlay
                    // was inflated.
                    ended = false;
                    hideTip();
                    handler.removeMessages(MSG_SHOW_AUDIENCE_NORMAL_TIP);
                    handler.removeMessages(MSG_SHOW_STAY_TIME_TIP);
                    if (ghostContainer != null) {
                        ghostContainer.setVisibility(View.GONE);
                        if (minMaxIcon != null) {
                            minMaxIcon.setVisibility(View.GONE);
                        }
                        state = 0;
                    }
                    points = 0;
                    levelOneStarted = false;
                    break;
                case MSG_SHOW_AUDIENCE_NORMAL_TIP:
                    boolean block = false;
                    if (delegate != null) {
                        block = delegate.isTipBlocked();
                    }
                    // A tip needs the expanded layout, no block from the delegate and the dialog
                    // lock.
                    if (!isCollapsed && !block && isLockAcquired()) {
                        hideTip();
                        // hideTip releases the lock whenever a tip view exists, so the lock is
                        // taken again before the new tip is inflated.
                        if (!isLockAcquired()) {
                            break;
                        }
                        // inflateView attaches the tip layout to rootLayout and looks the tip up
                        // by id within it.
                        tipView = inflateView(R.layout.templet_audience_normal_tip, rootLayout, R.id.audience_normal_tip);
                        TextView content = (TextView) tipView.findViewById(R.id.tip_content);
                        content.setText(R.string.guide_five_tip);
                        // The tip hides itself after 5 seconds unless hideTip runs first and
                        // cancels this message.
                        handler.sendEmptyMessageDelayed(MSG_HIDE_TIP, 5 * 1000L);
                        tipView.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_SHOW_STAY_TIME_TIP:
                    break;
                case MSG_HIDE_TIP:
                    hideTip();
                    break;
                case MSG_PLAY_NEXT_LEVEL_ANIM:
                    int levelTmp = msg.arg1;

                    // The previous tree animation is stopped before its background is swapped.
                    if (treeAnimation != null && treeAnimation.isRunning()) {
                        treeAnimation.stop();
                    }

                    // arg1 is the level given to scheduleAnimation; levels 1 to 3 swap in that
                    // level's frames and only level 1 also arms the idle tip timers, while other
                    // values leave the tree as it is but still refresh the bar.
                    switch (levelTmp) {
                        case 1:
                            treeImage.setBackgroundResource(R.drawable.templet_level1);
                            treeAnimation = (AnimationDrawable) treeImage.getBackground();
                            treeAnimation.start();
                            handler.sendEmptyMessageDelayed(MSG_SHOW_AUDIENCE_NORMAL_TIP, 5 * 60 * 1000L);
                            handler.sendEmptyMessageDelayed(MSG_SHOW_STAY_TIME_TIP, 10 * 60 * 1000L);
                            break;
                        case 2:
                            treeImage.setBackgroundResource(R.drawable.templet_level2);
                            treeAnimation = (AnimationDrawable) treeImage.getBackground();
                            treeAnimation.start();
                            break;
                        case 3:
                            treeImage.setBackgroundResource(R.drawable.templet_level3);
                            treeAnimation = (AnimationDrawable) treeImage.getBackground();
                            treeAnimation.start();
                            break;
                    }
                    updateProgress();
                    break;
            }
        }
    }

    /**
     * Wires the root views and builds all twelve animators; the delegate and lock may be null, and
     * with a null container only the animators are built. It must run on a thread with a Looper,
     * since MyHandler binds to it.
     */
    public TempletGameAnimator(FrameLayout container, boolean isCollapsed,
                               IChristmasAnimatorDelegate delegate, ExclusiveDialogBaseManager.ExclusiveDialogLock lock) {
        this.rootLayout = container;
        this.isCollapsed = isCollapsed;
        this.delegate = delegate;
        this.dialogLock = lock;
        handler = new MyHandler();
        initState();
        if (rootLayout != null) {
            minMaxIcon = (LowMemImageView) rootLayout.findViewById(R.id.min_max_icon);
            // In the collapsed layout the icon toggles between minimized and shown; in the full
            // layout it only shows the box icon.
            if (isCollapsed) {
                minMaxIcon.setImageResource(R.drawable.templet_collapse_arrow);
                minMaxIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // From the shown state a click minimizes: tree and bar are hidden, the
                        // choice is persisted and state becomes 2, but only once showTree has
                        // inflated the overlay.
                        if (state == 1) {
                            hideTip();
                            if (ghostContainer != null) {
                                treeViewLayout.setVisibility(View.GONE);
                                treeProgress.setVisibility(View.GONE);
                                updateProgress();
                                if (minMaxIcon != null) {
                                    if (TempletGameAnimator.this.isCollapsed) {
                                        minMaxIcon.setImageResource(R.drawable.templet_show_arrow);
                                    } else {
                                        showBoxIcon();
                                    }
                                    minMaxIcon.setVisibility(View.VISIBLE);
                                }
                                ConfigManager.getInstance().setChristmasMin(true);
                                state = 2;
                            }
                        } else if (state == 2 || state == 3) {
                            // From state 2 or 3 a click clears the persisted flag and forces the
                            // tree open through tryExpand(true).
                            TempletGameAnimator.this.dismissTree(true);
                        }
                    }
                });
            } else {
                showBoxIcon();
            }
            // The icon starts hidden whichever branch ran; showTree or tryExpand shows it later.
            minMaxIcon.setVisibility(View.GONE);
        }

        initFlyAnims();
        initStarAnims();
    }

    /**
     * Builds six flight paths toward the tree. Start points fall in three horizontal bands, and
     * indices i and i+3 share a band, so items leave in pairs from the same area.
     */
    private void initFlyAnims() {
        snowflakeAnims = new AttackFromOtherAnim[6];
        Random random = new Random();

        PointF[] startPoints = new PointF[6];
        // The collapsed widget measures from the left: bands at 0 to 45dp, 65 to 75dp and 95 to
        // 105dp across, all 80 to 87dp down, so index 4 starts between 65dp and 75dp.
        if (isCollapsed) {
            for (int i = 0; i < startPoints.length; i++) {
                float x, y;
                if (i == 0 || i == 3) {
                    x = random.nextInt(DimenUtils.dpToPx(45));
                    y = random.nextInt(DimenUtils.dpToPx(7)) + DimenUtils.dpToPx(80);
                    startPoints[i] = new PointF(x, y);
                } else if (i == 1 || i == 4) {
                    x = random.nextInt(DimenUtils.dpToPx(10)) + DimenUtils.dpToPx(65);
                    y = random.nextInt(DimenUtils.dpToPx(7)) + DimenUtils.dpToPx(80);
                    startPoints[i] = new PointF(x, y);
                } else {
                    x = random.nextInt(DimenUtils.dpToPx(10)) + DimenUtils.dpToPx(95);
                    y = random.nextInt(DimenUtils.dpToPx(7)) + DimenUtils.dpToPx(80);
                    startPoints[i] = new PointF(x, y);
                }
            }
        } else {
            // The expanded layout measures from the right screen edge: width−115dp to width−95dp,
            // width−85dp to width−65dp, and width minus 0 to 64 raw pixels not passed through
            // dpToPx, all 22 to 29dp down.
            for (int i = 0; i < startPoints.length; i++) {
                float x, y;
                if (i == 0 || i == 3) {
                    x = DimenUtils.getScreenWidth()
                            + random.nextInt(DimenUtils.dpToPx(20)) - DimenUtils.dpToPx(115);
                    y = random.nextInt(DimenUtils.dpToPx(7)) + DimenUtils.dpToPx(22);
                    startPoints[i] = new PointF(x, y);
                } else if (i == 1 || i == 4) {
                    x = DimenUtils.getScreenWidth()
                            + random.nextInt(DimenUtils.dpToPx(20)) - DimenUtils.dpToPx(85);
                    y = random.nextInt(DimenUtils.dpToPx(7)) + DimenUtils.dpToPx(22);
                    startPoints[i] = new PointF(x, y);
                } else {
                    x = DimenUtils.getScreenWidth() - random.nextInt(65);
                    y = random.nextInt(DimenUtils.dpToPx(7)) + DimenUtils.dpToPx(22);
                    startPoints[i] = new PointF(x, y);
                }
            }
        }
        for (int i = 0; i < startPoints.length; i++) {
            PointF start = startPoints[i];
            AttackFromOtherAnim attack = new AttackFromOtherAnim();
            PointF middle;
            PointF end;

            random.nextInt(2);
            // The landing point is 35 to 70dp across and 188 to 193dp down when collapsed, or 95dp
            // to 45dp in from the right edge and 130 to 135dp down when expanded.
            if (isCollapsed) {
                middle = new PointF(random.nextInt(DimenUtils.dpToPx(35))
                        + DimenUtils.dpToPx(35), random.nextInt(
                        DimenUtils.dpToPx(5))
                        + DimenUtils.dpToPx(188));
            } else {
                middle = new PointF(
                        DimenUtils.getScreenWidth()
                                - DimenUtils.dpToPx(95)
                                + random.nextInt(DimenUtils.dpToPx(50)),
                        DimenUtils.dpToPx(130)
                                + random.nextInt(DimenUtils.dpToPx(5)));
            }
            // Middle and end are the same PointF object for every flight path.
            end = middle;

            ParabolaAnimatorUtil parab = ParabolaAnimatorUtil.getInstance();
            attack.animator = parab.createAnimator(start, middle, end);

            snowflakeAnims[i] = attack;
        }
    }

    /**
     * Builds six star paths that all start from one point chosen once, 65dp from the left when
     * collapsed or 57dp from the right edge otherwise, 178 to 183dp down, and end at a fixed spot
     * 145dp down.
     */
    private void initStarAnims() {
        starAnims = new AttackFromOtherAnim[6];
        Random random = new Random();

        PointF startHost;
        if (isCollapsed) {
            startHost = new PointF(DimenUtils.dpToPx(65) ,
                    DimenUtils.dpToPx(178) + random.nextInt(DimenUtils.dpToPx(5)));
        } else {
            startHost = new PointF(DimenUtils.getScreenWidth()
                    - DimenUtils.dpToPx(57), DimenUtils.dpToPx(178)
                    + random.nextInt(DimenUtils.dpToPx(5)));
        }
        for (int i = 0; i < starAnims.length; i++) {
            PointF end, middle;
            AttackFromOtherAnim attack = new AttackFromOtherAnim();
            // Each star gets its own middle, 0 to 35dp right of and 0 to 16dp above the start, so
            // the six arcs differ while sharing both ends; the expanded end lies 52dp in from the
            // right edge.
            if (isCollapsed) {
                middle = new PointF(startHost.x + random.nextInt(DimenUtils.dpToPx(35)),
                        startHost.y - random.nextInt(DimenUtils.dpToPx(16)));
                end = new PointF(DimenUtils.dpToPx(80),
                        DimenUtils.dpToPx(145));
            } else {
                middle = new PointF(startHost.x + random.nextInt(DimenUtils.dpToPx(35)),
                        startHost.y - random.nextInt(DimenUtils.dpToPx(16)));
                end = new PointF(DimenUtils.getScreenWidth()
                        - DimenUtils.dpToPx(57) + DimenUtils.dpToPx(5),
                        DimenUtils.dpToPx(145));
            }
            PointF start = startHost;

            ParabolaAnimatorUtil parab = ParabolaAnimatorUtil.getInstance();
            attack.animator = parab.createAnimator(start, middle, end);

            starAnims[i] = attack;
        }
    }

    /**
     * Returns false when no lock was supplied; otherwise asks the lock for ownership with this
     * instance as owner.
     */
    public final boolean isLockAcquired() {
        return dialogLock != null ? dialogLock.tryLock(this) : false;
    }

    /**
     * Inflates with the application context; since a parent is passed, LayoutInflater attaches the
     * layout to it and returns the parent, so the id lookup searches the whole parent.
     */
    public static View inflateView(int layoutId, ViewGroup parent, int resId) {
        LayoutInflater inflater = LayoutInflater.from(BloodEyeApplication.getInstance().getApplicationContext());
        return inflater.inflate(layoutId, parent).findViewById(resId);
    }

    public final class AttackFromOtherAnim{
        public ValueAnimator animator;
        public boolean started = true;

        AttackFromOtherAnim() {
        }
    }

    /**
     * Returns whether a tip was visible before the call. When a tip view exists it releases the
     * lock, hides and detaches the view and cancels the pending auto-hide; tipView keeps its
     * reference.
     */
    public final boolean hideTip() {
        boolean hideTip = tipView != null && tipView.getVisibility() == View.VISIBLE;
        if (rootLayout != null && tipView != null) {
            if (dialogLock != null) {
                dialogLock.unlock(this);
            }
            tipView.setVisibility(View.GONE);
            rootLayout.removeView(tipView);
            handler.removeMessages(MyHandler.MSG_HIDE_TIP);
        }
        return hideTip;
    }

    /**
     * Clears the persisted minimize flag only on an explicit show, then lets tryExpand decide,
     * with show also serving as its auto flag.
     */
    public final void dismissTree(boolean show) {
        if (show) {
            ConfigManager.getInstance().setChristmasMin(false);
        }
        tryExpand(show);
    }

    public interface IChristmasAnimatorDelegate {
        boolean isTipBlocked();
        Activity getActivity2();
    }

    /**
     * Shows the tree and returns true from states 0 and 3, and from 2 only when auto is set; in
     * state 2 without auto it just shows the arrow, and in state 1 it returns false with no
     * change.
     */
    public final boolean tryExpand(boolean auto) {
        if ((state == 2 && auto) || state == 3 || state == 0) {
            showTree();
            return true;
        } else if (state == 2) {
            if (minMaxIcon != null) {
                minMaxIcon.setImageResource(R.drawable.templet_collapse_arrow);
                minMaxIcon.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    /**
     * Maps points into the current level's band, floored at zero: level 1 shows 0 to 500, level 2
     * points−500 out of 2000, level 3 points−2500 out of 20000. E.g. level 2 with 1200 points
     * shows 700 and "Lv.2   700/2000"; values above max are clamped by the ProgressBar.
     */
    public final void updateProgress() {
        if (treeProgress != null && progressText != null) {
            ViewGroup.LayoutParams lp = treeProgress.getLayoutParams();
            if (level == 1) {
                lp.width = DimenUtils.dpToPx(67);
                treeProgress.setLayoutParams(lp);
                treeProgress.setProgressDrawable(treeProgress.getResources().getDrawable(R.drawable.templet_lv1_progress));

                treeProgress.setMax(500);
                if (points <= 500) {
                    treeProgress.setProgress(points);
                } else {
                    treeProgress.setProgress(500);
                }
            } else if (level == 2) {
                lp.width = DimenUtils.dpToPx(83);
                treeProgress.setLayoutParams(lp);
                treeProgress.setProgressDrawable(treeProgress.getResources().getDrawable(R.drawable.templet_lv1_progress));

                treeProgress.setMax(2000);
                if (points >= 500)
                    treeProgress.setProgress(points - 500);
                else
                    treeProgress.setProgress(0);
            } else if (level == 3) {
                lp.width = DimenUtils.dpToPx(94);
                treeProgress.setLayoutParams(lp);
                treeProgress.setProgressDrawable(treeProgress.getResources().getDrawable(R.drawable.templet_lv1_progress));

                treeProgress.setMax(20000);
                if (points >= 2500) {
                    // At exactly 22500, the top of level 3, the bar drops to 0 and is hidden.
                    if (points == 22500) {
                        treeProgress.setProgress(points - 22500);
                        treeProgress.setVisibility(View.INVISIBLE);
                    } else {
                        treeProgress.setProgress(points - 2500);
                    }
                } else
                    treeProgress.setProgress(0);
            } else {
                // Levels outside 1 to 3 use the level-one band.
                lp.width = DimenUtils.dpToPx(67);
                treeProgress.setLayoutParams(lp);
                treeProgress.setProgressDrawable(treeProgress.getResources().getDrawable(R.drawable.templet_lv1_progress));

                treeProgress.setMax(500);
                if (points > 500) {
                    treeProgress.setProgress(500);
                } else {
                    treeProgress.setProgress(points);
                }
            }
            progressText.setText("Lv." + level + "   " +
                String.format(Locale.US, "%d/%d", treeProgress.getProgress(),
                        treeProgress.getMax()));
            // The label mirrors the bar's visibility, so it disappears with the bar at 22500
            // points.
            progressText.setVisibility(treeProgress.getVisibility());
        }
    }

    /**
     * Inflates the overlay only on the first call, adding it to the ghost_container view and
     * caching its child views; later calls only show it again.
     */
    private void showTree() {
        if (rootLayout != null && ghostContainer == null) {
            ghostContainer = (FrameLayout) rootLayout.findViewById(R.id.ghost_container);

            Context context = BloodEyeApplication.getInstance().getApplicationContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View ghostLayout = inflater.inflate(R.layout.templet_anim_layout, null);
            ghostContainer.addView(ghostLayout);

            treeViewLayout = (FrameLayout) ghostLayout.findViewById(R.id.tree_view_layout);
            treeViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tree taps open the event page, without the country code, only in the
                    // expanded layout.
                    if (isCollapsed == false && delegate != null && delegate.getActivity2() != null) {
                        ActivityAct.openPage(delegate.getActivity2(), "http://www.app.example/activity/2017/ramadan/index.html", false);
                    }
                }
            });
            snowImage = (ImageView) ghostLayout.findViewById(R.id.snow_iv);
            treeImage = (ImageView) ghostLayout.findViewById(R.id.tree_iv);
            starImage = (ImageView) ghostLayout.findViewById(R.id.star_iv);
            treeProgress = (ProgressBar) ghostLayout.findViewById(R.id.tree_progress);
            progressText = (TextView) ghostLayout.findViewById(R.id.tree_progress_text);
        }
        // Needs a root layout; without one nothing is shown, yet state still becomes 1.
        if (ghostContainer != null) {
            ghostContainer.setVisibility(View.VISIBLE);
            treeViewLayout.setVisibility(View.VISIBLE);
            treeProgress.setVisibility(View.VISIBLE);
            snowImage.setVisibility(View.GONE);
            if (level == 1) {
                int p = points;
                treeImage.setBackgroundResource(R.drawable.templet_level1);
            } else if (level == 2) {
                treeImage.setBackgroundResource(R.drawable.templet_level2);
            } else if (level == 3) {
                treeImage.setBackgroundResource(R.drawable.templet_level3);
            } else {
                treeImage.setBackgroundResource(R.drawable.templet_level1);
            }
            AnimationDrawable treeAnimation = (AnimationDrawable) treeImage.getBackground();
            treeAnimation.start();
            starImage.setBackground(null);

            // The bar stays hidden once the top score is reached or the round has ended.
            if (points >= 22500 || ended) {
                treeProgress.setVisibility(View.INVISIBLE);
            }

            if (minMaxIcon != null) {
                // The collapsed layout shows the arrow so the tree can be minimized; the expanded
                // layout hides the icon.
                if (isCollapsed) {
                    minMaxIcon.setImageResource(R.drawable.templet_collapse_arrow);
                    minMaxIcon.setVisibility(View.VISIBLE);
                } else {
                    minMaxIcon.setVisibility(View.GONE);
                }
            }
            updateProgress();
        }
        state = 1;
    }

    /**
     * Sets the same box icon for every level; minMaxIcon must be non-null.
     */
    final void showBoxIcon() {
        switch (level) {
            case 1:
                minMaxIcon.setImageResource(R.drawable.templet_box_icon);
                break;
            case 2:
                minMaxIcon.setImageResource(R.drawable.templet_box_icon);
                break;
            case 3:
                minMaxIcon.setImageResource(R.drawable.templet_box_icon);
                break;
            default:
                minMaxIcon.setImageResource(R.drawable.templet_box_icon);
                break;
        }
    }

    /**
     * Scores are dropped after the round ends or in state 0. The score is only compared with the
     * bar's current progress, and the bar is then redrawn from points, e.g. progress 300 with
     * score 350 triggers a refresh and score 300 does not.
     */
    public final void onScoreAdded(int score) {
        if (ended) {
            return;
        }
        if (state == 0) {
            return;
        }
        if (treeProgress != null && treeProgress.getProgress() < score) {
            // The first qualifying score at level 1 starts the level-one tree animation, stopping
            // any running one first.
            if (level == 1 && !levelOneStarted) {
                levelOneStarted = true;
                if (treeImage != null) {
                    treeImage.setBackgroundResource(R.drawable.templet_level1);
                    if (treeAnimation != null && treeAnimation.isRunning()) {
                        treeAnimation.stop();
                    }
                    treeAnimation = (AnimationDrawable) treeImage.getBackground();
                    treeAnimation.start();
                }
            }
            updateProgress();
        }
    }

    // Posts the next level animation once every frame of the given animation has played.
    public final void scheduleAnimation(AnimationDrawable animation, int level) {
        // Sums the frame durations, e.g. 12 frames of 80 ms give a 960 ms delay before
        // MSG_PLAY_NEXT_LEVEL_ANIM swaps in the given level.
        int duration = 0;
        for (int i = 0; i < animation.getNumberOfFrames(); i++) {
            duration += animation.getDuration(i);
        }
        Message msg = handler.obtainMessage(MyHandler.MSG_PLAY_NEXT_LEVEL_ANIM);
        msg.arg1 = level;
        handler.sendMessageDelayed(msg, duration);
    }

}

/*
 * Shows the signed-in user's level page: a level badge, privilege tiles that unlock at certain
 * levels, and an animated bar for experience earned within the current level. start() packs the
 * current account's cached level and experience into the intent, so onCreate can draw at once
 * through parseIntent and updateViews. onCreate then fetches fresh account info. The result is
 * posted to handler as message 801, which saves the account, overwrites the four level fields and
 * calls updateViews again. updateViews recomputes the experience range before it redraws and
 * restarts the animation. onDestroy sets destroyed and clears pending messages and the animator.
 */
package com.cmcm.user;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.view.LevelView;
import com.cmcm.user.view.MyScrollView;
import com.cmcm.util.CloudConfigDefine;

public class LevelActivity extends BaseActivity implements View.OnClickListener {

    private static String logTag = "LevelTAG";
    /**
     * 当前经验值
     */
    private long currentExp;
    /**
     * 当前等级
     * */
    private long currentLevel;
    /**
     * 下一等级经验值
     */
    private long nextExp;

    /**
     * 当前等级配置的开始经验
     */
    private long startExpForCurrentLevel;

    private ImageView levelImage;
    private TextView levelNumText;
    private TextView effectLockText;
    private ImageView effectBgImage;
    private ImageView messageBgImage;
    private TextView messageLockText;

    private ImageView effectLevelBgImage;
    private TextView effectLevelLockText;
    private ImageView backImage;
    private TextView messageUnlockDescText;
    private LevelView levelView;

    View titleTopLayout;
    private TextView expInfoText;

    /**
     * Experience span of the current level, set by computeExpRange and used to divide the animated
     * value into a bar fraction.
     */
    private long expRangeTotal;
    /**
     * Experience earned above the current level's start, never negative; the bar animates from 0
     * up to this value.
     */
    private long expProgress;
    /**
     * Last fraction given to levelView; it is kept between frames, so a zero span leaves the bar
     * where it was.
     */
    private float progress;

    private ValueAnimator progressAnimator;

    /**
     * Set in onDestroy; the handler checks it so a late fetch result does not redraw views.
     */
    private boolean destroyed;

    @SuppressWarnings("WeakerAccess")
    public static class PageFrom extends BasePageFrom {

    }

    private MyScrollView scrollView;

    /**
     * The current account is read before context is checked, so one must exist even when context
     * is null; with a null context nothing is started.
     */
    public static void start(Context context, byte from) {
        long currentExp = AccountManager.getInstance().getCurrentAccount().mUserExp;
        long nextExp = AccountManager.getInstance().getCurrentAccount().mUserExpForNextLevel;
        long myCurrentLevel = AccountManager.getInstance().getCurrentAccount().mUserLevel;
        long startExpForCurrentLevel = AccountManager.getInstance().getCurrentAccount().mStartExpForCurrentLevel;
        if (context != null) {
            Intent intent = getBaseIntent(context, LevelActivity.class, from);
            intent.putExtra("exp_current", currentExp);
            intent.putExtra("exp_next", nextExp);
            intent.putExtra("level_current", myCurrentLevel);
            intent.putExtra("exp_start_level_current", startExpForCurrentLevel);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
        backImage = (ImageView)findViewById(R.id.backIv);
        backImage.setOnClickListener(this);
        expInfoText = (TextView)findViewById(R.id.expInfo);
        levelNumText = (TextView)findViewById(R.id.levelNumTv);
        effectLockText = (TextView)findViewById(R.id.effectLockTv);
        effectBgImage = (ImageView)findViewById(R.id.effectBgIv);
        messageBgImage = (ImageView)findViewById(R.id.messageBgIv);
        messageLockText = (TextView)findViewById(R.id.messageLockTv);
        messageUnlockDescText = (TextView)findViewById(R.id.messageUnlockDescTv);
        levelImage = (ImageView)findViewById(R.id.levelIv);
        effectLevelBgImage = (ImageView)findViewById(R.id.effectLevelBgIv);
        effectLevelLockText = (TextView)findViewById(R.id.effectLevelLockTv);
        levelView = (LevelView)findViewById(R.id.levelView);
        titleTopLayout = findViewById(R.id.titleTopRl);
        scrollView = (MyScrollView) findViewById(com.cm.crash.R.id.scrollView);
        // Shows the top title bar on the first scroll and fades it in as the page scrolls.
        scrollView.setOnMyScrollChangedListener(new MyScrollView.OnMyScrollChangedListener() {
            @Override
            public void onScrolled(int y) {
                if(titleTopLayout != null) {
                    if(titleTopLayout.getVisibility() != View.VISIBLE) {
                        titleTopLayout.setVisibility(View.VISIBLE);
                    }

                    // Clamps y to 0..320 and maps it linearly to alpha: y = 160 gives 0.5, y = -10
                    // gives 0 and y = 500 gives 1.
                    titleTopLayout.setAlpha((y < 0 ? 0 : (y > 320 ? 320 : y)) * 1.0f / 320);
                }
            }
        });

        // Draws the cached intent values first, so the page has content while the fresh account
        // info loads.
        parseIntent();
        updateViews();
        showLoading();
        // Only forwards the result code and object to handler, so view updates run on the
        // handler's thread, whatever thread the callback arrives on.
        AccountActionUtil.getAccountInfo(AccountManager.getInstance().getUid(), new AsyncActionCallback() {
            @Override
            public final void onResult(int actionRet, Object obj) {
                Message msg = handler.obtainMessage();
                msg.what = 801;
                msg.arg1 = actionRet;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        });

        // Reports a page-show event with the user id and the entry source, mPageFrom, narrowed to
        // a short.
        new BaseTracerImpl("shorts_level_show").putString("userid2", AccountManager.getInstance().getUid()).putShort("kid", (short) mPageFrom).report();
    }

    /**
     * Built without an explicit looper, so it handles messages on the thread that constructs the
     * activity.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 801: {
                    // Loading is hidden only while the activity is alive, but the account below is
                    // saved even after destruction.
                    if (!destroyed) {
                        hideLoading();
                    }
                    // arg1 holds the fetch's result code; only 1 is treated as usable data.
                    if (msg.arg1 == 1) {
                        AccountInfo info = (AccountInfo) msg.obj;
                        if (info != null) {
                            // Copies the login type and the third-party flag from the existing
                            // account onto the fetched one before it replaces the existing
                            // account, so those two values carry over.
                            info.loginType.value = AccountManager.getInstance().getCurrentAccount().loginType.value;
                            info.loginType.m3PartyLogin = AccountManager.getInstance().getCurrentAccount().loginType.m3PartyLogin;
                            AccountManager.getInstance().setAccountInfo(info);
                        }

                        if (info != null && !destroyed) {
                            // Stops the previous animation before updateViews starts a new one
                            // from the new values.
                            if (progressAnimator != null && progressAnimator.isRunning()) {
                                progressAnimator.cancel();
                            }

                            currentLevel = info.mUserLevel;
                            currentExp = info.mUserExp;
                            nextExp = info.mUserExpForNextLevel;
                            startExpForCurrentLevel = info.mStartExpForCurrentLevel;
                            updateViews();
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    public boolean parseIntent() {
        // Missing extras default to 0; with all zeros the page shows level 0, the level 1 icon and
        // an empty bar.
        Intent intent = getIntent();
        if (intent != null) {
            currentExp = intent.getLongExtra("exp_current", 0);
            nextExp = intent.getLongExtra("exp_next", 0);
            currentLevel = intent.getLongExtra("level_current", 0);
            startExpForCurrentLevel = intent.getLongExtra("exp_start_level_current", 0);
        }
        return super.parseIntent();
    }

    private void updateViews() {
        // Must run first, because the exp text and startExpAnimation read the values it sets.
        computeExpRange();
        levelImage.setImageResource(getLevelIconRes());
        levelNumText.setText(getResources().getString(R.string.level_info, String.valueOf(currentLevel)));
        // The 30 and 15 unlock levels are fixed here. The message privilege level comes from cloud
        // config and also fills its lock and description texts.
        effectBgImage.setImageResource(currentLevel < 30 ? R.drawable.level_lock_30_bg : R.drawable.level_unlock_30_bg);
        effectLockText.setVisibility(currentLevel < 30 ? View.VISIBLE : View.GONE);
        effectLevelBgImage.setImageResource(currentLevel < 15 ? R.drawable.level_exclusive_gift : R.drawable.level_exclusive_gift_enable);
        effectLevelLockText.setVisibility(currentLevel < 15 ? View.VISIBLE : View.GONE);
        messageBgImage.setImageResource(currentLevel < CloudConfigDefine.getInboxLevel() ? R.drawable.level_privilege_message_disable : R.drawable.level_privilege_message_enable);
        messageLockText.setVisibility(currentLevel < CloudConfigDefine.getInboxLevel() ? View.VISIBLE : View.GONE);
        messageLockText.setText(getResources().getString(R.string.level_message_3, String.valueOf(CloudConfigDefine.getInboxLevel())));
        expInfoText.setText(getResources().getString(R.string.level_exp_detail, expProgress, expRangeTotal));
        messageUnlockDescText.setText(getResources().getString(R.string.level_message_3_desc, String.valueOf(CloudConfigDefine.getInboxLevel())));
        startExpAnimation();
    }

    private void computeExpRange() {
        // Normally next minus start; if that is zero or negative, the start value is used as the
        // span. Example: start 100, next 300 and current 180 give a span of 200 and progress of
        // 80; start 500 with next 500 gives a span of 500.
        expRangeTotal = (nextExp - startExpForCurrentLevel) <= 0 ? startExpForCurrentLevel : nextExp - startExpForCurrentLevel;
        // Experience below the level start clamps to 0; for example, current 50 with start 100
        // gives 0.
        expProgress = currentExp - startExpForCurrentLevel <= 0 ? 0 : currentExp - startExpForCurrentLevel;
    }

    private int getLevelIconRes() {
        // Clamps to 0..99 so that the tens digit picks the icon: 37 gets the 30 icon, 150 is
        // treated as 99 and gets the 90 icon, and negative levels or levels 0 to 9 get the level 1
        // icon.
        long level = currentLevel;
        if(level < 0) {
            level = 0;
        } else if(level > 99) {
            level = 99;
        }

        switch ((int)(level / 10)) {
            case 1:
                return R.drawable.level_10_ico;
            case 2:
                return R.drawable.level_20_ico;
            case 3:
                return R.drawable.level_30_ico;
            case 4:
                return R.drawable.level_40_ico;
            case 5:
                return R.drawable.level_50_ico;
            case 6:
                return R.drawable.level_60_ico;
            case 7:
                return R.drawable.level_70_ico;
            case 8:
                return R.drawable.level_80_ico;
            case 9:
                return R.drawable.level_90_ico;
            case 0:
            default:
                return R.drawable.level_1_ico;
        }
    }

    /**
     * 动画
     */
    private void startExpAnimation() {
        // Each call creates a new animator and replaces the field, so only the latest one can be
        // cancelled later.
        progressAnimator = ValueAnimator.ofFloat(0, expProgress);
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float temp = (float) valueAnimator.getAnimatedValue();

                // With a zero span the division is skipped and the previous fraction is sent
                // again. Example: a value of 80 over a span of 200 ends at 0.4.
                if (expRangeTotal != 0) {
                    progress = 1.0f * temp / expRangeTotal;
                }
                levelView.setProgress(progress);

            }
        });

        progressAnimator.setInterpolator(new LinearInterpolator());
        // Runs linearly for one second after a 0.2 second delay.
        progressAnimator.setDuration(1000);
        progressAnimator.setStartDelay(200);
        progressAnimator.start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Only the back icon is handled; it closes the page.
            case R.id.backIv:
                finish();
                break;
            default:
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // Drops any queued 801 message; a result posted after this still arrives, which is why the
        // handler also checks destroyed.
        handler.removeCallbacksAndMessages(null);

        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }


}

/*
 * Hosts one fragment per tab in video_short_content. Each is added on first selection under its
 * TAG name and afterwards only hidden and shown, so tab state survives switching. Every tab change
 * goes through selectTab, which sends signed-out users to login for any tab but HOME and LIVE.
 * Each arriving intent, at creation or through onNewIntent, is read by handleIntent for a tab, an
 * inviter notice and a route. An update check starts in onCreate, and its UpdateVersionEvent comes
 * back through EventBus until onDestroy unregisters.
 */
package com.cmcm.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.common.common.BaseUtils;
import com.cm.common.device.DeviceUtils;
import com.cm.common.http.HttpManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.bean.LinkTextBean;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.util.MsgRouteControl;
import com.cmcm.letter.view.fragment.MsgRongFragment;
import com.cmcm.pullnew.bean.DayTaskBean;
import com.cmcm.pullnew.fragment.DayTaskFragment;
import com.cmcm.shorts.R;
import com.cmcm.updateversion.UpdateCheckCallback;
import com.cmcm.updateversion.UpdateVersionMessage;
import com.cmcm.updateversion.UpdateVersionPresenter;
import com.cmcm.updateversion.bean.UpdateVersionEvent;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.personal.activity.EarningsRecordActivity;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.user.view.UserGuideWalletCoverView;
import com.ixvatra.security.util.MyAlertDialog;

import de.greenrobot.event.EventBus;

/**
 * The home screen: a bottom bar of tabs (short-video feed, live lists, following feed, tasks,
 * messages, my profile), each a fragment kept alive once shown. The byte extra_pagefrom tells who
 * opened it; msg_route carries a link (a LinkTextBean) or a daily task (a DayTaskBean) to follow.
 */
public class VideoShortActivity extends BaseActivity implements View.OnClickListener {

    /** Tabs of the bottom bar, and the kinds of notice lists the message tab opens. */
    public enum TAG {
        /**
         * Only the first six are listed in TABS and have a view in the bottom bar.
         */
        HOME, LIVE, FOLLOW, TASK, MESSAGE, ME,
        MESSAGE_FANS, MESSAGE_LIKES, MESSAGE_COMMENT, MESSAGE_AT
    }

    /**
     * Index i here must match the view id at index i in onCreate and tabViews[i], since clicks and
     * the selected state are paired by position.
     */
    private static final TAG[] TABS = {TAG.HOME, TAG.LIVE, TAG.FOLLOW, TAG.TASK, TAG.MESSAGE, TAG.ME};
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long UPDATE_PROMPT_INTERVAL = 24 * 60 * 60 * 1000L;

    public static final String EXTRA_SELECT_TAB = "extra_select_tab";
    public static final String EXTRA_INVITER_UID = "extra_inviter_uid";
    public static final String EXTRA_INVITER_NAME = "extra_inviter_name";
    public static final String EXTRA_INVITER_MONEY = "extra_inviter_money";

    /** The bottom tab bar: its root view and one view per tab. */
    public static final class BottomBar {
        public final View rootView;
        /**
         * Sized from TABS, so adding a tab needs an entry here, in TABS and in the id list of
         * onCreate.
         */
        final View[] tabViews = new View[TABS.length];

        BottomBar(View rootView) {
            this.rootView = rootView;
        }
    }

    public BottomBar bottomBar;
    public View synVideoLayout;
    public TextView synVideoText;
    /** True while a route handed in by the intent is being followed, until the user returns. */
    public boolean handleRoute;
    public boolean isPaused;
    private boolean stopped;

    private TAG currentTab;
    private View profileGuideView;
    private final UpdateVersionPresenter updatePresenter = new UpdateVersionPresenter();
    private UserGuideWalletCoverView walletGuideView;

    public static void startWithType(Context context, byte from) {
        Intent intent = getBaseIntent(context, VideoShortActivity.class, from);
        // CLEAR_TOP finishes the screens above an existing home screen in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /** Opens the home screen on my profile, where a just-published video shows. */
    public static void start(Context context, byte from) {
        Intent intent = getBaseIntent(context, VideoShortActivity.class, from);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Stored as the enum name, which handleIntent turns back into a TAG with TAG.valueOf.
        intent.putExtra(EXTRA_SELECT_TAB, TAG.ME.toString());
        context.startActivity(intent);
    }

    public static void startFromActivity(Context context) {
        startWithType(context, (byte) 0);
    }

    /** After a new user entered an invite code: the home screen tells whose code it was. */
    public static void startWithInviter(Context context, String inviterUid, String inviterName, String moneyAvg) {
        Intent intent = getBaseIntent(context, VideoShortActivity.class, (byte) 6);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(EXTRA_INVITER_UID, inviterUid);
        intent.putExtra(EXTRA_INVITER_NAME, inviterName);
        intent.putExtra(EXTRA_INVITER_MONEY, moneyAvg);
        context.startActivity(intent);
    }

    /** True when version (like "3.10.2") is above the installed version name. */
    public static boolean isNewerVersion(String version) {
        String current = BaseUtils.getVersionName(BloodEyeApplication.getInstance());
        // Without an installed version name, nothing counts as newer.
        if (version == null || current == null) {
            return false;
        }
        String[] a = version.split("\\.");
        String[] b = current.split("\\.");
        // Missing parts count as 0, and parts that are not numbers parse as 0. Against an
        // installed "3.9", "3.10.2" stops at 10 > 9 and gives true, while "3.1" against "3.1.0"
        // runs out equal and gives false.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseInt(a[i]) : 0;
            int y = i < b.length ? parseInt(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The update prompt shows at most once a day. */
    public static boolean isUpdatePromptDue() {
        long last;
        try {
            last = Long.parseLong(ConfigManager.getInstance().getUpdateVersionTime());
        } catch (NumberFormatException e) {
            // No stored time, or one that does not parse, counts as never prompted, so the prompt
            // is due.
            last = 0;
        }
        // Example: a last prompt at 1,000 ms and now at 86,401,000 ms give a difference of
        // 86,400,000, which is due.
        return System.currentTimeMillis() - last >= UPDATE_PROMPT_INTERVAL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_short);
        bottomBar = new BottomBar(findViewById(R.id.video_short_bottom_bar));
        int[] ids = {R.id.tab_home, R.id.tab_live, R.id.tab_follow, R.id.tab_task, R.id.tab_message, R.id.tab_me};
        for (int i = 0; i < ids.length; i++) {
            bottomBar.tabViews[i] = findViewById(ids[i]);
            bottomBar.tabViews[i].setOnClickListener(this);
        }
        synVideoLayout = findViewById(R.id.syn_video_layout);
        synVideoText = (TextView) findViewById(R.id.syn_video_text);
        synVideoLayout.setOnClickListener(this);
        profileGuideView = findViewById(R.id.profile_guide);
        // HOME needs no login, so it is shown first and a tab is always selected; handleIntent may
        // then switch to another.
        selectTab(TAG.HOME);
        handleIntent(getIntent());
        // the update check: a newer release is downloaded, then announced by UpdateVersionEvent
        EventBus.getDefault().register(this);
        // Registering before queuing the check means an event posted by a quick reply still finds
        // this activity.
        HttpManager.getInstance().add(new UpdateVersionMessage(new UpdateCheckCallback(updatePresenter, this)));
    }

    /** A newer release was downloaded: offers to install it, at most once a day (isUpdatePromptDue). */
    public void onEventMainThread(final UpdateVersionEvent event) {
        // A finishing screen, or one prompted within the last day, shows nothing, and the event is
        // dropped.
        if (isFinishing() || !isUpdatePromptDue()) {
            return;
        }
        // The time is saved before the dialog shows, so later events that day are ignored
        // whichever button is pressed, or if the dialog is dismissed.
        ConfigManager.getInstance().setUpdateVersionTime(String.valueOf(System.currentTimeMillis()));
        new MyAlertDialog.Builder(this)
                .setTitle(R.string.update_app)
                .setMessage(ConfigManager.getInstance().getUpdateVersionDesc())
                .setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        DeviceUtils.installApk(VideoShortActivity.this, event.getApkPath());
                    }
                })
                .setNegativeButton(R.string.recoder_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent for code that reads it later.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // parseIntent comes from BaseActivity and runs before the extras below are read.
        parseIntent();
        String tab = intent.getStringExtra(EXTRA_SELECT_TAB);
        if (tab != null) {
            // TAG.valueOf throws IllegalArgumentException for a name that is not a TAG.
            selectTab(TAG.valueOf(tab));
        }
        String inviterName = intent.getStringExtra(EXTRA_INVITER_NAME);
        if (inviterName != null) {
            Toast.makeText(this, getString(R.string.invite_code_inviter_tip, inviterName,
                    intent.getStringExtra(EXTRA_INVITER_MONEY)), Toast.LENGTH_LONG).show();
        }
        // A route is either a daily task, which picks a tab or opens the earnings record, or a
        // link handed to MsgRouteControl, whose result sets handleRoute; other jump values do
        // nothing.
        Parcelable route = intent.getParcelableExtra("msg_route");
        if (route instanceof DayTaskBean) {
            switch (((DayTaskBean) route).getJump()) {
                case DayTaskBean.JUMP_HOME:
                    selectTab(TAG.HOME);
                    break;
                case DayTaskBean.JUMP_PERSON:
                    selectTab(TAG.ME);
                    break;
                case DayTaskBean.JUMP_RECORD:
                    EarningsRecordActivity.start(this);
                    break;
                default:
                    break;
            }
        } else if (route instanceof LinkTextBean) {
            // msg_chat_type defaults to 2 here but to 0 in the check below.
            handleRoute = MsgRouteControl.routeMessage(this, (LinkTextBean) route, 2, intent.getIntExtra("msg_chat_type", 2));
        }
        // Runs after the route, so for chat type 10000 the message tab wins over any tab the route
        // picked.
        if (intent.getIntExtra("msg_chat_type", 0) == 10000) {
            selectTab(TAG.MESSAGE);
        }
    }

    private Fragment createTab(TAG tab) {
        switch (tab) {
            case LIVE:
                return new HomePageFra();
            case FOLLOW:
                return new VideoShortFollowFra();
            case TASK:
                DayTaskFragment task = new DayTaskFragment();
                Bundle args = new Bundle();
                // mPageFrom is handed on as extra_pagefrom, and the back arrow is turned off
                // because the task page sits inside a tab.
                args.putInt("extra_pagefrom", mPageFrom);
                args.putBoolean("is_show_back_arrow", false);
                task.setArguments(args);
                return task;
            case MESSAGE:
                return new MsgRongFragment();
            case ME:
                return UserInfoFragment.newInstance(true, AccountManager.getInstance().getUid());
            default:
                // HOME, and any TAG not listed above, gets the short-video feed.
                return new VideoShortFra();
        }
    }

    /** Shows the fragment of a tab, made on first use; the others stay, hidden. */
    public final void selectTab(TAG tab) {
        // A signed-out user asking for any tab but HOME or LIVE gets the login screen and stays on
        // the current tab.
        if (tab != TAG.HOME && tab != TAG.LIVE && !AccountManager.getInstance().isLoggedIn()) {
            LoginMainActivity.startWithParam(this, 0, 1);
            return;
        }
        // Reselecting the shown tab does nothing, so its fragment is neither re-added nor
        // refreshed.
        if (tab == currentTab) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (currentTab != null) {
            Fragment old = fm.findFragmentByTag(currentTab.toString());
            if (old != null) {
                ft.hide(old);
            }
        }
        Fragment fragment = fm.findFragmentByTag(tab.toString());
        if (fragment == null) {
            // The TAG name becomes the fragment tag, which is how later calls find this fragment
            // to hide or show it.
            ft.add(R.id.video_short_content, createTab(tab), tab.toString());
        } else {
            ft.show(fragment);
        }
        // commitAllowingStateLoss lets a switch happen even after the state was saved, as when an
        // intent arrives while stopped; such a switch can be lost if the activity is then
        // recreated.
        ft.commitAllowingStateLoss();
        currentTab = tab;
        for (int i = 0; i < TABS.length; i++) {
            bottomBar.tabViews[i].setSelected(TABS[i] == tab);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == synVideoLayout) {
            // A tap on the banner only hides it.
            synVideoLayout.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < TABS.length; i++) {
            if (v == bottomBar.tabViews[i]) {
                selectTab(TABS[i]);
                return;
            }
        }
    }

    public final void showProfileGuide() {
        profileGuideView.setVisibility(View.VISIBLE);
    }

    public final void hideProfileGuide() {
        profileGuideView.setVisibility(View.GONE);
    }

    /** Covers the screen with the wallet guide, its hand over the wallet entry of my profile. */
    public final void showWalletGuide(View rootView, View wallet) {
        // Nothing happens without both views, or while a guide is already up, so repeated calls
        // add one cover at most.
        if (rootView == null || wallet == null || walletGuideView != null) {
            return;
        }
        final View target = wallet;
        walletGuideView = new UserGuideWalletCoverView(this);
        walletGuideView.setCallback(new UserGuideWalletCoverView.Callback() {
            @Override
            public void onWalletClick() {
                hideWalletGuide();
                // The guide is removed before the click is forwarded, so whatever the wallet opens
                // is not covered.
                target.performClick();
            }
        });
        int[] location = new int[2];
        // Window coordinates match the decor view that the cover fills, so these margins put the
        // wallet container over the real wallet entry.
        target.getLocationInWindow(location);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = location[0];
        lp.topMargin = location[1];
        walletGuideView.walletContainer.setLayoutParams(lp);
        ((ViewGroup) getWindow().getDecorView()).addView(walletGuideView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public final void hideWalletGuide() {
        if (walletGuideView != null) {
            ((ViewGroup) getWindow().getDecorView()).removeView(walletGuideView);
            // Cleared so that showWalletGuide can add a new cover later.
            walletGuideView = null;
        }
    }

    public final boolean isStopped() {
        return stopped;
    }

    /** Playback on this screen counts as muted while it is paused, as in the player screens. */
    public final boolean isMuted() {
        // The value is isPaused itself: true from onPause until the next onResume.
        return isPaused;
    }

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to this screen ends the route that the intent started.
        handleRoute = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    public void onDestroy() {
        // Unregistered before super, so no UpdateVersionEvent reaches a destroyed screen; the
        // presenter's download is cancelled too.
        EventBus.getDefault().unregister(this);
        updatePresenter.cancelDownload();
        super.onDestroy();
    }

    /** Results of screens this activity started (a player, the turnplate) go to the tab shown. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment started carry its index in the high bits and reach it already.
        if ((requestCode & 0xffff0000) == 0 && currentTab != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTab.toString());
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}

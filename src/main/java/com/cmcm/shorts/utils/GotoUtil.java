/*
 * Turns a navigation request (a GotoPage plus a loosely typed payload) into Activity launches, and
 * converts video records into banner items for that same path. openPage branches first on the page
 * type: INNER switches on a numeric page id and then on the SOURCE, OUTER hands a URL to whatever
 * app can view it, and ERROR has no visible effect. Almost every branch first requires a logged-in
 * account, then checks the payload's runtime type, then starts one screen. When the application's
 * activity count is zero, the branches use startActivities with VideoShortActivity underneath, so
 * Back from the target lands on that screen rather than leaving the app.
 */
package com.cmcm.shorts.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.activity.DanceMusicGuideActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.GotoPage;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.contribution.TopContributionAct;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.letter.view.activity.MsgVisitListActivity;
import com.cmcm.letter.view.chat.LetterChatInfo;
import com.cmcm.letter.view.chat.MyFamAct;
import com.cmcm.notification.ActivityAct;
import com.cmcm.record.game.GameVideoListActivity;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.FavorActivity;
import com.cmcm.user.LevelActivity;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.VideoTagActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.lib_zxing.activity.QRCodeActivity;
import com.cmcm.user.login.view.BO.SplashGotoBO;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.shop.ProductImageActivity;
import com.cmcm.user.shop.ShopActivity;
import com.torrovex.money.GPHelper;
import com.torrovex.tasksystem.banner.BannerItemData;

import java.util.List;

/**
 * All behaviour is in static methods; the single instance from getInstance holds no fields.
 */
public class GotoUtil {

    /**
     * Returns the one shared instance held by InstanceHolder; repeated calls return the same
     * object.
     */
    public static GotoUtil getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Lazy holder: the JVM initialises this nested class, and so builds INSTANCE, only on the
     * first getInstance call, and class initialisation is thread-safe without explicit locking.
     */
    static final class InstanceHolder {

        /**
         * Created once, when InstanceHolder is initialised.
         */
        private static final GotoUtil INSTANCE = new GotoUtil();
    }

    /**
     * Private, so INSTANCE is the only object of this class that can be created.
     */
    private GotoUtil() {
    }

    /**
     * Dispatches on page.getType(), then page.getPageId(), then page.getSource(), and the expected
     * type of data depends on the source: BannerItemData for BANNER and OPERATION, SplashGotoBO
     * for SPLASH, LetterChatInfo.SysSkipInfo for LETTER, and String for WEB_LINK. A combination
     * with no branch returns without doing anything. Nothing is returned to the caller; every
     * outcome is a screen launch or a silent return.
     */
    public static void openPage(Activity context, GotoPage page, Object data) {
        // Fails fast before any dispatch, because every launch below needs the activity to start
        // intents from.
        if (context == null) throw new NullPointerException("parameter is null");
        // INNER pages are screens inside the app, chosen by the numeric page id below.
        if (page.getType() == TYPE.INNER) {
            // Page ids without a case, and sources a case does not test, end the method with no
            // launch.
            switch (page.getPageId()) {
                // Page 5 opens a user page through AnchorAct. Each source carries the user id in a
                // different field: title, value, extend, or the String itself.
                case 5:
                    if (page.getSource() == SOURCE.BANNER || page.getSource() == SOURCE.OPERATION) {
                        // Login gate repeated by nearly every branch below. It starts
                        // LoginMainActivity with the application instance as context, not the
                        // passed activity, with arguments 2 and 15, and then returns so that
                        // nothing else launches.
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        // A payload of any other type ends the call quietly, so a caller that
                        // passes the wrong object type for this source sees no screen and no
                        // error.
                        if (data == null || !(data instanceof BannerItemData)) {
                            return;
                        }

                        BannerItemData bannerItemData = (BannerItemData) data;
                        // An empty id, or the current account's own uid, opens nothing from
                        // banners and operations. For example, title "123" while logged in as
                        // "123" returns here.
                        if (TextUtils.isEmpty(bannerItemData.title) || TextUtils.equals(bannerItemData.title, AccountManager.getInstance().getUid())) {
                            return;
                        }
                        AnchorAct.start(context, bannerItemData.title, null, 0);
                    } else if (page.getSource() == SOURCE.SPLASH) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof SplashGotoBO)) {
                            return;
                        }

                        SplashGotoBO gotoBO = (SplashGotoBO) data;
                        if (TextUtils.isEmpty(gotoBO.value) || TextUtils.equals(gotoBO.value, AccountManager.getInstance().getUid())) {
                            return;
                        }

                        AnchorAct.start(context, gotoBO.value, null, 0);
                    } else if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }

                        LetterChatInfo.SysSkipInfo info = (LetterChatInfo.SysSkipInfo) data;
                        if (TextUtils.isEmpty(info.extend) || TextUtils.equals(info.extend, AccountManager.getInstance().getUid())) {
                            return;
                        }

                        AnchorAct.start(context, info.extend, null, 0);
                    } else if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof String)) {
                            return;
                        }

                        String portrait = (String) data;
                        // Unlike the other sources, a web link naming the current user still opens
                        // a page: the user's own page, built from getUid(). An empty string
                        // returns without a launch.
                        if (TextUtils.isEmpty(portrait) || TextUtils.equals(portrait, AccountManager.getInstance().getUid())) {
                            if (TextUtils.isEmpty(portrait)) {
                                return;
                            }

                            // With no activities counted, VideoShortActivity goes first in the
                            // array so it sits under AnchorAct in the back stack; the uid travels
                            // as the "uid" extra.
                            if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                                Intent[] intents = {VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                        new Intent(context, AnchorAct.class)};
                                intents[1].putExtra("uid", AccountManager.getInstance().getUid());
                                context.startActivities(intents);
                            } else {
                                AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
                            }
                            return;
                        }
                        // Another user's uid reaches AnchorAct through createIntent on a cold
                        // start, or through start with 19 otherwise, where the other sources pass
                        // 0.
                        if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                            context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                    AnchorAct.createIntent(context, portrait)});
                        } else {
                            AnchorAct.start(context, portrait, null, 19);
                        }

                    }
                    break;

                // Page 19 opens ShopActivity keyed by the banner's title and only handles BANNER
                // and OPERATION; an empty title opens nothing.
                case 19:
                    if (page.getSource() == SOURCE.BANNER || page.getSource() == SOURCE.OPERATION) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof BannerItemData)) {
                            return;
                        }

                        BannerItemData itemData = (BannerItemData) data;
                        if (TextUtils.isEmpty(itemData.title)) {
                            return;
                        }
                        ShopActivity.start(context, itemData.title);
                    }
                    break;
                // Page 10 opens the recharge screen. A letter passes 101 and 3, and a web link
                // passes -1 and 5, so the screen can tell where it came from.
                case 10:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }

                        RechargActivity.startRechargeActivity(context, 101, 3);
                    } else if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);

                            return;
                        }
                        // On a cold start the recharge intent comes from createIntent and is
                        // stacked above VideoShortActivity instead.
                        if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                            context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                    RechargActivity.createIntent(context)});
                        } else {
                            RechargActivity.startRechargeActivity(context, -1, 5);
                        }
                    }
                    break;
                // Page 11 opens VideoShortActivity for both letter and web-link sources; it
                // ignores data and has no cold-start branch.
                case 11:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);

                            return;
                        }

                        VideoShortActivity.startFromActivity(context);
                    } else if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        VideoShortActivity.startFromActivity(context);
                    }

                    break;
                // Page 7 opens a web page in ActivityAct. The URL comes from SplashGotoBO.value
                // for splash and from SysSkipInfo.url for letters.
                case 7:
                    if (page.getSource() == SOURCE.SPLASH) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof SplashGotoBO)) {
                            return;
                        }

                        ActivityAct.openPage(context, ((SplashGotoBO) data).value, false);
                    } else if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }
                        LetterChatInfo.SysSkipInfo info = (LetterChatInfo.SysSkipInfo) data;
                        // The marker is compared case-insensitively on extend. A null extend
                        // compares as not equal and falls through to the plain web page. On a
                        // match, GPHelper handles the URL, and a "shorts_payment_twclick" tracer
                        // event is reported with source 4.
                        if ("gp_failed_msg".equalsIgnoreCase(info.extend)) {
                            GPHelper.getInstance().handleFailedMessage(info.url, context);
                            new BaseTracerImpl("shorts_payment_twclick")
                                    .set("source", 4).report();
                        } else {
                            ActivityAct.openPage(context, info.url, false);
                        }
                        // Returns here instead of reaching the break; no code follows the switch,
                        // so the effect is the same.
                        return;

                    } else if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof String)) {
                            return;
                        }

                        String portrait = (String) data;
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);

                            return;
                        }

                        // A cold start stacks ActivityAct, built by newIntent, above
                        // VideoShortActivity; otherwise openPage launches it directly. Both pass
                        // false, where page 13 and 24 pass true.
                        if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                            context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                    ActivityAct.newIntent(context, portrait, false)});
                        } else {
                            ActivityAct.openPage(context, portrait, false);
                        }
                    }
                    break;
                // Page 6 opens CMVideoPlayerActivity in replay mode. The id comes from banner
                // title, letter extend, or the String payload, and the third argument of
                // attachReplayExtras is 8, 14 or 5 respectively.
                case 6:
                    if (page.getSource() == SOURCE.BANNER || page.getSource() == SOURCE.OPERATION) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof BannerItemData)) {
                            return;
                        }

                        BannerItemData bannerItemData = (BannerItemData) data;
                        if (TextUtils.isEmpty(bannerItemData.title)) {
                            return;
                        }
                        Intent intent = new Intent();
                        // Extras are attached to a blank intent first and the target class set
                        // afterwards; attachReplayExtras only fills extras here, so the order of
                        // these two calls does not matter.
                        CMVideoPlayerFragment.attachReplayExtras(intent, bannerItemData.title, 8, false);
                        intent.setClass(context, CMVideoPlayerActivity.class);
                        context.startActivity(intent);
                    } else if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }

                        LetterChatInfo.SysSkipInfo info = (LetterChatInfo.SysSkipInfo) data;
                        if (TextUtils.isEmpty(info.extend)) {
                            return;
                        }

                        Intent intent = new Intent();
                        CMVideoPlayerFragment.attachReplayExtras(intent, info.extend, 14, false);
                        intent.setClass(context, CMVideoPlayerActivity.class);
                        context.startActivity(intent);
                    } else if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof String)) {
                            return;
                        }

                        String portrait = (String) data;
                        if (TextUtils.isEmpty(portrait)) {
                            return;
                        }

                        // Cold start: tries to stack the player above VideoShortActivity in one
                        // startActivities call.
                        if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                            try {
                                Intent eventP = new Intent();
                                CMVideoPlayerFragment.attachReplayExtras(eventP, portrait, 5, false);
                                eventP.setClass(context, CMVideoPlayerActivity.class);

                                context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                        eventP});
                            } catch (Exception e) {
                                e.printStackTrace();
                                Intent eventP = new Intent();
                                CMVideoPlayerFragment.attachReplayExtras(eventP, portrait, 5, false);
                                eventP.setClass(context, CMVideoPlayerActivity.class);
                                context.startActivity(eventP);
                            }
                        } else {
                            // Warm start: the player is started on its own with the same replay
                            // extras.
                            Intent eventP = new Intent();
                            CMVideoPlayerFragment.attachReplayExtras(eventP, portrait, 5, false);
                            eventP.setClass(context, CMVideoPlayerActivity.class);
                            context.startActivity(eventP);
                        }
                    }

                    break;

                // Page 25 opens the short-video recorder. A letter calls launchWithMusic with 0
                // and an empty string; a web link calls it with 1 and null.
                case 25:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        ShortVideoRecorderActivity.launchWithMusic(context, 0,
                                "", null, null, null);
                    } else if (page.getSource()==SOURCE.WEB_LINK){
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        // On the web-link path the launch only happens when the activity count is
                        // zero. VideoShortActivity is started first through a single
                        // startActivity, and the recorder is launched right after it.
                        if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                            Intent[] intents = new Intent[2];
                            intents[0] = VideoShortActivity.getBaseIntent(context, VideoShortActivity.class);
                            context.startActivity(intents[0]);
                            ShortVideoRecorderActivity.launchWithMusic(context, 1,
                                    null, null, null, null);
                        }
                    }
                    break;
                // Page 14: letters open the visit list in MsgVisitListActivity; data is not read.
                case 14:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        MsgVisitListActivity.openVisitList(context);
                    }
                    break;
                // Page 15: letters open the followers list through FavorActivity's Kotlin
                // companion object.
                case 15:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        FavorActivity.Companion companion = FavorActivity.Companion;
                        companion.startFollowers(context);
                    }
                    break;
                // Page 16: letters open the share list, the other MsgVisitListActivity entry
                // point.
                case 16:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        MsgVisitListActivity.openShareList(context);
                    }
                    break;
                // Page 17: letters open ProductImageActivity with extend and extend1 passed as
                // they are, with no empty check.
                case 17:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }
                        LetterChatInfo.SysSkipInfo info = (LetterChatInfo.SysSkipInfo) data;
                        ProductImageActivity.launch(context, info.extend, info.extend1);
                    }
                    break;
                // Page 20 opens MyFamAct. The letter path demands a SysSkipInfo payload but reads
                // nothing from it; the web-link path stacks it above VideoShortActivity on a cold
                // start.
                case 20:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }
                        MyFamAct.open(context);
                    } else if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                            context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                    MyFamAct.getBaseIntent(context, MyFamAct.class)});
                        } else {
                            MyFamAct.open(context);
                        }
                    }
                    break;
                // Page 13 appends the session to the letter's URL: a URL u becomes
                // u?uid=<uid>&token=<token>&deviceid=<value from Commons.getAndroidIdMd5>. It
                // opens in ActivityAct with true, where most other pages pass false.
                case 13:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }
                        String url = ((LetterChatInfo.SysSkipInfo) data).url;
                        if (TextUtils.isEmpty(url)) {
                            return;
                        }

                        ActivityAct.openPage(context, url + "?uid=" + AccountManager.getInstance().getUid()
                                + "&token=" + SessionManager.getInstance().getToken() + "&deviceid=" + Commons.getAndroidIdMd5(context), true);
                    }
                    break;
                // Page 12 handles letters only; any other source leaves the switch at once, before
                // the login gate.
                case 12:
                    if (page.getSource() != SOURCE.LETTER) {
                        break;
                    }
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                        return;
                    }

                    // The level screen is opened with the byte 5.
                    LevelActivity.start(context, (byte) 5);
                    break;
                // Page 9 opens TopContributionAct for a uid taken from banner title or letter
                // extend; an empty uid opens nothing.
                case 9:
                    if (page.getSource() == SOURCE.BANNER
                            || page.getSource() == SOURCE.OPERATION) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof BannerItemData)) {
                            return;
                        }

                        BannerItemData bannerItemData = (BannerItemData) data;
                        if (TextUtils.isEmpty(bannerItemData.title)) {
                            return;
                        }
                        TopContributionAct.startByUid(context, bannerItemData.title);
                    } else if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }

                        LetterChatInfo.SysSkipInfo info = (LetterChatInfo.SysSkipInfo) data;
                        if (TextUtils.isEmpty(info.extend)) {
                            return;
                        }

                        TopContributionAct.startByUid(context, info.extend);
                    }
                    break;
                // Page 22 opens QRCodeActivity for any source. It is the one case here that routes
                // a logged-out user to SplashActivity.start2 instead of LoginMainActivity.
                case 22:
                    if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            SplashActivity.start2(context);
                        } else {
                            // On a cold start the base VideoShortActivity intent carries
                            // "extra_override_pending_transition_oncreate" set to false before
                            // QRCodeActivity is stacked on it.
                            context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class).putExtra("extra_override_pending_transition_oncreate", false),
                                    QRCodeActivity.getBaseIntent(context, QRCodeActivity.class)});
                        }
                    } else {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            SplashActivity.start2(context);
                        } else {
                            QRCodeActivity.start(context);
                        }
                    }
                    break;
                // Page 23 only runs the login gate for web links; a logged-in user gets no launch
                // from this case.
                case 23:
                    if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                        }
                    }
                    break;
                // Page 30 applies to any source. Its login call passes 256 where the others pass
                // 2, and it treats data as a tag String.
                case 30:
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 256, 15);
                        return;
                    }
                    // A cold start always opens DanceMusicActivity with the tag. A warm start
                    // opens it only when config_show_bodydance_guide is true, and otherwise opens
                    // DanceMusicGuideActivity; a missing key counts as false.
                    if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                        context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                DanceMusicActivity.buildTagIntent(context, (String) data)});
                    } else {
                        if (ConfigManager.getInstance().getBoolean(
                                "config_show_bodydance_guide", false)) {
                            DanceMusicActivity.launchWithTag(context, (String) data);
                        } else {
                            DanceMusicGuideActivity.launchWithTag(context, (String) data);
                        }
                    }
                    break;
                // Page 24 applies to any source and opens Commons.getAuthenticatedUrl() in
                // ActivityAct with true, stacked above VideoShortActivity on a cold start.
                case 24:
                    if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                ActivityAct.newIntent(context, Commons.getAuthenticatedUrl(), true)});
                    } else {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        ActivityAct.openPage(context, Commons.getAuthenticatedUrl(), true);
                    }
                    break;
                // Page 18: letters open the invite list URL from Commons; the SysSkipInfo payload
                // is type-checked but not read.
                case 18:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (data == null || !(data instanceof LetterChatInfo.SysSkipInfo)) {
                            return;
                        }
                        ActivityAct.openPage(context, Commons.getInviteListUrl(), false);
                    }
                    break;
                // Page 26 plays a single short video. For web links the String payload becomes
                // videoId of a new VideoDataInfo with isShortVideo true and status 1, and
                // buildPlayerIntent receives 5.
                case 26:
                    if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                            VideoDataInfo shortVideoDataInfo = new VideoDataInfo();
                            shortVideoDataInfo.isShortVideo = true;
                            shortVideoDataInfo.status = 1;
                            shortVideoDataInfo.videoId = (String) data;
                            context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                    CMVideoPlayerFragment.buildPlayerIntent(context, new Intent(context, CMVideoPlayerActivity.class), shortVideoDataInfo, null, 5)});
                        } else {
                            VideoDataInfo shortVideoDataInfo = new VideoDataInfo();
                            shortVideoDataInfo.isShortVideo = true;
                            shortVideoDataInfo.status = 1;
                            shortVideoDataInfo.videoId = (String) data;
                            context.startActivity(CMVideoPlayerFragment.buildPlayerIntent(context,
                                    new Intent(context, CMVideoPlayerActivity.class), shortVideoDataInfo, null, 5));
                        }

                    } else if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }

                        // Letters pass only the feed id, as videoId, to startShortVideo, with 0
                        // and "0" as the last two arguments.
                        VideoDataInfo info = new VideoDataInfo();
                        info.videoId = ((LetterChatInfo.SysSkipInfo) data).feedId;

                        CMVideoPlayerFragment.startShortVideo(context, new Intent(), info, null, null,
                                0, "0");
                    }
                    break;
                // Page 27: letters open VideoShortActivity with the byte type 3.
                case 27:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        VideoShortActivity.startWithType(context, (byte) 3);
                    }
                    break;
                // Page 21 opens GameVideoListActivity for every source except splash, with a
                // per-source number: letter 3, banner 2, operation 6, web link 4, or createIntent
                // on a cold start.
                case 21:
                    if (page.getSource() == SOURCE.LETTER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        GameVideoListActivity.start(context, 3);
                    } else if (page.getSource() == SOURCE.BANNER) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        GameVideoListActivity.start(context, 2);
                    } else if (page.getSource() == SOURCE.OPERATION) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        GameVideoListActivity.start(context, 6);
                    } else if (page.getSource() == SOURCE.WEB_LINK) {
                        if (!AccountManager.getInstance().isLoggedIn()) {
                            LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                            return;
                        }
                        if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                            context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                    GameVideoListActivity.createIntent(context)});
                        } else {
                            GameVideoListActivity.start(context, 4);
                        }
                    }
                    break;
                // Page 29 treats data as a String id for BattleDetailActivity, for any source,
                // using the same cold or warm split as the pages below.
                case 29:
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                        return;
                    }
                    if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                        context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                BattleDetailActivity.createIntent(context, (String) data)});
                    } else {
                        BattleDetailActivity.start(context, (String) data);
                    }
                    break;
                // Page 31 passes the String payload to GatherMusicActivity; the warm path hands
                // launchWithBean a null first argument and the string as the second.
                case 31:
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                        return;
                    }
                    if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                        context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                GatherMusicActivity.createIntent(context, (String) data)});
                    } else {
                        GatherMusicActivity.launchWithBean(context, null, (String) data);
                    }
                    break;
                // Page 32 opens VideoTagActivity for the String payload, stacked above
                // VideoShortActivity on a cold start.
                case 32:
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                        return;
                    }
                    if (BloodEyeApplication.getInstance().getActivityCount() == 0) {
                        context.startActivities(new Intent[]{VideoShortActivity.getBaseIntent(context, VideoShortActivity.class),
                                VideoTagActivity.createIntent(context, (String) data)});
                    } else {
                        VideoTagActivity.launch(context, (String) data);
                    }
                    break;
            }
        } else if (page.getType() == TYPE.OUTER) {
            if (!AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.startWithParam(BloodEyeApplication.getInstance(), 2, 15);
                return;
            }

            if (page.getSource() == SOURCE.BANNER || page.getSource() == SOURCE.OPERATION) {
                // A payload that is not BannerItemData, null included, ends the call here.
                if (!(data instanceof BannerItemData)) return;
                BannerItemData itemData = (BannerItemData) data;
                if (itemData != null) {
                    // When extra is set, it is tried first as a viewable URI and url is tried only
                    // if nothing can handle extra. Without extra, the url is loaded inside
                    // ActivityAct through its "url" extra.
                    if (!TextUtils.isEmpty(itemData.extra)) {
                        if (!tryStartUrl(context, itemData.extra)) {
                            tryStartUrl(context, itemData.url);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(context, ActivityAct.class);
                        intent.putExtra("url", itemData.url);
                        context.startActivity(intent);
                    }
                }
            }
        } else if (page.getType() == TYPE.ERROR) {
            GotoUtil.class.getCanonicalName();
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the parsed string with FLAG_ACTIVITY_NEW_TASK, which lets a
     * non-Activity Context start it. It asks the PackageManager for activities that accept it with
     * MATCH_DEFAULT_ONLY, launches it through Commons.startActivitySafely only if at least one is
     * found, and reports that with true. False means nothing was started, which lets openPage fall
     * back to the second URL.
     */
    public static boolean tryStartUrl(Context context, String urlString) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(
                marketIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // Both the null check and size() > 0 must pass; an empty list means no installed activity
        // can view the URI.
        if (apps != null && apps.size() > 0) {
            Commons.startActivitySafely(context, marketIntent);
            return true;
        }
        return false;
    }

    /**
     * Copies a VideoDataInfo into a new BannerItemData so video entries can take the banner path
     * of openPage. For example, tg_android_url lands in extra, which the OUTER branch tries before
     * url. A null video gives an item whose fields are left at their defaults, not null.
     */
    public static BannerItemData fromVideoInfo(VideoDataInfo videoInfo) {
        BannerItemData itemData = new BannerItemData();
        if (videoInfo != null) {
            itemData.id = videoInfo.productId;
            // openPage reads title as the target id for several banner pages, so this copied title
            // decides what those pages open.
            itemData.title = videoInfo.title;

            itemData.img = videoInfo.captureUrl;

            itemData.url = videoInfo.addr;
            itemData.type = videoInfo.flag;

            // Fields are mapped one to one by position, not by meaning: idscore goes into status
            // and rankgame_id into order.
            itemData.status = videoInfo.idscore;
            itemData.order = videoInfo.rankgame_id;

            //tg_android_url
            itemData.extra = videoInfo.tg_android_url;
        }
        return itemData;
    }

    /**
     * Picks the top-level branch in openPage: INNER switches on the page id, OUTER opens URLs,
     * ERROR launches nothing.
     */
    public enum TYPE {
        INNER,
        OUTER,
        ERROR}

    /**
     * Tells openPage which field of the payload holds the target and which payload type to expect;
     * each page id handles only the sources it tests.
     */
    public enum SOURCE {
        BANNER,
        SPLASH,
        LETTER,
        OPERATION,
        WEB_LINK,
        NOTIFICATION,
    }
}

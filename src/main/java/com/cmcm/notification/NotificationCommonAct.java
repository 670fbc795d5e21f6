/*
 * Routes notification taps, and view links that carry a videoid query parameter, to the screen
 * each one names, from a transparent activity that shows nothing itself. onCreate and onNewIntent
 * pass the intent to handleIntent, which checks storage permissions, reads the login policy and
 * dispatches on noti_key_type through skipAct2. Push page types then go to skipGCMAct2, which
 * builds a forward intent and starts the target with RequestCode; onActivityResult finishes this
 * activity. The incoming intent is kept in a field because every skip method reads its extras from
 * there. When the user is logged out, several branches finish the other activities and start a
 * stack of the shorts screen, the target and the login screen.
 */
package com.cmcm.notification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.cm.kinfoc.BaseTracerCacheImpl;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.BloodEyeApplication;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bean.LinkTextBean;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.GuideFollowList;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.AccountUtil;
import com.cmcm.util.LogUtils;
import com.cmcm.util.PermissionUtil;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;
import com.torrovex.push.notification.NotifiShowManager;

import java.util.List;
import java.util.Map;

public class NotificationCommonAct extends Activity {
    /**
     * Starts true and is replaced on each handleIntent call from cloud config. Only page types 3,
     * 4, 1 and 20 consult it; the other types check the login state directly.
     */
    private boolean isMustLogin = true;
    /**
     * Cloud value taken from a letter push in skipUserPush, 0 when the extra is absent.
     */
    private int extraSource;
    /**
     * Intent currently being routed, set before skipAct2 runs, because skipGCMAct2, skipUserPush
     * and playVideo read extras from this field rather than from their parameters.
     */
    private Intent intent;
    /**
     * Push page type from gcm_key_type. It is -1 when the extra is missing, and that value ends in
     * the splash branch of skipGCMAct2.
     */
    private int gcmKeyType;
    /**
     * Notification category from noti_key_type. A missing extra gives 0, which skipAct2 routes
     * like a push.
     */
    private int notiKeyType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new StringBuilder("------> onCreate taskid").append(getTaskId());
        LogUtils.log();
        // The content is an empty transparent view, so nothing flashes on screen while the
        // activity forwards and finishes.
        View view = new View(this);
        view.setBackgroundColor(Color.TRANSPARENT);
        setContentView(view);
        AccountUtil.reportUserProfile();
        handleIntent(getIntent());
        // Registers with the application's activity tracking. onDestroy makes the matching
        // onActivityStopped2 call, which keeps the counts used by getActivityCount in line.
        BloodEyeApplication.getInstance().onActivityStarted2(this, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        new StringBuilder("------> onNewIntent = taskid").append(getTaskId());
        LogUtils.log();
        // When an existing instance gets a new intent, it is routed exactly as on creation, and
        // the intent field is overwritten.
        handleIntent(intent);
    }

    /**
     * Runs the whole routing for one intent. It stops early on the permission check, on a launch
     * from recents and on a view link with a videoid. Otherwise it hands the notification type and
     * id to skipAct2.
     */
    private void handleIntent(Intent intent) {
        if (checkPermission()) {
            this.intent = intent;
            // 默认要登录
            this.isMustLogin = isLoginRequired();
            if (null != intent) {
                // A task reopened from the recent-apps list carries the intent it was first
                // launched with. Rather than routing those extras again, the splash screen is
                // opened.
                if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) { // 多任务选择进入
                    startActivity(new Intent(this, SplashActivity.class));
                    finish();
                    return;
                }
                // The action and the data uri are taken from getIntent(), not from the intent
                // parameter.
                String action = getIntent().getAction();
                new StringBuilder("NotificationCommonAct :: init() params: isMustLogin = [").append(isMustLogin)
                        .append("] action = [").append(action).append("]");
                if (Intent.ACTION_VIEW.equals(action)) {
                    // 支持第三方url方式进入视频播放界面.
                    Uri uri = getIntent().getData();
                    if (null != uri) {
                        // For example, a uri with ?videoid=abc opens a replay of abc with source
                        // 21. A uri without the parameter falls through to notification routing.
                        String videoId = uri.getQueryParameter("videoid");
                        if (!TextUtils.isEmpty(videoId)) {
                            Intent videoPlayIntent = new Intent();
                            CMVideoPlayerFragment.attachReplayExtras(videoPlayIntent, videoId,
                                    21,
                                    true);
                            videoPlayIntent.setClass(this, CMVideoPlayerActivity.class);
                            // Returning here skips skipAct2, so no notification id is removed for
                            // view links.
                            startActivityForResult(videoPlayIntent, RequestCode, null);
                            return;
                        }
                    }
                }
                // Read only after the view-link case, so link launches never reach the type
                // dispatch.
                this.notiKeyType = intent.getIntExtra(
                        "noti_key_type", 0);
                // Defaults to -1 when absent. It is only used for removal from NotifiShowManager
                // and for tracing.
                int notificationId = intent.getIntExtra(
                        "notification_id", -1);
                skipAct2(notiKeyType, notificationId);
            } else {
                // With no intent there is nothing to route, so the user lands on splash.
                startActivity(new Intent(this, SplashActivity.class));
                finish();
            }
        } else {
            finish();
        }
    }

    /*
     * 检测权限，检查不通过时重启应用
     */
    private boolean checkPermission() {
        // When PermissionUtil reports true for the storage set, every tracked activity is finished
        // and splash is started. The method then returns false, and handleIntent finishes this
        // activity without routing.
        if (PermissionUtil.hasAnyPermission(PermissionUtil.storagePermissions)) {
            BloodEyeApplication.getInstance().finishAllActivities();
            startActivity(new Intent(this, SplashActivity.class));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Types 0, 7 and 9 go through the push page types, 1 opens a letter push, 8 opens shorts route
     * 36 with a trace, and 10 opens shorts route 37. Any other type starts nothing here.
     */
    private void skipAct2(int notiKeyType, int notificationId) {
        new StringBuilder("NotificationCommonAct :: skipAct() params: NOTI_KEY_TYPE = [").append(notiKeyType)
                .append("], notificationId = [").append(notificationId).append("]");
        if ((notiKeyType == 0 || notiKeyType == 7)
                || notiKeyType == 9) {
            gcmKeyType = intent.getIntExtra(
                    "gcm_key_type", -1);
            skipGCMAct2(gcmKeyType, notificationId);
        } else if (notiKeyType == 1) {
            skipUserPush();
        } else if (notiKeyType == 8) {
            skipAndTrace(notificationId);
        } else if (notiKeyType == 10) {
            skipToShortsType37();
        }

        // Reached after every branch, matched or not, so the notification entry keyed by type and
        // id is always cleared.
        NotifiShowManager.getInstance().removeNotiId(notiKeyType, notificationId);
        return;
    }

    /**
     * Builds one forward intent that copies the gcm_key_* extras, then picks a destination by page
     * type. Afterwards it reports the account when the user is logged in, and passes the forward
     * intent to NotificationCommon.reportNotifyStat.
     */
    private void skipGCMAct2(int resultPageType, int notificationId) {
        new StringBuilder("NotificationCommonAct :: skipGCMAct() params: ResultPageType = [").append(resultPageType)
                .append("], notificationId = [").append(notificationId).append("]");
        Intent intent = new Intent();
        // These copied extras travel to every destination and are also what reportNotifyStat
        // receives at the end.
        intent.putExtra("gcm_key_type", resultPageType);
        String userId = this.intent.getStringExtra("gcm_key_uid");
        intent.putExtra("gcm_key_uid", userId);

        String videoId = this.intent.getStringExtra("gcm_key_vid");
        intent.putExtra("gcm_key_vid", videoId);
        intent.putExtra("gcm_key_content", this.intent.getStringExtra("gcm_key_content"));
        intent.putExtra("gcm_key_push_id", this.intent.getStringExtra("gcm_key_push_id"));
        intent.putExtra("gcm_key_source", this.intent.getIntExtra("gcm_key_source", 0));
        intent.putExtra("gcm_key_event_type", this.intent.getIntExtra("gcm_key_event_type", 0));

        // Bottom of the back stack started by the logged-out branches of types 100, 101, 102, 105
        // to 108 and 110, so that leaving the pages above it lands on the shorts screen.
        Intent shortActivityIntent = new Intent(this, VideoShortActivity.class);

        if (resultPageType == 2) {
            // Type 2 plays a video. With a uid it resolves that user's video asynchronously;
            // without one it plays gcm_key_vid directly.
            playVideoFromGcm(intent, this.intent, userId);
        } else if (resultPageType == 3) {
            videoId = this.intent.getStringExtra("gcm_key_vid");
            CMVideoPlayerFragment.attachReplayExtras(intent, videoId, 3, false);
            // Type 3 replays gcm_key_vid with source 3. When login is required and the user is
            // logged out, the intent and the player class are handed to
            // LoginMainActivity.buildGotoIntent with source 9.
            if (this.isMustLogin && !AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.buildGotoIntent(this, intent,
                        CMVideoPlayerActivity.class,
                        9);
            } else {
                intent.setClass(this, CMVideoPlayerActivity.class);
            }
            startActivityForResult(intent, RequestCode, null);
        } else if (resultPageType == 4) {
            // Type 4 opens AnchorAct for the pushed uid with source 9, under the same isMustLogin
            // rule as type 3.
            intent.putExtra("uid", userId);
            intent.putExtra("source", 9);
            if (this.isMustLogin && !AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.buildGotoIntent(this, intent, AnchorAct.class,
                        9);
            } else {
                intent.setClass(this, AnchorAct.class);
            }
            startActivityForResult(intent, RequestCode, null);
        } else if (resultPageType == 1) {
            // Type 1 opens ActivityAct on gcm_key_url, under the same isMustLogin rule.
            intent.putExtra("url", this.intent.getStringExtra("gcm_key_url"));
            if (this.isMustLogin && !AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.buildGotoIntent(this, intent, ActivityAct.class, 9);
            } else {
                intent.setClass(this, ActivityAct.class);
            }
            startActivityForResult(intent, RequestCode, null);
        } else if (resultPageType == 8) {
            // Type 8 ignores isMustLogin: logged-out users always go through login, and logged-in
            // users get the URL from Commons.getAuthenticatedUrl.
            if (!AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.buildGotoIntent(this, intent, ActivityAct.class, 9);
                startActivityForResult(intent, RequestCode, null);
            } else {
                ActivityAct.putUrlExtras(intent, Commons.getAuthenticatedUrl());
                intent.setClass(this, ActivityAct.class);
                startActivityForResult(intent, RequestCode, null);
            }
        } else if (resultPageType == 10) {
            // Type 10 opens GuideFollowList with from set to 2 and always requires login.
            intent.putExtra("from",
                    2);
            if (!AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.buildGotoIntent(this, intent, GuideFollowList.class,
                        9);
            } else {
                intent.setClass(this, GuideFollowList.class);
            }
            startActivityForResult(intent, RequestCode, null);
        } else if (resultPageType == 11) {//跳转到应用市场
            // The app market is outside this app and no result is awaited, so the activity
            // finishes at once.
            Commons.openAppMarket(BloodEyeApplication.getInstance(), getPackageName());
            finish();
        } else if (resultPageType == 20) {
            //跳转到单个video
            String videoid = this.intent.getStringExtra("gcm_key_feed_id");
            VideoDataInfo info = new VideoDataInfo();
            info.videoId = videoid;
            info.userId = userId;
            CMVideoPlayerFragment.buildShortIntent(this, intent, info,
                    3, "3");
            if (isMustLogin && !AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.buildGotoIntent(this, intent,
                        CMVideoPlayerActivity.class, 9);
            } else {
                intent.setClass(this, CMVideoPlayerActivity.class);
            }
            startActivityForResult(intent, RequestCode, null);
        } else if (resultPageType == 100) {
            //跳转到单个video
            String videoid = this.intent.getStringExtra("gcm_key_feed_id");
            VideoDataInfo info = new VideoDataInfo();
            info.videoId = videoid;
            info.userId = userId;
            CMVideoPlayerFragment.buildShortIntent(this, intent, info,
                    3, "3");
            intent.setClass(this, CMVideoPlayerActivity.class);
            // Unlike type 20, type 100 does not read isMustLogin. A logged-out user gets the
            // player under a login screen, on top of the shorts screen, so closing login reveals
            // the player.
            if (AccountManager.getInstance().isLoggedIn()) {
                startActivityForResult(intent, RequestCode, null);
            } else {
                Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                        CMVideoPlayerActivity.class, 9);
                finishOtherActivities();
                // startActivities puts the last intent on top, so the order here is shorts, then
                // player, then login.
                startActivities(new Intent[]{shortActivityIntent, intent, loginIntent});
                finish();
            }
        } else if (resultPageType == 101) {
            //跳转到ActivityAct
            intent.putExtra("url", this.intent.getStringExtra("gcm_key_url"));
            // Type 101 opens ActivityAct on gcm_key_url, with the same three-screen stack when
            // logged out.
            intent.setClass(this, ActivityAct.class);
            if (AccountManager.getInstance().isLoggedIn()) {
                startActivityForResult(intent, RequestCode, null);
            } else {
                Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                        ActivityAct.class, 9);
                finishOtherActivities();
                startActivities(new Intent[]{shortActivityIntent, intent, loginIntent});
                finish();
            }
        } else if (resultPageType == 102) {
            // Type 102 expects a url of the form key/id. For example "abc/42" splits into two
            // parts, looks up "abc" in NotificationCommon.activityClassMap and passes "42" with
            // route-from 3. "a/b/c", or an unknown key, is not routed.
            String url = this.intent.getStringExtra("gcm_key_url");
            String[] splitStr=null;
            Class titleTapClass = null;
            
            if(!TextUtils.isEmpty(url)) {
                splitStr = url.split("/");
                if (splitStr.length==2) {
                    titleTapClass = NotificationCommon.activityClassMap.get(splitStr[0]);
                }
            }
            if (null !=  titleTapClass) {
                intent.setClass(this, titleTapClass);
                intent.putExtra(NotificationCommon.idKey,splitStr[1]);
                intent.putExtra(NotificationCommon.routeFromKey,3);
                if (AccountManager.getInstance().isLoggedIn()) {
                    startActivityForResult(intent, RequestCode, null);
                } else {
                    Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                            titleTapClass, 9);
                    finishOtherActivities();
                    startActivities(new Intent[]{shortActivityIntent, intent, loginIntent});
                    finish();
                }
            }
            else {
                // Without a mapped class, something is opened only when getActivityCount() is 0:
                // shorts with type 5 when logged in, or the shorts and login stack when not. The
                // activity finishes either way.
                if (BloodEyeApplication.getInstance().getActivityCount()==0) {
                    if (AccountManager.getInstance().isLoggedIn()) {
                        VideoShortActivity.startWithType(this, (byte) 5);
                    } else {
                        LoginMainActivity.buildGotoIntent(this, intent,
                                VideoShortActivity.class, 9);
                        Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                                VideoShortActivity.class, 9);
                        finishOtherActivities();
                        startActivities(new Intent[]{shortActivityIntent, loginIntent});
                    }
                }
                finish();
            }
        } else if (resultPageType == 103) {
            // Type 103 opens shorts with route type 28, carrying the pushed uid.
            LinkTextBean bean = new LinkTextBean();
            bean.setType(28);
            bean.setExtend(userId);
            skipToShorts(bean);
        } else if (resultPageType == 109) {
            Intent shortIntent = new Intent();
            shortIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortIntent.setClass(this, VideoShortActivity.class);
            // The route extras are attached unless the only open activity is splash. In that case
            // a plain shorts screen with CLEAR_TOP is opened.
            if (!(BloodEyeApplication.getInstance().getActivityCount() == 1 && BloodEyeApplication.getInstance().isActivityOpen(SplashActivity.class.getCanonicalName()))) {
                shortIntent.putExtra("extra_pagefrom", (byte) 4);
                shortIntent.putExtra("msg_chat_type", 10000);
            }
            startActivity(shortIntent);
            finish();
        } else if (resultPageType == 104) {
            // Type 104 opens shorts with chat type 3 when logged in. When logged out it hands the
            // intent and AnchorAct to buildGotoIntent, then starts it and finishes.
            intent.putExtra("extra_pagefrom", (byte) 4);
            intent.putExtra("msg_chat_type", 3);
            if (!AccountManager.getInstance().isLoggedIn()) {
                LoginMainActivity.buildGotoIntent(this, intent,
                        AnchorAct.class, 9);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(this, VideoShortActivity.class);
            }
            startActivityForResult(intent, RequestCode, null);
            finish();
        } else if (resultPageType == 105) {

            //跳转到gather music
            intent.putExtra("id", this.intent.getStringExtra("gcm_key_extra"));
            intent.setClass(this, GatherMusicActivity.class);
            if (AccountManager.getInstance().isLoggedIn()) {
                startActivityForResult(intent, RequestCode, null);
            } else {
                Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                        GatherMusicActivity.class, 9);
                finishOtherActivities();
                startActivities(new Intent[]{shortActivityIntent, intent, loginIntent});
                finish();
            }
        } else if (resultPageType == 106) {
            // Types 106, 107, 108 and 110 differ only in route type: 32 (with the pushed uid), 34,
            // 36 and 37. They use the same splash check as skipToShorts, and a logged-out user
            // gets the shorts and login stack.
            Intent shortIntent = new Intent();
            shortIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!(BloodEyeApplication.getInstance().getActivityCount() == 1 && BloodEyeApplication.getInstance().isActivityOpen(SplashActivity.class.getCanonicalName()))) {
                shortIntent.putExtra("extra_pagefrom", (byte) 4);
                shortIntent.putExtra("msg_chat_type", 2);
                LinkTextBean bean = new LinkTextBean();
                bean.setType(32);
                bean.setExtend(userId);
                shortIntent.putExtra("msg_route", bean);
            }
            if (AccountManager.getInstance().isLoggedIn()) {
                shortIntent.setClass(this, VideoShortActivity.class);
                startActivity(shortIntent);
            } else {
                Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                        VideoShortActivity.class, 9);
                finishOtherActivities();
                startActivities(new Intent[]{shortActivityIntent, loginIntent});
            }
            finish();
        } else if (resultPageType == 107) {
            Intent shortIntent = new Intent();
            shortIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (!(BloodEyeApplication.getInstance().getActivityCount() == 1 && BloodEyeApplication.getInstance().isActivityOpen(SplashActivity.class.getCanonicalName()))) {
                shortIntent.putExtra("extra_pagefrom", (byte) 4);
                shortIntent.putExtra("msg_chat_type", 2);
                LinkTextBean bean = new LinkTextBean();
                bean.setType(34);
                shortIntent.putExtra("msg_route", bean);
            }
            if (AccountManager.getInstance().isLoggedIn()) {
                shortIntent.setClass(this, VideoShortActivity.class);
                startActivity(shortIntent);
            } else {
                Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                        VideoShortActivity.class, 9);
                finishOtherActivities();
                startActivities(new Intent[]{shortActivityIntent, loginIntent});
            }
            finish();
        } else if (resultPageType == 108) {
            Intent shortIntent = new Intent();
            shortIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortIntent.setClass(this, VideoShortActivity.class);
            if (!(BloodEyeApplication.getInstance().getActivityCount() == 1 && BloodEyeApplication.getInstance().isActivityOpen(SplashActivity.class.getCanonicalName()))) {
                shortIntent.putExtra("extra_pagefrom", (byte) 4);
                shortIntent.putExtra("msg_chat_type", 2);
                LinkTextBean bean = new LinkTextBean();
                bean.setType(36);
                shortIntent.putExtra("msg_route", bean);
            }
            if (AccountManager.getInstance().isLoggedIn()) {
                shortIntent.setClass(this, VideoShortActivity.class);
                startActivity(shortIntent);
            } else {
                Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                        VideoShortActivity.class, 9);
                finishOtherActivities();
                startActivities(new Intent[]{shortActivityIntent, loginIntent});
            }
            finish();
        } else if (resultPageType == 110) {
            Intent shortIntent = new Intent();
            shortIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortIntent.setClass(this, VideoShortActivity.class);
            if (!(BloodEyeApplication.getInstance().getActivityCount() == 1 && BloodEyeApplication.getInstance().isActivityOpen(SplashActivity.class.getCanonicalName()))) {
                shortIntent.putExtra("extra_pagefrom", (byte) 4);
                shortIntent.putExtra("msg_chat_type", 2);
                LinkTextBean bean = new LinkTextBean();
                bean.setType(37);
                shortIntent.putExtra("msg_route", bean);
            }
            if (AccountManager.getInstance().isLoggedIn()) {
                shortIntent.setClass(this, VideoShortActivity.class);
                startActivity(shortIntent);
            } else {
                Intent loginIntent = LoginMainActivity.buildGotoIntent(this, new Intent(),
                        VideoShortActivity.class, 9);
                finishOtherActivities();
                startActivities(new Intent[]{shortActivityIntent, loginIntent});
            }
            finish();
        } else {
            skipToSplashWithTrace(resultPageType);
        }

        // Runs after every page type, including the ones that already called finish(), and reports
        // the current account with source 9.
        if(AccountManager.getInstance().isLoggedIn()) {
            AccountInfo.reportAccount(AccountManager.getInstance().getCurrentAccount(), 9);
        }
        // 统计
        NotificationCommon.reportNotifyStat(intent);
    }

    /**
     * 跳转至VideoShortActivity，并按需带上消息路由。
     */
    private void skipToShorts(LinkTextBean bean) {
        Intent shortActivityIntent = new Intent();
        shortActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortActivityIntent.setClass(this, VideoShortActivity.class);
        // For example, if the activity count is 1 and splash is that activity, the route extras
        // are left off. With any other state the message route is passed, with page-from 4 and
        // chat type 2.
        if (!(BloodEyeApplication.getInstance().getActivityCount() == 1 && BloodEyeApplication.getInstance().isActivityOpen(SplashActivity.class.getCanonicalName()))) {
            shortActivityIntent.putExtra("extra_pagefrom", (byte) 4);
            shortActivityIntent.putExtra("msg_chat_type", 2);
            shortActivityIntent.putExtra("msg_route", bean);
        }
        startActivity(shortActivityIntent);
        finish();
    }

    /**
     * Handles letter pushes. It opens the shorts screen with page-from 4 and CLEAR_TOP, and adds
     * extra routing for a few fixed sender ids taken from the UserInfo parcel.
     */
    private void skipUserPush() {
        Intent intentfalsh = new Intent();
        extraSource = intent.getIntExtra(NotificationCommon.letterCloudValueKey, 0);
        UserInfo info = intent.getParcelableExtra(NotificationCommon.letterUserInfoKey);
        if (notiKeyType==1) {
            intentfalsh.putExtra("extra_pagefrom", (byte) 4);
            intentfalsh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentfalsh.setClass(this,VideoShortActivity.class);
            // For this fixed sender id with a non-empty majorityId, a battle detail screen is
            // stacked on top of the shorts screen, and the method returns after finishing.
            if (null != info && "909921756071329792".equals(info.userId) && !TextUtils.isEmpty(info.majorityId)) {
                Intent battleIntent = new Intent(NotificationCommonAct.this, BattleDetailActivity.class);
                battleIntent.putExtra("id", info.majorityId);
                startActivities(new Intent[]{intentfalsh,battleIntent});
                finish();
                return;
            }
            else if (null != info && ("619437377882423296".equals(info.userId) || "910455040085852160".equals(info.userId))) {
                intentfalsh.putExtra("msg_chat_type", 2);
                intentfalsh.putExtra("msg_route", info.skip);
                startActivity(intentfalsh);
            } else {
                startActivity(intentfalsh);
            }
        } else {
            intentfalsh.putExtra("extra_pagefrom", (byte) 4);
            intentfalsh.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentfalsh.setClass(this,VideoShortActivity.class);
            startActivity(intentfalsh);
        }

        // Reached by every path except the battle case, which has already finished and returned.
        finish();
    }

    /**
     * Opens the shorts screen with route type 36, then reports a local push event for this
     * notification id.
     */
    private void skipAndTrace(int notificationId) {
        {
            LinkTextBean bean = new LinkTextBean();
            bean.setType(36);
            skipToShorts(bean);
        }
        // The trace is sent after skipToShorts has started the next screen and called finish().
        // Only notifyid varies; every other field is constant.
        new BaseTracerImpl("shorts_video_push")
                .put("notifyid", notificationId)
                .put("pushtype", 0)
                .put("videoid", "0")
                .put("action", 2)
                .put("event_type", 0)
                .put("islocal", 1)
                .report();
    }

    /**
     * Opens the shorts screen with route type 37 through the same splash check as the other shorts
     * routes.
     */
    private void skipToShortsType37() {
        LinkTextBean bean = new LinkTextBean();
        bean.setType(37);
        skipToShorts(bean);
    }

    /**
     * videoPlayIntent is the forward intent from skipGCMAct2. resultIntent is the incoming intent,
     * and its gcm_key_vid serves as the fallback.
     */
    private void playVideoFromGcm(Intent videoPlayIntent, Intent resultIntent, String uid) {
        if (resultIntent == null) return;
        String videoId = resultIntent.getStringExtra("gcm_key_vid");
        if (!TextUtils.isEmpty(uid)) {
            resolveVideoAndPlay(videoPlayIntent, uid, videoId);
        } else {
            playVideo(videoPlayIntent, videoId);
        }
    }

    /**
     * Starts the player for videoId with source 3. Nothing is started when either intent is null,
     * the id is empty, or the activity is already finishing.
     */
    private void playVideo(Intent videoPlayIntent, String videoId) {
        if (null == videoPlayIntent || intent == null) return;

        if (TextUtils.isEmpty(videoId)) {
            return;
        }
        // This matters for the asynchronous path: the callback from resolveVideoAndPlay can arrive
        // after the activity has finished.
        if (isFinishing()) {
            return;
        }
        CMVideoPlayerFragment.attachReplayExtras(videoPlayIntent, videoId,
                3,
                true);
        videoPlayIntent.setClass(this, CMVideoPlayerActivity.class);
        startActivityForResult(videoPlayIntent, RequestCode, null);
    }


    private void resolveVideoAndPlay(final Intent videoPlayIntent, String uid, final
    String fallbackvid) {
        if (null == videoPlayIntent) {
            return;
        }
        if (!TextUtils.isEmpty(uid)) {
            // Asks AccountActionUtil for the user's video list and plays from the callback, so the
            // player opens only after the result arrives.
            AccountActionUtil.getUserVideoList(uid, 1, 1,
                    new AsyncActionCallback() {
                        @Override
                        public final void onResult(int source, Object result) {
                            // A null or non-list result counts as no videos. The first non-null
                            // entry whose isStatusDefault() is true is played, and otherwise
                            // fallbackvid is played.
                            List<VideoDataInfo> arrayList = (result != null && result instanceof List) ? (List<VideoDataInfo>) result : null;
                            VideoDataInfo info = null;
                            if (arrayList != null) {
                                for (VideoDataInfo videoinfo : arrayList) {
                                    if (null != videoinfo && videoinfo.isStatusDefault()) {
                                        info = videoinfo;
                                        break;
                                    }
                                }
                            }
                            if (info != null) {
                                playVideo(videoPlayIntent, info.videoId);
                            } else {
                                playVideo(videoPlayIntent, fallbackvid);
                            }
                        }
                    }
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the onActivityStarted2 call in onCreate.
        BloodEyeApplication.getInstance().onActivityStopped2(this, 0);
    }

    /**
     * Every destination here is started with 201, and onActivityResult checks for this code.
     */
    private static final int RequestCode = 201;

    /**
     * Reads skip_login from cloud config with a default of "0". Only the value 1 turns the login
     * requirement off; a non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private static boolean isLoginRequired() {
        String skip = CloudConfigExtra.getStringValue(Integer.valueOf(2),
                "skip",
                "skip_login",
                "0");
        return Integer.parseInt(skip) != 1;
    }

    private void skipToSplashWithTrace(int resultPageType) {
        startActivity(new Intent(this, SplashActivity.class));
        finish();
        // 未识别的页面类型，回到启动页并上报该类型
        BaseTracerCacheImpl mBaseTracerImpl = new BaseTracerCacheImpl("shorts_130001");
        mBaseTracerImpl.put("path", "notification");
        mBaseTracerImpl.put("status", 20);
        mBaseTracerImpl.put("reason", "");
        mBaseTracerImpl.put("downtime", 0);
        mBaseTracerImpl.put("downsize", 0);
        mBaseTracerImpl.put("alltime", 0);
        // The unrecognized page type travels in contime. For example, a push without gcm_key_type
        // reports -1.
        mBaseTracerImpl.put("contime", resultPageType);
        mBaseTracerImpl.put("dnsip", "");
        mBaseTracerImpl.put("pinggoogle", 0);
        mBaseTracerImpl.put("userid2", "");
        mBaseTracerImpl.report();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.log();
        super.onActivityResult(requestCode, resultCode, data);
        // When a started destination returns with RequestCode while the application counts exactly
        // two activities, the shorts screen opens with type 5. This activity finishes in every
        // case.
        if (BloodEyeApplication.getInstance().getActivityCount()==2 && requestCode==RequestCode) {
            VideoShortActivity.startWithType(this, (byte) 5);
        }
        finish();
    }

    /**
     * Does nothing for a logged-in user. Otherwise it finishes every non-null activity that the
     * application tracks in activityStates, so the stack built next starts clean.
     */
    private static void finishOtherActivities() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            if (BloodEyeApplication.getInstance().activityStates != null)
                for (Map.Entry<Activity, Integer> entry : BloodEyeApplication.getInstance().activityStates.entrySet()) {
                    if (null != entry.getKey()) {
                        entry.getKey().finish();
                    }
                }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Records with the application when this instance is collected, in addition to the
        // onDestroy tracking.
        BloodEyeApplication.getInstance().recordActivityCall(this,
                3,
                0);
    }
}

/*
 * Turns a splash-screen jump target into a started activity stack. The type of the bo picks the
 * destination screen, and its value is passed as that screen's key extra (url, id or uid). Each
 * array puts the VideoShortActivity base intent under the target. In every type except 6, when no
 * account is logged in the target intent is handed to LoginMainActivity.startGotoClass instead of
 * having its class set. The method returns true once activities are started, and false for an
 * unknown type or for an empty value on types 4 and 5.
 */
package com.cmcm.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bodydance.activity.DanceMusicActivity;
import com.cmcm.bodydance.activity.DanceMusicGuideActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.game.trivia.view.PersonlTriviaActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoFunctionActivity;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.view.BO.SplashGotoBO;
import com.cmcm.user.login.view.activity.LoginMainActivity;

public class SplashGotoUtil {

    /**
     * bo is dereferenced without a null check. Example: type 3 with value "123" starts
     * VideoShortActivity, then AnchorAct with uid "123" and source 21.
     */
    public static boolean launchTarget(Context context,SplashGotoBO bo) {
        // The parent is first in every array, so it sits at the bottom of the started stack and is
        // reached by going back from the target.
        Intent parentIntent = VideoShortActivity.getBaseIntent(context, VideoShortActivity.class);
        Intent[] targetIntents = null;

        switch (bo.type) {
            case 1:
                Intent intent = new Intent();
                intent.putExtra("url", bo.value);
                intent.putExtra("hide_title_bar",false);
                // Logged out: the intent and target class go to startGotoClass. Logged in: the
                // class is set on the intent directly. Either way, the same intent is then placed
                // in the array.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startGotoClass(context, intent, ActivityAct.class);
                } else {
                    intent.setClass(context, ActivityAct.class);
                }
                targetIntents = new Intent[]{parentIntent, intent};
                break;
            case 2:
                Intent intentSinger = new Intent();
                intentSinger.putExtra("id",bo.value);
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startGotoClass(context, intentSinger, VideoFunctionActivity.class);
                } else {
                    intentSinger.setClass(context, VideoFunctionActivity.class);
                }
                targetIntents = new Intent[]{parentIntent, intentSinger};
                break;
            case 3:
                Intent intentUser = new Intent();
                intentUser.putExtra("uid",bo.value);
                intentUser.putExtra("source",21);
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startGotoClass(context, intentUser, AnchorAct.class);
                } else {
                    intentUser.setClass(context, AnchorAct.class);
                }
                targetIntents = new Intent[]{parentIntent, intentUser};
                break;
            case 4:
                // An empty battle id returns false before anything is started.
                if (!TextUtils.isEmpty(bo.value)) {
                    Intent battleIntent = new Intent();
                    battleIntent.putExtra("id", bo.value);
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startGotoClass(context, battleIntent, BattleDetailActivity.class);
                    } else {
                        battleIntent.setClass(context, BattleDetailActivity.class);
                    }
                    targetIntents = new Intent[]{parentIntent, battleIntent};
                } else {
                    return false;
                }
                break;
            case 5:
                if (!TextUtils.isEmpty(bo.value)) {
                    VideoDataInfo info = new VideoDataInfo();
                    info.videoId = bo.value;
                    // Only the video id comes from the splash target, so the user id is left
                    // blank.
                    info.userId = "";
                    Intent watchIntent = new Intent();
                    // buildShortIntent receives the bare watchIntent plus the video info. The
                    // array below carries playIntent, the intent this call returns.
                    Intent playIntent = CMVideoPlayerFragment.buildShortIntent(context,watchIntent,info, 5, "5");
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        LoginMainActivity.startGotoClass(context,watchIntent, CMVideoPlayerActivity.class);
                    } else {
                        playIntent.setClass(context, CMVideoPlayerActivity.class);
                    }
                    targetIntents = new Intent[]{parentIntent, playIntent};
                } else {
                    return false;
                }
                break;
            case 6:
                Intent bodyDanceIntent;
                // While the guide flag is false, the dance guide screen is opened instead of the
                // music screen. Both builders get argument 2.
                if (!ConfigManager.getInstance().getBoolean("config_show_bodydance_guide",false)) {
                    bodyDanceIntent = DanceMusicGuideActivity.buildIntent(context, 2);
                } else {
                    bodyDanceIntent = DanceMusicActivity.buildIntent(context,2);
                }
                targetIntents = new Intent[]{parentIntent, bodyDanceIntent};
                // Types 6 and 7 start their stack and return here instead of reaching the shared
                // start at the end.
                context.startActivities(targetIntents);
                return true;
            case 7:
                // Trivia uses no value from bo; only the login check decides how the class is
                // attached.
                Intent triviaIntent = new Intent();
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startGotoClass(context, triviaIntent, PersonlTriviaActivity.class);
                } else {
                    triviaIntent.setClass(context, PersonlTriviaActivity.class);
                }
                targetIntents = new Intent[]{parentIntent, triviaIntent};
                context.startActivities(targetIntents);
                return true;
            default:
                // Unknown types leave targetIntents null, so nothing starts and false is returned.
                targetIntents = null;
                break;
        }
        if (targetIntents != null) {
            context.startActivities(targetIntents);
            return true;
        }
        return false;
    }
}

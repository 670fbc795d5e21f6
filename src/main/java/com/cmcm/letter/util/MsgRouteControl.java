/*
 * Turns a tapped link in a message into navigation. routeMessage checks the bean against
 * supportedTypes, then switches on its type to open a screen, run the caller's callback, or show a
 * toast. Every handled type except 37 first requires a logged-in account, and otherwise opens the
 * login screen instead. The string from getExtend serves as the target id, or the URL for type 7,
 * and that same value is sent in a click report when source is 2. The returned flag tells the
 * caller whether a screen was started.
 */
package com.cmcm.letter.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.BattleDetailActivity;
import com.cmcm.bean.LinkTextBean;
import com.cmcm.cmlive.activity.ActivityDetailActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.game.trivia.view.PersonlTriviaActivity;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.milliondance.activity.MillionDanceHallActivity;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoFunctionActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.ToastUtils;
import com.cmcm.visitorlist.activity.VisitorListAct;

public class MsgRouteControl {
    /**
     * Link types that routeMessage acts on; for any other type it does nothing and returns false.
     * Every listed value has its own case in the switch below.
     */
    public static final int[] supportedTypes = new int[]{7, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37};

    /**
     * Lets the caller supply the action for type 33, which this class does not perform itself.
     */
    public static interface OnClickCallback {
        void onClick();
    }

    /**
     * Same as the five-argument form with no callback, so a type 33 link does nothing beyond its
     * login check.
     */
    public static boolean routeMessage(Context context, LinkTextBean bean, int source, int types) {
        return routeMessage(context, bean, source, types, null);
    }

    /**
     * Linear scan of supportedTypes; isSupportedType below gives the same answer for a bare int.
     */
    private static boolean isSupportedBean(LinkTextBean bean) {
        for (int type : supportedTypes) {
            if (type == bean.getType()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isSupportedType(int type) {
        for (int typeInFilter : supportedTypes) {
            if (typeInFilter == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a screen was started, the login screen included; a toast, a type 33
     * callback or an early stop leaves it false. source picks the origin values passed to some
     * screens and decides whether a click is reported; types is only passed into that report.
     */
    public static boolean routeMessage(Context context, LinkTextBean bean, int source, int types, OnClickCallback callback) {
        boolean actionRunning = false;
        if (bean == null) {
            return false;
        }
        if (isSupportedBean(bean)) {
            // vid is the id sent in the click report at the end; type 7 replaces it with the URL.
            String vid = bean.getExtend();
            switch (bean.getType()) {
                case 7:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        // Type 7 opens a page for the bean's URL, passed under the key url.
                        Intent intent = new Intent(context, ActivityAct.class);
                        intent.putExtra("url", bean.getUrl());
                        vid = bean.getUrl();
                        context.startActivity(intent);
                        actionRunning = true;
                        break;
                    }
                    // Not logged in: open the login screen with the same fixed arguments 0 and 16
                    // used in every case; this still counts as an action.
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 27:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        VideoFunctionActivity.start(context, bean.getExtend());
                        actionRunning = true;
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 28:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        String authorId = bean.getExtend();
                        // Maps source to the origin passed to AnchorAct: 1 gives 25, 2 gives 21,
                        // and any other value passes through, so 5 stays 5.
                        int from = 25;
                        if (source == 2) {
                            from = 21;
                        } else if (source != 1) {
                            from = source;
                        }
                        // source itself is overwritten, so a source of 2 becomes 21 and the click
                        // report after the switch is skipped for this type.
                        source = from;
                        // An empty author id shows the generic toast and returns false.
                        if (TextUtils.isEmpty(authorId)) {
                            showSystemToast(context);
                            break;
                        }
                        // The current user's own id opens their profile through launch with -1
                        // instead of start.
                        if (TextUtils.equals(authorId, AccountManager.getInstance().getUid())) {
                            AnchorAct.launch(context, AccountManager.getInstance().getUid(), -1);
                        } else {
                            AnchorAct.start(context, authorId, null, source);
                        }
                        actionRunning = true;
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 29:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        // An empty battle id just stops, with no toast and a false result.
                        if (!TextUtils.isEmpty(bean.getExtend())) {
                            BattleDetailActivity.start(context, bean.getExtend());
                            actionRunning = true;
                        }
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 30:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        if (!TextUtils.isEmpty(bean.getExtend())) {
                            // Builds a minimal VideoDataInfo holding only the video id and an
                            // empty user id; the player gets the fixed values 5 and "5".
                            VideoDataInfo videoDataInfo = new VideoDataInfo();
                            videoDataInfo.videoId = bean.getExtend();
                            videoDataInfo.userId = "";
                            CMVideoPlayerFragment.startShortVideo(context, new Intent(), videoDataInfo, null, null, 5, "5");
                            actionRunning = true;
                            break;
                        }
                        showSystemToast(context);
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 31:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        if (TextUtils.isEmpty(bean.getExtend())) {
                            showSystemToast(context);
                            break;
                        }
                        GatherMusicActivity.launchWithBean(context, null, bean.getExtend());
                        actionRunning = true;
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 32:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        if (!TextUtils.isEmpty(bean.getExtend())) {
                            VisitorListAct.start(context, bean.getExtend(), false);
                            actionRunning = true;
                            break;
                        }
                        showSystemToast(context);
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 33:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        // Type 33 hands off to the callback and returns false even when the
                        // callback runs; with no callback nothing happens.
                        if (callback != null) {
                            callback.onClick();
                        }
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 34:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        // Source 1 passes 6 and anything else passes 4; type 36 below uses the
                        // opposite mapping.
                        MillionDanceHallActivity.start(context, source == 1 ? 6 : 4);
                        actionRunning = true;
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 35:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        if (!TextUtils.isEmpty(bean.getExtend())) {
                            ActivityDetailActivity.start(context, bean.getExtend());
                            actionRunning = true;
                            break;
                        }
                        showSystemToast(context);
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 36:
                    if (AccountManager.getInstance().isLoggedIn()) {
                        // Reverse of type 34: source 1 passes 4 and anything else passes 6.
                        PersonlTriviaActivity.launch(context, source != 1 ? 6 : 4);
                        actionRunning = true;
                        break;
                    }
                    LoginMainActivity.startWithParam(context, 0, 16);
                    actionRunning = true;
                    break;
                case 37:
                    // Type 37 needs no login and only shows a toast with this literal text,
                    // returning false.
                    ToastUtils.showToast("SKIP_SIGN_IN");
                    break;
                default:
                    showSystemToast(context);
                    break;
            }
            // Sent only for source 2, after every branch, whether or not a screen opened.
            if (source == 2) {
                new BaseTracerImpl("shorts_systemmessage_click").putInt("types", types).putString("vid", vid).report();
            }
        }
        return actionRunning;
    }

    /**
     * Short toast with the generic system message, used when a link has no target id.
     */
    private static void showSystemToast(Context context) {
        Toast.makeText(context, R.string.msg_sys_toast, Toast.LENGTH_SHORT).show();
    }
}

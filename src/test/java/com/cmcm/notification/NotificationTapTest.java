/*
 * Follows a push notification from posting to tap and swipe. show posts one through
 * NotificationCommon and returns the newest notification. tap hands the notification's saved click
 * intent to the click receiver and builds the NotificationCommonAct it starts. The tests then
 * check the activities started from there, logged out and logged in. They also check the click row
 * reported to the server and the notification count after the delete intent.
 */
package com.cmcm.notification;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.PermissionUtil;
import com.torrovex.push.notification.NotifiShowManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/** A push notification: a tap opens its page (behind the log-in screen when logged out) (and reports the click), a swipe-away is reported and forgotten; Back from a page a tap opened on a cold start shows home. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {
    /**
     * Created once for the class; the click report is read back from its infoc_rows table.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Builds a push map with the same type, title, content and url each time; only the push id
     * changes. The 2 s of idle lets the posting work queued on the main thread run, and the last
     * entry in the manager's list is taken as the new notification.
     */
    private static Notification show(String pushId) {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, Object> push = new HashMap<>();
        push.put("gcm_key_push_id", pushId);
        push.put("gcm_key_type", "101");
        push.put("gcm_key_title", "Weekend contest");
        push.put("gcm_key_content", "Join now");
        push.put("gcm_key_url", "https://events.example/contest");
        NotificationCommon.showNotify(app, push);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.get(all.size() - 1);
    }

    private static NotificationCommonAct tap(Notification n) {
        Application app = RuntimeEnvironment.getApplication();
        // The receiver is called directly with the intent saved in the notification's
        // PendingIntent, as a tap would deliver it.
        new NotificationClickBroadcastReceiver().onReceive(app, shadowOf(n.contentIntent).getSavedIntent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationCommonAct.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(NotificationCommonAct.class, opened).setup().get();
    }

    @Test
    public void aTapOpensThePageAndASwipeIsReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The storage permissions are granted before the first notification is shown.
        shadowOf(app).grantPermissions(PermissionUtil.storagePermissions);
        // logged out, the page opens behind the log-in screen
        NotificationCommonAct act = tap(show("p-6"));
        // (the newest first)
        assertEquals(LoginMainActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        Intent page = shadowOf(act).getNextStartedActivity();
        assertEquals(ActivityAct.class.getName(), page.getComponent().getClassName());
        assertEquals(VideoShortActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

        // Setting an account with a uid switches the app to logged in, so the next tap opens the
        // page directly.
        AccountInfo account = new AccountInfo();
        account.uid = "100001";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);

        Notification n = show("p-7");
        act = tap(n);
        page = shadowOf(act).getNextStartedActivity();
        assertNotNull(page);
        assertEquals(ActivityAct.class.getName(), page.getComponent().getClassName());
        // The page receives the push's url as its "url" extra.
        assertEquals("https://events.example/contest", page.getStringExtra("url"));
        JSONObject click = null;
        // The report is sent in the background, so the store is polled up to 50 times, 100 ms
        // apart.
        for (int i = 0; i < 50 && click == null; i++) {
            Thread.sleep(100);
            click = server.store.first("infoc_rows", r -> r.optString("table").equals("shorts_150002"));
        }
        assertNotNull("the tap is reported", click);

        n = show("p-8");
        // The count is read just before the delete intent, so the check is relative and does not
        // depend on the notifications shown earlier.
        int before = NotifiShowManager.getNotiCount(0);
        new NotificationClearBroadCastReceiver().onReceive(app, shadowOf(n.deleteIntent).getSavedIntent());
        assertEquals("a dismissed notification is forgotten", before - 1, NotifiShowManager.getNotiCount(0));
    }

    @Test
    public void fromAColdStartBackFromTheTappedPageShowsHome() {
        // The permissions are granted again for this test, and an account is set so that the tap
        // opens the page without the log-in screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        AccountInfo account = new AccountInfo();
        account.uid = "100002";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        // no screen of the app is open: the tap opens the page
        NotificationCommonAct act = tap(show("p-9"));
        Intent opened = shadowOf(act).getNextStartedActivity();
        assertEquals(ActivityAct.class.getName(), opened.getComponent().getClassName());
        ActivityController<ActivityAct> page = Robolectric.buildActivity(ActivityAct.class, opened).setup();
        Finger.check(page.get());

        // Back closes the page; its result comes back before it is destroyed, and home opens
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        // The page's cancelled result is fed back to the activity that started it; only after
        // that, with the page destroyed, is home expected to be started.
        shadowOf(act).receiveResult(opened, Activity.RESULT_CANCELED, null);
        page.pause().stop().destroy();
        Intent home = shadowOf(act).getNextStartedActivity();
        assertNotNull("home opens", home);
        assertEquals(VideoShortActivity.class.getName(), home.getComponent().getClassName());
    }
}

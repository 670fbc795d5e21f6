/*
 * Follows the local picture reminder from its alarm broadcast to the posted notification. The
 * receiver is called directly and is expected to start LocalPicPushService. The service is then
 * run by hand, and the notification manager is polled for notification 11, whose large view must
 * be set.
 */
package com.cmcm.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cmcm.util.PermissionUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.server.StandInServer;

/** The local reminder for a user who never logged in: its alarm's broadcast posts the picture notification. */
@RunWith(RobolectricTestRunner.class)
public class LocalReminderTest {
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

    @Test
    public void theAlarmPostsTheReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The storage permissions are granted before the receiver runs.
        shadowOf(app).grantPermissions(PermissionUtil.storagePermissions);
        new LocalPicPushReceiver().onReceive(app, new Intent("com.cmcm.shorts.local_pic_push_receiver"));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(LocalPicPushService.class.getName(), start.getComponent().getClassName());
        // The service is created and given one start command, with flags 0 and start id 1, using
        // the intent the receiver produced.
        Robolectric.buildService(LocalPicPushService.class, start).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = null;
        // Up to 100 rounds, each of 100 ms of looper time plus 100 ms of real sleep, until
        // notification 11 is posted.
        for (int i = 0; i < 100 && reminder == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            reminder = shadowOf(nm).getNotification(11);
        }
        assertNotNull("the reminder is shown", reminder);
        assertNotNull(reminder.bigContentView);
    }
}

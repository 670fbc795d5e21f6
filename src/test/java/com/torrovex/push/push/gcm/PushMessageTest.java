/*
 * Feeds JSON push messages to GCMIntentService as Robolectric-started services and counts the
 * notifications the NotificationManager shadow has recorded. deliver starts the service, runs the
 * clock, and returns every notification posted so far in the test, not only the new ones. A
 * repeated delivery therefore proves deduplication when the total stays the same. texts flattens a
 * notification's custom view into its strings so the title and content can be checked.
 */
package com.torrovex.push.push.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.torrovex.push.push.gcm.sdk.GCMJobIntentService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import de.greenrobot.event.EventBus;

/** A push message delivered to the app's push service shows its notification; a repeat of it does not. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Each call starts a new service with the ACTION_RECEIVE intent and the message in the "msg"
     * extra.
     */
    private static List<Notification> deliver(String msg) throws InterruptedException {
        Intent intent = new Intent(GCMJobIntentService.ACTION_RECEIVE).putExtra("msg", msg);
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Fifty rounds, each idling the main looper 100 ms and sleeping 100 ms of real time, give
        // both looper tasks and work on other threads about five seconds to finish.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The list keeps growing across calls within a test. For example, delivering the same
        // message twice returns size 1 both times when the repeat posts nothing.
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Depth-first: a TextView gives its text plus '|', a group concatenates its children in order,
     * and any other view gives "". For example, a layout holding the title and content yields
     * "Live tonight|Your friend goes live at nine|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void aMessageShowsItsNotificationOnce() throws Exception {
        String msg = "{\"pushid\":\"81\",\"channel\":\"1\",\"action\":\"101\",\"title\":\"Live tonight\","
                + "\"content\":\"Your friend goes live at nine\",\"url\":\"https://events.example/81\"}";
        List<Notification> shown = deliver(msg);
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertNotNull(n.contentIntent);
        // Inflates the notification's RemoteViews into a throwaway FrameLayout parent so its texts
        // can be read.
        String shownText = texts(n.contentView.apply(RuntimeEnvironment.getApplication(),
                new FrameLayout(RuntimeEnvironment.getApplication())));
        assertTrue(shownText, shownText.contains("Live tonight"));
        assertTrue(shownText, shownText.contains("Your friend goes live at nine"));

        assertEquals("the same push id is not shown again", 1, deliver(msg).size());
    }

    @Test
    public void aMessageWhoseIdIsNotANumberIsShownOnce() throws Exception {
        // The id "p-82" is not numeric, yet a repeat of it must still be dropped.
        String msg = "{\"pushid\":\"p-82\",\"channel\":\"1\",\"action\":\"101\",\"title\":\"t\",\"url\":\"u\"}";
        assertEquals(1, deliver(msg).size());
        assertEquals("the same push id is not shown again", 1, deliver(msg).size());
    }

    @Test
    public void messagesTheAppCannotRouteAreDropped() throws Exception {
        // a profile push needs a logged-in user; an unknown action and a message without channel go nowhere
        deliver("{\"pushid\":\"90\",\"channel\":\"1\",\"action\":\"103\",\"title\":\"t\",\"uid\":\"5\"}");
        deliver("{\"pushid\":\"91\",\"channel\":\"1\",\"action\":\"999\",\"title\":\"t\"}");
        deliver("{\"pushid\":\"92\",\"action\":\"101\",\"title\":\"t\",\"url\":\"u\"}");
        // Since the count is cumulative, a total of 1 shows that messages 90, 91 and 92 posted
        // nothing and only 93 was shown.
        assertEquals("only the one it can route is shown", 1,
                deliver("{\"pushid\":\"93\",\"channel\":\"1\",\"action\":\"101\",\"title\":\"t\",\"url\":\"u\"}").size());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

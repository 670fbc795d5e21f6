/*
 * Drives the add-topic screen under Robolectric against a local StandInServer that starts once for
 * the class. The test puts one uid and token both into the server's accounts table and into the
 * app's account and session singletons. It then registers itself on the default EventBus, so
 * onEventMainThread captures the AddActRes the screen posts. Pressing ensure with an empty title
 * must show the title-hint toast and keep the screen open. A typed title is then awaited through
 * main-looper idling and checked for trimming, the description, a null id and a finishing screen.
 */
package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/** Adding a topic: an empty title is refused; a title no topic has yet goes back to the publish page as typed. */
@RunWith(RobolectricTestRunner.class)
public class AddTopicTest {
    /**
     * Shared by both class hooks; it is created before any test and stopped after all of them.
     */
    private static StandInServer server;
    /**
     * Static, so the bus handler and the test read the same field; it stays null until the bus
     * delivers, and the wait loop below polls exactly that.
     */
    private static AddActRes received;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        // Port 0 lets the server take any free port; the returned base address is not needed in
        // this test.
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The publish page's side: it takes the topic the add screen posts. */
    public void onEventMainThread(AddActRes res) {
        // The default EventBus finds this handler by its name when the test registers; it runs on
        // the main thread, so the value only appears while the main looper is idled.
        received = res;
    }

    @Test
    public void newTopicGoesBackAsTypedAndAnEmptyTitleIsRefused() throws Exception {
        // The same uid and token go into the server's table and into the app's session, so both
        // sides hold matching credentials.
        server.store.insert("accounts", new JSONObject().put("uid", "801").put("token", "tok801"));
        AccountInfo account = new AccountInfo();
        account.uid = "801";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok801");
        // Registered before the screen is built, so the post that follows the second press reaches
        // onEventMainThread.
        EventBus.getDefault().register(this);

        AddActActivity add = Robolectric.buildActivity(AddActActivity.class).setup().get();
        assertEquals(java.util.List.of(), com.cmcm.letter.MsgTestSupport.idNames(add.getWindow().getDecorView()));
        com.cmcm.Finger.check(add);
        // Both fields are still empty here, so the press must produce the hint toast checked next
        // rather than a post.
        com.cmcm.Finger.press(add.findViewById(R.id.ensure));
        assertEquals(add.getString(R.string.add_activity_title_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ((EditText) add.findViewById(R.id.title_edit_text)).setText(" sunset run ");
        ((EditText) add.findViewById(R.id.desc_edit_text)).setText("run at dusk");
        // The title has a space at each end while the assertion below expects "sunset run", so the
        // screen trims it; the description must arrive unchanged.
        com.cmcm.Finger.press(add.findViewById(R.id.ensure));
        // At most 50 rounds of 100 ms looper time plus 100 ms real sleep, about 10 s, ending early
        // once received is set; the real sleep lets work off the main looper advance between
        // idles.
        for (int i = 0; i < 50 && received == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("sunset run", received.title);
        assertEquals("run at dusk", received.desc);
        // A title no topic has yet comes back without an id.
        assertNull("a new topic has no id yet", received.id);
        assertTrue(add.isFinishing());
        // Unregistering keeps later posts from reaching this instance.
        EventBus.getDefault().unregister(this);
    }
}

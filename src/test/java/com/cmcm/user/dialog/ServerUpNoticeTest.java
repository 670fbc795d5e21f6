/*
 * Checks that opening the log-in screen starts the maintenance notice only when the server reports
 * maintenance, and that OK closes it. The helper openLogInAndWait opens log-in, lets the status
 * request answer, then looks through the activities started for the notice. The test first expects
 * no notice, then seeds a maintenance status with a prompt and waits out the check interval. It
 * then expects the notice, opens it from the captured intent, and checks its message and OK
 * button.
 */
package com.cmcm.user.dialog;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.login.view.activity.LoginMainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.StandInServer;

/** The log-in screen asks whether the server is under maintenance and, when it is, shows the server's notice. */
@RunWith(RobolectricTestRunner.class)
public class ServerUpNoticeTest {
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

    /**
     * Runs a fixed 30 rounds of 100 ms, about 3 s, without stopping early. It then drains the
     * queue of started activities and returns the first intent that targets the notice, or null if
     * there is none.
     */
    private static Intent openLogInAndWait() throws InterruptedException {
        Robolectric.buildActivity(LoginMainActivity.class).setup();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && ServerUpDialogAct.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    @Test
    public void noticeOnlyWhileUnderMaintenanceAndOkClosesIt() throws Exception {
        BloodEyeApplication.getInstance().setPrivacyEnabled(true); // the user accepted the privacy policy
        assertNull("no notice while the server is up", openLogInAndWait());

        // Status 2 is the value the test pairs with a maintenance notice, and the prompt is the
        // text the notice must show.
        server.store.insert("server_status", new JSONObject().put("server_status", 2).put("prompt", "Back at six"));
        Thread.sleep(ServerUpDialogAct.upDialogInterval + 500); // the check runs at most once per interval
        Intent notice = openLogInAndWait();
        assertTrue("the notice opens under maintenance", notice != null);

        // The notice is built from the captured intent, so it gets the extras the log-in screen
        // set.
        ServerUpDialogAct act = Robolectric.buildActivity(ServerUpDialogAct.class, notice).setup().get();
        Finger.check(act);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Finger.check(dialog);
        // The message view's id comes from the com.cm.crash resources, not from the app's own R.
        assertEquals("Back at six", ((TextView) dialog.findViewById(com.cm.crash.R.id.message)).getText().toString());
        // button1 is the dialog's OK button; pressing it should finish the notice activity.
        Finger.press(dialog.findViewById(R.id.button1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("OK closes the notice", act.isFinishing());
    }
}

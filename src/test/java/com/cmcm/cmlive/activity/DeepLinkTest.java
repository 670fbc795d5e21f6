/*
 * Opens links as an outside VIEW intent would and reads back which screens the link screen
 * started. openCold builds H5TransActivity with the link, idles 600 ms, requires it to finish,
 * destroys it, and drains every recorded start into a list in start order; open returns only the
 * last entry. With no account, the custom-scheme profile link must lead to log-in. With an
 * account, the web profile link and the record link must each start home first and then their
 * target.
 */
package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cmcm.user.AnchorAct;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.PermissionUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/**
 * A link opens the app: H5TransActivity reads it and GotoUtil.openPage opens the page it names (over home when the app
 * was not running), then the link screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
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

    /** Opens the link as the manifest's filter does, with no other screen open; the link screen closes once done. */
    private static List<Intent> openCold(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<H5TransActivity> trans = Robolectric.buildActivity(H5TransActivity.class, view).setup();
        // 600 ms of looper time are allowed before the link screen must have finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the link screen closes", trans.get().isFinishing());
        // Ending its lifecycle here keeps this instance from lingering when the next link builds a
        // new one.
        trans.pause().stop().destroy();
        List<Intent> started = new ArrayList<>();
        // Each call returns and removes the latest start, so inserting at index 0 rebuilds start
        // order; draining them all also clears the record before the next link.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        return started;
    }

    private static Intent open(String link) {
        List<Intent> started = openCold(link);
        assertFalse(started.isEmpty());
        // The last screen started is the one the link names.
        return started.get(started.size() - 1);
    }

    @Test
    public void profileLinkOpensTheProfileOnceLoggedIn() {
        // No account is stored yet, so the profile link leads to log-in instead.
        assertEquals(LoginMainActivity.class.getName(), open("cmshorts://openbozhupage?id=/777").getComponent().getClassName());

        AccountInfo account = new AccountInfo();
        account.uid = "601";
        account.loginType.value = 104;
        // Only the account info is set; this test gives the session no token.
        AccountManager.getInstance().setAccountInfo(account);
        // The uid 777 is followed by a slash in the link; the extra must come out as plain 777.
        List<Intent> started = openCold("https://www.clipstream.example/user/?s=777/");
        assertEquals("the profile opens over home", 2, started.size());
        assertEquals(VideoShortActivity.class.getName(), started.get(0).getComponent().getClassName());
        Intent profile = started.get(1);
        assertEquals(AnchorAct.class.getName(), profile.getComponent().getClassName());
        assertEquals("the slash is stripped", "777", profile.getStringExtra("uid"));

        // the record link: home, then the recorder (the camera, microphone and storage already allowed)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);
        started = openCold("cmshorts://openshortvideorecord");
        // Home first, then the recorder, as with the profile link.
        assertEquals(2, started.size());
        assertEquals(VideoShortActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals(ShortVideoRecorderActivity.class.getName(), started.get(1).getComponent().getClassName());
    }
}

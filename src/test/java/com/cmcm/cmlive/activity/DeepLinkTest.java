package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.server.StandInServer;

/** A link opens the app: H5TransActivity reads it and GotoUtil.openPage opens the page it names, then the link screen closes. */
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

    private static Intent open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        H5TransActivity trans = Robolectric.buildActivity(H5TransActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue("the link screen closes", trans.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    @Test
    public void profileLinkOpensTheProfileOnceLoggedIn() {
        assertEquals(LoginMainActivity.class.getName(), open("cmshorts://openbozhupage?id=/777").getComponent().getClassName());

        AccountInfo account = new AccountInfo();
        account.uid = "601";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        Intent profile = open("https://www.clipstream.example/user/?s=777/");
        assertEquals(AnchorAct.class.getName(), profile.getComponent().getClassName());
        assertEquals("the slash is stripped", "777", profile.getStringExtra("uid"));
    }
}

package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cmcm.BloodEyeApplication;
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

import java.time.Duration;

import standin.server.StandInServer;

/**
 * The start: the manifest's Application with its startup tasks, then the launcher SplashActivity, which opens the
 * log-in screen when no account is stored and the home screen when one is. The README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        System.out.println("stand-in server at " + server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Intent splashOpens() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BloodEyeApplication);
        // the user has let the app read and write storage (else the splash asks first)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("the splash hands on and finishes", splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        System.out.println("splash opened " + next.getComponent().getClassName());
        return next;
    }

    @Test
    public void splashOpensLogInWithoutAccountAndHomeWithOne() {
        Intent next = splashOpens();
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class, next).setup().get();
        assertTrue(login.getWindow().getDecorView().isShown());

        AccountInfo account = new AccountInfo();
        account.uid = "100001";
        account.nickName = "Ria";
        account.loginType.value = 104; // a phone log-in
        AccountManager.getInstance().setAccountInfo(account);
        next = splashOpens();
        assertEquals(VideoShortActivity.class.getName(), next.getComponent().getClassName());
        VideoShortActivity home = Robolectric.buildActivity(VideoShortActivity.class, next).setup().get();
        assertTrue(home.getWindow().getDecorView().isShown());
    }
}

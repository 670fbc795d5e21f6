/*
 * Boots the app under Robolectric with a local StandInServer and walks the launcher path twice.
 * With no stored account the splash must start LoginMainActivity; once an account and token are
 * set in the app and on the server, it must start VideoShortActivity. splashOpens grants storage
 * permission, builds the splash, idles five seconds and returns the intent it started. The second
 * pass also checks that the area config the splash fetched is the row for the device country. It
 * then sends a letter through the server's HTTP endpoint, inserts a notice, and polls the messages
 * tab until both texts show.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.PermissionUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.server.StandInServer;

/**
 * The start: the manifest's Application with its startup tasks, then the launcher SplashActivity, which opens the
 * log-in screen when no account is stored and the home screen when one is. The README's start command runs this.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private static StandInServer server;
    /**
     * Holds the address start returns; the raw HTTP request near the end is built from it.
     */
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        base = server.start(0);
        System.out.println("stand-in server at " + base);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static Intent splashOpens() {
        // The Application Robolectric created must be the manifest's own class, otherwise its
        // startup tasks never ran.
        assertTrue(RuntimeEnvironment.getApplication() instanceof BloodEyeApplication);
        // the user has let the app read and write storage (else the splash asks first)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Finger.check(splash);
        // Five seconds of looper time are given before the assertion that the splash has finished,
        // so the splash must hand on within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("the splash hands on and finishes", splash.isFinishing());
        // getNextStartedActivity returns and removes the most recent start, so each call of this
        // helper reads the intent of its own splash.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        System.out.println("splash opened " + next.getComponent().getClassName());
        return next;
    }

    @Test
    public void splashOpensLogInWithoutAccountAndHomeWithOne() throws Exception {
        // the operators' areas; the splash asks for them once the user accepted the terms
        server.store.insert("area_config", new JSONObject().put("country", GlobalEnv.getCountryCode()).put("area", "A_EU"));
        // A second row for another country; since the stored area must later be A_EU, the splash
        // has to pick the device country's row and not just any row.
        server.store.insert("area_config", new JSONObject().put("country", "ZZ").put("area", "A_ZZ"));
        Intent next = splashOpens();
        // No account is stored yet, so the splash must route to log-in.
        assertEquals(LoginMainActivity.class.getName(), next.getComponent().getClassName());
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class, next).setup().get();
        Finger.check(login);
        assertTrue(login.getWindow().getDecorView().isShown());
        Finger.press(login.findViewById(R.id.select_privacy_layout));

        AccountInfo account = new AccountInfo();
        account.uid = "100001";
        account.nickName = "Ria";
        account.loginType.value = 104; // a phone log-in
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok100001");
        // The server's row carries the same uid and token that were just put into the app.
        server.store.insert("accounts", new JSONObject().put("uid", "100001").put("token", "tok100001").put("nickname", "Ria"));
        // Same helper again; with an account now stored, the splash must route to home.
        next = splashOpens();
        assertEquals(VideoShortActivity.class.getName(), next.getComponent().getClassName());
        // The config arrives asynchronously, so the value is awaited before its exact content is
        // compared.
        waitFor(() -> !ConfigManager.getInstance().getString("setting_area_config", "").isEmpty()); // the splash asked for it
        assertEquals("the area of this country", "A_EU", ConfigManager.getInstance().getString("setting_area_config", ""));
        VideoShortActivity home = Robolectric.buildActivity(VideoShortActivity.class, next).setup().get();
        waitFor(() -> home.findViewById(R.id.no_net_layout).isShown()); // the home list has come: empty, a retry
        Finger.check(home);
        assertTrue(home.getWindow().getDecorView().isShown());

        // a letter from Ada and a notice from the operators show in the messages tab
        server.store.insert("accounts", new JSONObject().put("uid", "100002").put("token", "tok100002").put("nickname", "Ada"));
        // A raw request to the server's sendLetter endpoint, outside the app, from user 100002 to
        // 100001; setDoOutput turns the connection into a POST.
        HttpURLConnection send = (HttpURLConnection) new URL(base + "/url/sendLetter").openConnection();
        send.setDoOutput(true);
        // Form-encoded body, in which "+" decodes to a space, so the letter reads "see you at
        // eight".
        send.getOutputStream().write("tuid=100002&token=tok100002&sid=100002&rid=100001&type=1&content=see+you+at+eight"
                .getBytes(StandardCharsets.UTF_8));
        // Asking for the response code completes the request; 200 confirms the server took the
        // letter.
        assertEquals(200, send.getResponseCode());
        // A notice with an empty uid, timed one minute in the past.
        server.store.insert("notices", new JSONObject().put("uid", "").put("content", "The summer contest is open")
                .put("type", 1).put("time", System.currentTimeMillis() - 60000));
        Finger.press(home.findViewById(R.id.tab_message));
        View list = home.findViewById(R.id.video_short_content);
        // Polls for both texts together for up to 50 rounds, about 10 s of real time; the two
        // asserts after it then say which text is missing if the wait ran out.
        for (int i = 0; i < 50 && !(shows(list, "Ada: see you at eight") && shows(list, "The summer contest is open")); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(shows(list, "Ada: see you at eight"));
        assertTrue(shows(list, "The summer contest is open"));
        Finger.check(home);
    }
}

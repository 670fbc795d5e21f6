package com.cmcm.milliondance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Supplier;

import standin.server.StandInServer;

/** The million-dance hall: with no contest it says so and closes; with one, the player joins its hall. */
@RunWith(RobolectricTestRunner.class)
public class MillionDanceHallTest {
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
    public void joinsTheNextContestsHall() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        server.store.insert("accounts", new JSONObject().put("uid", "911").put("token", "tok911").put("nickname", "Kai"));
        AccountInfo account = new AccountInfo();
        account.uid = "911";
        account.nickName = "Kai";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok911");

        MillionDanceHallActivity none = Robolectric.buildActivity(MillionDanceHallActivity.class).setup().get();
        assertNotNull(waitFor(() -> none.isFinishing() ? none : null));
        assertEquals(none.getString(R.string.No_match), ShadowToast.getTextOfLatestToast());

        server.store.insert("million_games", new JSONObject().put("game_id", "g1").put("reward", "5000")
                .put("rule_desc", "Dance to the end to share the prize").put("start_time", System.currentTimeMillis() / 1000 + 7200));
        MillionDanceHallActivity hall = Robolectric.buildActivity(MillionDanceHallActivity.class).setup().get();
        assertNotNull("the player is in the hall", waitFor(() -> server.store.first("million_hall",
                row -> row.optString("gid").equals("g1") && row.optString("uid").equals("911"))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the hall's user list loads
        assertFalse("the hall stays open", hall.isFinishing());
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets lists lay out (a frame)
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

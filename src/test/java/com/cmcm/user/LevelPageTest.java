/*
 * Checks that the level page shows the level and experience stored for an account. The test
 * inserts that account, signs in as it by setting AccountManager's account and SessionManager's
 * token, and opens LevelActivity. It then polls until the level text ends in 16 before checking
 * the experience line. Finally it checks that the current account's mUserLevel was updated.
 */
package com.cmcm.user;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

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

import java.time.Duration;

import standin.server.StandInServer;

/** The level page: my level and my experience within it, as the server holds them. */
@RunWith(RobolectricTestRunner.class)
public class LevelPageTest {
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
    public void showsLevelAndExperienceFromServer() throws Exception {
        // Experience counts from the start of the level: with cur_exp 350, level_start_exp 200 and
        // next_exp 500, the expected detail is 350 − 200 = 150 out of 500 − 200 = 300.
        server.store.insert("accounts", new JSONObject().put("uid", "761").put("token", "tok761").put("nickname", "Ria")
                .put("level", 16).put("cur_exp", 350).put("next_exp", 500).put("level_start_exp", 200));
        AccountInfo me = new AccountInfo();
        me.uid = "761";
        me.nickName = "Ria";
        me.loginType.value = 104;
        // The account and token are set before the activity is built, so its first request goes
        // out as this user.
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok761");

        LevelActivity screen = Robolectric.buildActivity(LevelActivity.class).setup().get();
        TextView level = screen.findViewById(R.id.levelNumTv);
        // Up to 80 rounds of 100 ms of looper time plus a 100 ms sleep, about 16 s, until the
        // level view's text ends with 16.
        for (int i = 0; i < 80 && !level.getText().toString().endsWith("16"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(screen.getString(R.string.level_info, "16"), level.getText().toString());
        Finger.check(screen);
        assertEquals(screen.getString(R.string.level_exp_detail, 150L, 300L),
                ((TextView) screen.findViewById(R.id.expInfo)).getText().toString());
        // The level read from the server is also written back into the current account.
        assertTrue(AccountManager.getInstance().getCurrentAccount().mUserLevel == 16);
    }
}

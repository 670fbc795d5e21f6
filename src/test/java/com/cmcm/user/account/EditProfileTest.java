package com.cmcm.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.server.StandInServer;

/**
 * Editing my profile: the page shows my name, and Save does nothing until something changed. Saving a change is
 * blocked before any request by the word check (see /work/notes/jobs-j-pages.md), so it is not tested here.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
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
    public void showsMyNameAndSaveWaitsForAChange() throws Exception {
        JSONObject row = server.store.insert("accounts", new JSONObject().put("uid", "611").put("token", "tok611").put("nickname", "Ria"));
        AccountInfo me = new AccountInfo();
        me.uid = "611";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok611");

        EditAttribActivity page = Robolectric.buildActivity(EditAttribActivity.class).setup().get();
        assertEquals("Ria", ((EditText) page.findViewById(R.id.edit_user_name)).getText().toString());
        page.findViewById(R.id.toolbar_tv_second).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("nothing to save: no check, no message", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertEquals("Ria", row.getString("nickname"));
    }
}

package com.cmcm.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Editing my profile: a name another user holds is refused; a free one is saved on the server and kept. */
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

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")", done.getAsBoolean());
    }

    @Test
    public void takenNameRefusedFreeNameSaved() throws Exception {
        JSONObject row = server.store.insert("accounts", new JSONObject().put("uid", "611").put("token", "tok611").put("nickname", "Ria"));
        server.store.insert("accounts", new JSONObject().put("uid", "612").put("token", "tok612").put("nickname", "Leo"));
        AccountInfo me = new AccountInfo();
        me.uid = "611";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok611");

        EditAttribActivity page = Robolectric.buildActivity(EditAttribActivity.class).setup().get();
        EditText name = page.findViewById(R.id.edit_user_name);
        name.setText("Leo");
        page.findViewById(R.id.toolbar_tv_second).performClick();
        String taken = RuntimeEnvironment.getApplication().getString(R.string.nickname_exist);
        waitFor("a taken name is refused", () -> taken.equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(page.isFinishing());
        assertEquals("Ria", row.getString("nickname"));

        name.setText("Ria Sun");
        page.findViewById(R.id.toolbar_tv_second).performClick();
        waitFor("saving closes the page", page::isFinishing);
        assertEquals("Ria Sun", row.getString("nickname"));
        assertEquals("Ria Sun", AccountManager.getInstance().getCurrentAccount().nickName);
    }
}

package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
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
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Settings: the privacy switches are set on the server, a refused confirmation turns the switch back, log-out opens log-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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
    public void privacySwitchesAndLogOut() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "701").put("token", "tok701").put("nickname", "Ada"));
        AccountInfo account = new AccountInfo();
        account.uid = "701";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok701");
        // opened from the profile, which hands over the chat price it loaded
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingAct.class)
                .putExtra("extra_coc_value", "0.50").putExtra("extra_coc_max", "9.00").putExtra("extra_coc_min", "0.10");
        SettingAct settings = Robolectric.buildActivity(SettingAct.class, intent).setup().get();

        // privacy on: the server stores it, the app keeps it
        SwitchCompat privacy = settings.findViewById(R.id.item_privacy_switch);
        privacy.performClick();
        waitFor(() -> !server.store.table("privacy").isEmpty());
        waitFor(() -> ConfigManager.getInstance().getBoolean("setting_privacy_config", false));
        JSONObject row = server.store.table("privacy").get(0);
        assertEquals("701", row.getString("uid"));
        assertEquals("1", row.getString("type"));
        assertTrue(row.getBoolean("on"));
        assertTrue(privacy.isChecked());

        // a private account asks first; cancelling sends nothing and turns the switch back off
        SwitchCompat privateAccount = settings.findViewById(R.id.item_privacy_user_switch);
        privateAccount.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.button2).performClick();
        waitFor(() -> false);
        assertFalse(privateAccount.isChecked());
        assertEquals(1, server.store.table("privacy").size());

        // log-out: confirmed, the log-in screen opens and settings closes
        settings.findViewById(R.id.item_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginMainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}

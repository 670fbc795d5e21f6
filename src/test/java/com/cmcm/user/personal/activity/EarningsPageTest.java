package com.cmcm.user.personal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** My earnings: the sums of what the server holds, a retry when offline, and the income records behind them. */
@RunWith(RobolectricTestRunner.class)
public class EarningsPageTest {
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
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void offlineRetryThenSumsAndRecords() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "901").put("token", "tok901").put("nickname", "Ria"));
        server.store.insert("income", new JSONObject().put("uid", "901").put("gold", 30).put("title", "Gift from Leo").put("time", now));
        server.store.insert("income", new JSONObject().put("uid", "901").put("gold", 50).put("title", "Weekly bonus").put("time", now - 3 * 86400));
        server.store.insert("income", new JSONObject().put("uid", "902").put("gold", 70).put("title", "Not mine").put("time", now));
        AccountInfo me = new AccountInfo();
        me.uid = "901";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok901");

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        EarningsActivity page = Robolectric.buildActivity(EarningsActivity.class).setup().get();
        assertEquals("offline: a retry", View.VISIBLE, page.findViewById(R.id.no_result_panel).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        page.findViewById(R.id.no_net_retry).performClick();
        TextView usable = page.findViewById(R.id.tv_usable);
        waitFor("the sums show", () -> page.findViewById(R.id.rl_content).getVisibility() == View.VISIBLE);
        assertEquals("80", usable.getText().toString());
        assertEquals("30", ((TextView) page.findViewById(R.id.tv_today)).getText().toString());
        assertEquals("80", ((TextView) page.findViewById(R.id.tv_total)).getText().toString());
        assertTrue("cash-out opens with a balance", page.findViewById(R.id.tv_wd).isEnabled());

        usable.performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(EarningsRecordActivity.class.getName(), next.getComponent().getClassName());
        EarningsRecordActivity records = Robolectric.buildActivity(EarningsRecordActivity.class, next).setup().get();
        waitFor("the records list my two incomes, newest first", () -> {
            TextView title = records.findViewById(R.id.tv_title);
            return title != null && "Gift from Leo".equals(title.getText().toString());
        });
    }
}

/*
 * Drives the earnings pages in Robolectric against a local HTTP server that is started once for
 * the class. Each test seeds the server's store with accounts and income rows and logs in by
 * setting the account and token singletons. One test starts offline and expects the retry panel.
 * It then restores the network and checks the usable, today and total sums, and follows the usable
 * balance into the records page. The other test enables cash-out through cloud config, follows the
 * cash-out button into a web activity, and then posts withdraw forms over HTTP. Polling through
 * waitFor lets background requests finish while the main looper runs.
 */
package com.cmcm.user.personal.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cmcm.notification.ActivityAct;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import de.greenrobot.event.EventBus;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** My earnings: the sums of what the server holds, a retry when offline, and the income records behind them. */
@RunWith(RobolectricTestRunner.class)
public class EarningsPageTest {
    /**
     * Shared by both tests, and its store keeps rows until the class ends, so each test uses its
     * own uids (901/902 and 911) to keep the sums apart.
     */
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

    /**
     * Polls up to 80 rounds, each running 100 ms of main-looper time and sleeping 100 ms of real
     * time so network threads can progress, which gives about 8 seconds before the assertion fails
     * with the given message.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    @Test
    public void offlineRetryThenSumsAndRecords() throws Exception {
        // Seconds since the epoch, the unit of the income "time" field; the second row is three
        // days back (3 * 86400 s), so it counts in the total but not in today.
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "901").put("token", "tok901").put("nickname", "Ria"));
        server.store.insert("income", new JSONObject().put("uid", "901").put("gold", 30).put("title", "Gift from Leo").put("time", now));
        server.store.insert("income", new JSONObject().put("uid", "901").put("gold", 50).put("title", "Weekly bonus").put("time", now - 3 * 86400));
        // Belongs to another uid, so it must be left out of every sum; if it leaked in, usable and
        // total would read 150 and today 100.
        server.store.insert("income", new JSONObject().put("uid", "902").put("gold", 70).put("title", "Not mine").put("time", now));
        AccountInfo me = new AccountInfo();
        me.uid = "901";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        // The token matches the seeded account row, so the server's replies are for uid 901.
        SessionManager.getInstance().setToken("tok901");

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the real network can be restored after the offline start.
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network at creation, the page shows its no-result panel instead of
        // loading.
        shadowOf(cm).setActiveNetworkInfo(null);
        EarningsActivity page = Robolectric.buildActivity(EarningsActivity.class).setup().get();
        Finger.check(page);
        assertEquals("offline: a retry", View.VISIBLE, page.findViewById(R.id.no_result_panel).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        Finger.press(page.findViewById(R.id.no_net_retry));
        // Held here so the same view can be pressed later to open the records.
        TextView usable = page.findViewById(R.id.tv_usable);
        // rl_content only shows once the load is done, so the sums are read after it: usable 30 +
        // 50 = 80, today 30, total 80.
        waitFor("the sums show", () -> page.findViewById(R.id.rl_content).getVisibility() == View.VISIBLE);
        assertEquals("80", usable.getText().toString());
        assertEquals("30", ((TextView) page.findViewById(R.id.tv_today)).getText().toString());
        assertEquals("80", ((TextView) page.findViewById(R.id.tv_total)).getText().toString());
        assertTrue("cash-out opens with a balance", page.findViewById(R.id.tv_wd).isEnabled());
        Finger.check(page);

        Finger.press(usable);
        // Robolectric records the started intent without launching it, so the records page is
        // built by hand from that intent.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(EarningsRecordActivity.class.getName(), next.getComponent().getClassName());
        EarningsRecordActivity records = Robolectric.buildActivity(EarningsRecordActivity.class, next).setup().get();
        // findViewById returns the first title in the tree, so matching the newest income (time
        // now) shows the rows are newest first.
        waitFor("the records list my two incomes, newest first", () -> {
            TextView title = records.findViewById(R.id.tv_title);
            return title != null && "Gift from Leo".equals(title.getText().toString());
        });
        Finger.check(records);
    }

    @Test
    public void cashOutWithinTheBalanceIsStoredAndOneOverItRefused() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "911").put("token", "tok911").put("nickname", "Lu"));
        // A single income of 80 at the current time gives a usable balance of 80.
        server.store.insert("income", new JSONObject().put("uid", "911").put("gold", 80).put("title", "Gift").put("time", System.currentTimeMillis() / 1000));
        AccountInfo me = new AccountInfo();
        me.uid = "911";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok911");
        // the operator shows money (cloud config 3/money/show), as its pull hands it to the app
        server.store.insert("cloud_config", new JSONObject().put("type", "3").put("section", "money").put("key", "show").put("value", 1));
        // The file mirrors the row's type, section and key nesting, and re-running init makes the
        // app read it at once rather than on a later pull.
        Files.write(CloudConfig.getConfigFile(RuntimeEnvironment.getApplication()).toPath(),
                "{\"3\": {\"money\": {\"show\": 1}}}".getBytes(StandardCharsets.UTF_8));
        CloudConfig.getInstance().init();

        EarningsActivity page = Robolectric.buildActivity(EarningsActivity.class).setup().get();
        // The balance arrives asynchronously, so the button is polled until it is enabled.
        waitFor("cash-out opens with a balance", () -> page.findViewById(R.id.tv_wd).isEnabled());
        Finger.check(page);
        Finger.press(page.findViewById(R.id.tv_wd));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ActivityAct.class.getName(), next.getComponent().getClassName());
        ActivityAct web = Robolectric.buildActivity(ActivityAct.class, next).setup().get();
        Finger.check(web);
        // The web view renders nothing here, so only its last loaded URL is checked, and the page
        // is then fetched directly.
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(System.getProperty("shorts.server.url") + "/auth/page?"));

        // the page as the web view shows it, and its form as the user sends it
        String form = http(url, null);
        assertTrue(form, form.contains("Usable: 80"));
        // The form's hidden fields as they would be sent, built by hand here.
        String hidden = "uid=911&token=tok911";
        // 100 is above the 80 balance and is refused; 50 is then accepted, leaving 80 - 50 = 30.
        assertTrue(http(System.getProperty("shorts.server.url") + "/auth/withdraw", hidden + "&gold=100").contains("Refused"));
        assertTrue(http(System.getProperty("shorts.server.url") + "/auth/withdraw", hidden + "&gold=50").contains("Usable: 30"));
        // Exactly one stored cash-out shows that the refused request stored nothing.
        assertEquals(1, server.store.select("cashouts", c -> c.optString("uid").equals("911")).size());

        // A fresh page reloads the balance from the server, so it must now show 30.
        EarningsActivity after = Robolectric.buildActivity(EarningsActivity.class).setup().get();
        TextView usable = after.findViewById(R.id.tv_usable);
        waitFor("the usable balance is lowered", () -> "30".equals(usable.getText().toString()));
        Finger.check(after);
    }

    /** GETs the address, or POSTs the form to it, as the web view does; gives the page. */
    private static String http(String address, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // A null form means a plain GET; setDoOutput switches HttpURLConnection to POST.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("text/html; charset=UTF-8", connection.getContentType());
        // getInputStream throws on an error status, so a refusal has to come back as an ordinary
        // page containing "Refused".
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // Registering an already registered subscriber throws in greenrobot EventBus, so without
        // this the next test's activity start would fail.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

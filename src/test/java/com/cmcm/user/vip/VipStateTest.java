/*
 * Checks the VIP screen for three subscription states against a local server that is started once
 * for the class. Each test seeds an account and, where needed, a subscription, products and a
 * daily coin amount. It then builds VipActivity and polls with waitFor until the expected text
 * appears. Subscription expiry is stored in Unix seconds, one day before or after now. Results
 * come from view text and visibility and, for coin collection, from the gold field of the account
 * row the server keeps. The first test also changes the stored token, so that later requests find
 * the session replaced.
 */
package com.cmcm.user.vip;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

import standin.server.StandInServer;

/**
 * The VIP screen shows the subscription as the server tells it (here one that ran out: billing never pays, so none
 * is live), with the price on offer; once the session is replaced by a log-in elsewhere, the log-in screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class VipStateTest {
    /**
     * Shared by the class; tests keep references to its rows to edit and read them directly.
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

    @Test
    public void expiredSubscriptionIsShownAndAReplacedSessionLogsOut() throws Exception {
        String uid = server.store.nextId();
        // The row is kept so the test can later change its token in place.
        JSONObject row = server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "t-1")
                .put("phone", "12015550130").put("nickname", "Vi").put("reg_type", "104"));
        // Expiry in seconds: currentTimeMillis() / 1000 minus 86400 is one day in the past, so the
        // subscription has run out.
        server.store.insert("vip_subscriptions", new JSONObject().put("uid", uid).put("expire", System.currentTimeMillis() / 1000 - 86400));
        server.store.insert("vip_products", new JSONObject().put("product_id", "vip_month").put("price", "$4.99"));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = "Vi";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("t-1");

        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        TextView expired = vip.findViewById(R.id.vip_out_of_date_desc);
        String outOfDate = vip.getString(R.string.vip_out_of_date_des);
        // The probe returns the view only when it is visible and shows exactly the out-of-date
        // text; otherwise null keeps waitFor polling.
        waitFor(() -> expired.getVisibility() == View.VISIBLE && outOfDate.contentEquals(expired.getText()) ? expired : null);
        assertEquals(vip.getString(R.string.vip_next_subscribe), ((TextView) vip.findViewById(R.id.vip_subscribe_button)).getText().toString());
        assertEquals("$4.99", ((TextView) vip.findViewById(R.id.vip_price)).getText().toString());
        Finger.check(vip);

        // The app still sends "t-1", which no longer matches the stored token, so its next request
        // finds the session replaced.
        row.put("token", "t-2"); // the account logged in on another phone
        // A second screen is built so that its loading requests go out with the outdated token.
        Robolectric.buildActivity(VipActivity.class).setup();
        // The latest dialog at this point is taken to be the second screen's loading spinner.
        android.app.Dialog spinner = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Intent login = waitFor(() -> {
            Intent next;
            // Drains the queue of started activities, because other intents may come before the
            // log-in one; the first log-in intent is returned.
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (LoginMainActivity.class.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            return null;
        });
        assertNotNull(login);
        // Returns a non-null marker only once the account manager reports no logged-in user.
        waitFor(() -> AccountManager.getInstance().isLoggedIn() ? null : "logged out");
        // the VIP screen left behind the log-in is not held by its loading spinner
        waitFor(() -> spinner.isShowing() ? null : spinner);
    }

    @Test
    public void activeSubscriberCollectsTheDailyCoinsOnceADay() throws Exception {
        String uid = server.store.nextId();
        // Starts with 10 gold, so a single daily collection of 50 should leave 60.
        JSONObject row = server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "t-3")
                .put("phone", "12015550131").put("nickname", "Vo").put("reg_type", "104").put("gold", 10));
        // Expiry one day ahead of now, so the subscription is live.
        server.store.insert("vip_subscriptions", new JSONObject().put("uid", uid).put("expire", System.currentTimeMillis() / 1000 + 86400));
        server.store.insert("vip_daily_coin", new JSONObject().put("gold", 50));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("t-3");
        // the account as the server tells it, as the app refreshes it after log-in
        AccountManager.getInstance().refreshAccount(null);
        waitFor(() -> "Vo".equals(AccountManager.getInstance().getCurrentAccount().nickName) ? "refreshed" : null);

        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        TextView opened = vip.findViewById(R.id.vip_has_been_opend_dsc);
        waitFor(() -> vip.getString(R.string.vip_has_opend).contentEquals(opened.getText()) ? opened : null);
        assertEquals(View.VISIBLE, vip.findViewById(R.id.vip_get_daily_gold_layout).getVisibility());
        Finger.check(vip);
        TextView collect = vip.findViewById(R.id.vip_get_daily_gold_button);
        // isShown and a non-zero size together show the button was laid out visibly, not merely
        // set visible.
        assertTrue("shown with a size", collect.isShown() && collect.getWidth() > 0 && collect.getHeight() > 0);
        assertFalse("a VIP is not offered the subscription", vip.findViewById(R.id.vip_subscribe_button).isShown());
        assertEquals(vip.getString(R.string.vip_get_daily_gold), collect.getText().toString());
        Finger.press(collect);
        String received = vip.getString(R.string.vip_have_received_button);
        waitFor(() -> received.equals(collect.getText().toString()) ? collect : null);
        // 10 starting gold plus the 50 daily coins.
        assertEquals(60, row.getLong("gold"));

        // the same day: the page offers no second collection, and the server pays none
        VipActivity again = Robolectric.buildActivity(VipActivity.class).setup().get();
        // Read from the new screen, which loads its state from the server again.
        TextView collectAgain = again.findViewById(R.id.vip_get_daily_gold_button);
        // The second screen must show the received text, proving the state came from the server
        // and not from the earlier screen.
        waitFor(() -> again.findViewById(R.id.vip_get_daily_gold_layout).getVisibility() == View.VISIBLE
                && received.equals(collectAgain.getText().toString()) ? collectAgain : null);
        Finger.check(again);
        Finger.press(collectAgain);
        shadowOf(Looper.getMainLooper()).idle();
        // Gold stays 60 after the second press, so no second payment was made.
        assertEquals(60, row.getLong("gold"));
    }

    @Test
    public void aUserWhoNeverSubscribedIsOfferedTheSubscriptionAndNoDailyCoins() throws Exception {
        String uid = server.store.nextId();
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "t-5")
                .put("phone", "12015550132").put("nickname", "Va").put("reg_type", "104"));
        // No subscription row exists for this uid, so the account has never subscribed.
        server.store.insert("vip_products", new JSONObject().put("product_id", "vip_month").put("price", "$4.99"));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("t-5");

        VipActivity vip = Robolectric.buildActivity(VipActivity.class).setup().get();
        TextView price = vip.findViewById(R.id.vip_price);
        // Waits until the price from the product row is displayed.
        waitFor(() -> "$4.99".contentEquals(price.getText()) ? price : null);
        Finger.check(vip);
        assertTrue("the subscription and its price are offered", vip.findViewById(R.id.vip_subscribe_button).isShown() && price.isShown());
        assertFalse("no daily coins to collect", vip.findViewById(R.id.vip_get_daily_gold_button).isShown());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /** Runs the main looper while the app's request threads work, until the probe gives something (10 s at most). */
    private static <T> T waitFor(Supplier<T> probe) throws Exception {
        // At most 200 rounds of idling the looper, probing and sleeping 50 ms, which is about 10
        // s; any non-null value ends the wait and is returned, and running out throws
        // AssertionError.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}

/*
 * Tests TurnplateActivity, the prize wheel, against a StandInServer whose wheel tables setUpWheel
 * rewrites for each test: free spins a day, a paid spin at 10 COS and eight COS prizes. Each test
 * signs a user in by hand, opens the wheel, waits for the spin label to load and presses the
 * pointer. It then checks the label, the toasts and the rows in wheel_spins, incomes and
 * wheel_box_picks. waitFor here takes a boolean condition and advances the main looper 100 ms a
 * pass, since the spin's result is held back before it shows.
 */
package com.cmcm.pullnew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * The prize wheel: a free spin is counted off and its prize goes to the player's balance; the operator's boxes open
 * as spins reach them, and an ETH win is kept in ETH.
 */
@RunWith(RobolectricTestRunner.class)
public class PrizeWheelTest {
    /**
     * One server for the class. setUpWheel clears the wheel tables, but account and income rows
     * stay, so each test uses its own uid.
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
    public void freeSpinIsCountedAndPaid() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        // The server's account row and the app's AccountManager and SessionManager get the same
        // uid and the token "tok931", so the wheel's requests are made as Rui.
        server.store.insert("accounts", new JSONObject().put("uid", "931").put("token", "tok931").put("nickname", "Rui"));
        AccountInfo account = new AccountInfo();
        account.uid = "931";
        account.nickName = "Rui";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok931");
        // Three free spins a day.
        setUpWheel("3");

        TurnplateActivity wheel = Robolectric.buildActivity(TurnplateActivity.class).setup().get();
        TextView times = wheel.findViewById(R.id.today_all_times);
        // The label is the wheel_three_times format filled with the number of free spins left,
        // here "3".
        String three = String.format(wheel.getString(R.string.wheel_three_times), "3");
        assertNotNull(waitFor(() -> three.contentEquals(times.getText())));
        View pointer = wheel.findViewById(R.id.img_pointer);
        com.cmcm.Finger.check(wheel);
        com.cmcm.Finger.press(pointer);

        String two = String.format(wheel.getString(R.string.wheel_three_times), "2");
        // After one free spin the same label reads "2".
        assertNotNull("one free spin is used", waitFor(() -> two.contentEquals(times.getText())));
        JSONObject spin = server.store.first("wheel_spins", row -> true);
        JSONObject won = server.store.first("incomes", row -> row.optString("uid").equals("931"));
        // setUpWheel gives each prize the same id and value, so the spin's gift_id must equal the
        // money paid; a spin landing on "6" pays "6".
        assertEquals(spin.getString("gift_id"), won.getString("money"));
    }

    @Test
    public void paidSpinWithTooFewCosIsRefused() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        server.store.insert("accounts", new JSONObject().put("uid", "932").put("token", "tok932").put("nickname", "Noa"));
        AccountInfo account = new AccountInfo();
        account.uid = "932";
        account.nickName = "Noa";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok932");
        // No free spins, so the pointer asks for a paid spin at cos_need "10".
        setUpWheel("0");
        // A balance of 4 COS, below the 10 that a paid spin costs.
        server.store.insert("incomes", new JSONObject().put("uid", "932").put("money", "4").put("description", "sign-in").put("time", 0));

        TurnplateActivity wheel = Robolectric.buildActivity(TurnplateActivity.class).setup().get();
        TextView times = wheel.findViewById(R.id.today_all_times);
        String paid = String.format(wheel.getString(R.string.wheel_cost_one_cos), "10");
        assertNotNull(waitFor(() -> paid.contentEquals(times.getText())));
        View pointer = wheel.findViewById(R.id.img_pointer);
        com.cmcm.Finger.check(wheel);
        com.cmcm.Finger.press(pointer);

        String short_ = wheel.getString(R.string.trivia_not_money_buy_life);
        assertNotNull("the app's not-enough message", waitFor(() -> short_.equals(ShadowToast.getTextOfLatestToast())));
        // A refused spin leaves no wheel_spins row for this user.
        assertEquals(null, server.store.first("wheel_spins", row -> row.optString("uid").equals("932")));
        // Only the seeded income remains, so no charge was written.
        assertEquals("nothing is charged", 1, server.store.select("incomes", row -> row.optString("uid").equals("932")).size());
    }

    @Test
    public void operatorsBoxesShowAndAnEthWinIsKept() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        server.store.insert("accounts", new JSONObject().put("uid", "933").put("token", "tok933").put("nickname", "Eli"));
        AccountInfo account = new AccountInfo();
        account.uid = "933";
        account.nickName = "Eli";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok933");
        setUpWheel("1");
        // this wheel's eight slots are all ETH (the app's prize id 44), and its boxes open after 1 to 4 spins
        server.store.table("wheel_prizes").clear();
        for (int i = 1; i <= 8; i++) {
            server.store.insert("wheel_prizes", new JSONObject().put("id", "44").put("name", "0.5 ETH")
                    .put("image", "").put("value", "0.5").put("type", 5));
        }
        for (int i = 1; i <= 4; i++) {
            // Box i opens at i spins and holds 5 × i: b1 needs 1 spin and holds 5, while b4 needs
            // 4 and holds 20.
            server.store.insert("wheel_boxes", new JSONObject().put("id", "b" + i).put("threshold", String.valueOf(i))
                    .put("money", String.valueOf(5 * i)).put("money_unit", "2").put("money_unit_text", "COS"));
        }

        TurnplateActivity wheel = Robolectric.buildActivity(TurnplateActivity.class).setup().get();
        TextView last = wheel.findViewById(R.id.pickup_txt4);
        // pickup_txt4 shows the last box's threshold "4" once the boxes have loaded.
        assertNotNull("the operator's boxes show", waitFor(() -> "4".contentEquals(last.getText())));
        assertEquals(View.VISIBLE, wheel.findViewById(R.id.pickup_layout).getVisibility());
        View pointer = wheel.findViewById(R.id.img_pointer);
        com.cmcm.Finger.check(wheel);
        com.cmcm.Finger.press(pointer);
        View box = wheel.findViewById(R.id.pickup_img1);
        // After one spin, box 1's threshold is reached. The wait needs both a clickable box and a
        // recorded spin.
        assertNotNull("the spin ends", waitFor(() -> box.isClickable() && server.store.first("wheel_spins",
                row -> row.optString("uid").equals("933")) != null));
        com.cmcm.Finger.press(box);
        assertNotNull("the first box is opened", waitFor(() -> server.store.first("wheel_box_picks",
                row -> row.optString("uid").equals("933")) != null && box.isClickable()));

        // A fresh page loads the balances again after the box was opened.
        TurnplateActivity again = Robolectric.buildActivity(TurnplateActivity.class).setup().get();
        RecyclerView balances = again.findViewById(R.id.recycler_view_property);
        // Row 0 holds box b1's 5 COS and row 1 the 0.5 ETH won from the spin.
        assertNotNull("the box's COS and the won ETH", waitFor(() -> "COS 5".equals(balanceAt(balances, 0))
                && "ETH 0.5".equals(balanceAt(balances, 1))));
        com.cmcm.Finger.check(again);
    }

    /** The balance list's row at a position, scrolled to as its own turning does. */
    private static String balanceAt(RecyclerView list, int position) {
        // Null until the list has an adapter, which makes waitFor try again.
        if (list.getAdapter() == null) {
            return null;
        }
        list.scrollToPosition(position);
        com.cmcm.Finger.idle();
        // The row may not be laid out yet; then null is returned and the caller's wait retries.
        View row = list.getLayoutManager().findViewByPosition(position);
        return row == null ? null : ((TextView) row.findViewById(R.id.tv_balance)).getText().toString();
    }

    /** The operator's wheel: free spins a day, a paid spin's price (10 COS), eight prizes of 1 to 8 COS. */
    private static void setUpWheel(String dayMax) throws Exception {
        // The three wheel tables are cleared first, so no config, prize or box from a previous
        // test remains.
        server.store.table("wheel_config").clear();
        server.store.table("wheel_prizes").clear();
        server.store.table("wheel_boxes").clear();
        // day_max, a string, is the number of free spins a day, and cos_need is the price of a
        // paid spin.
        server.store.insert("wheel_config", new JSONObject().put("day_max", dayMax).put("cos_need", "10"));
        for (int i = 1; i <= 8; i++) {
            // Prize i has its id, value and name all built from i; for example, prize 3 is "3 COS"
            // with value "3".
            server.store.insert("wheel_prizes", new JSONObject().put("id", String.valueOf(i)).put("name", i + " COS")
                    .put("image", "").put("value", String.valueOf(i)).put("type", 1));
        }
    }

    /** Runs the main looper (the spin's result is held 2.5 s) until the condition holds. */
    static Boolean waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 passes of 100 ms of looper time each, about ten seconds of simulated time,
        // well over the spin's 2.5 s hold.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        // Returns null rather than false on timeout, so the callers' assertNotNull fails.
        return null;
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // greenrobot's EventBus rejects registering the same subscriber twice, so the presenter is
        // unregistered after each test.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

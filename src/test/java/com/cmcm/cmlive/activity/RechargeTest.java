package com.cmcm.cmlive.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** Buying coins: the packs come from the server; billing answers unpaid, so no coins are added and the app says so. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
    /**
     * Created once in startServer and stopped in stopServer, so every test in the class reads and
     * writes the same store.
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
     * Seeds both sides with one account, so the token the app sends ("tok" + uid, e.g. "tok7001")
     * matches the server's row and the gold starts equal on both.
     */
    static void signIn(StandInServer server, String uid, int gold) throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid)
                .put("nickname", "Nia").put("gold", gold));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = "Nia";
        account.gold = gold;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    /**
     * Polls at most 100 rounds of idle-then-sleep-100-ms, about 10 s, and returns without failing
     * if the condition never holds, so the caller's next assert reports it; the final idle runs
     * work posted after the last check.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Copies through toString so the caller's pack stays unchanged, and gives the copy its own
     * product_id so the two store rows differ in more than the missing moneydesc.
     */
    private static JSONObject withoutPrice(JSONObject pack) throws Exception {
        JSONObject other = new JSONObject(pack.toString()).put("product_id", "coins_x");
        other.remove("moneydesc");
        return other;
    }

    @Test
    public void unpaidPurchaseAddsNoCoins() throws Exception {
        signIn(server, "7001", 30);
        JSONObject pack = new JSONObject().put("product_id", "coins_100").put("money", "0.99")
                .put("gold", "110").put("contain_free", "10").put("moneydesc", "$0.99");
        server.store.insert("commodities", pack);
        // a pack the server lists without its price text is left out of the list
        server.store.insert("commodities", withoutPrice(pack));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RechargActivity.class).putExtra("source", 1);
        RechargActivity activity = Robolectric.buildActivity(RechargActivity.class, intent).setup().get();
        ListView packs = activity.findViewById(R.id.list_recharge_prod);
        // Waits for more than one entry because the footer alone already counts as one.
        waitFor(() -> packs.getAdapter().getCount() > 1);
        assertEquals("one pack and the footer", 2, packs.getAdapter().getCount());
        Finger.check(activity);
        View row = packs.getChildAt(0);
        // Expects "100" although the server row says gold "110" with contain_free "10".
        assertEquals("100", ((TextView) row.findViewById(R.id.comm_gold)).getText().toString());

        Finger.press(row.findViewById(R.id.item_area));
        // Runs the work the tap posted, so the dialog and toast exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        Finger.check(ShadowDialog.getLatestDialog());
        TextView dialogTitle = ShadowDialog.getLatestDialog().findViewById(R.id.cash_title);
        assertEquals(activity.getString(R.string.init_pay_failed_title), dialogTitle.getText().toString());
        assertEquals(activity.getString(R.string.recharge_failed), ShadowToast.getTextOfLatestToast());
        // Still 30, the value signIn seeded, so the failed purchase changed nothing on the server.
        assertEquals(30, server.store.first("accounts", a -> a.optString("uid").equals("7001")).optInt("gold"));
        assertTrue(server.store.table("orders").isEmpty());
    }
}

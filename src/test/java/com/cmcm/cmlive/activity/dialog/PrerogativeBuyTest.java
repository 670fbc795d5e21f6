package com.cmcm.cmlive.activity.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.cmcm.prerogative.PrerogativeBuyDialog;
import com.cmcm.prerogative.PrerogativeBuySuccessDialog;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.presenter.LoginTransferPresenter;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfig;

import de.greenrobot.event.EventBus;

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

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * A time-limited privilege bought with coins from the live choice sheet: refused without the coins, not bought at a
 * price that changed, then bought.
 */
@RunWith(RobolectricTestRunner.class)
public class PrerogativeBuyTest {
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

    private static void logIn(String uid, int gold) throws Exception {
        // The token is "tok" plus the uid, the same value given to SessionManager below, so the
        // server can match the session to this row.
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid).put("gold", gold));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.loginType.value = 104; // a phone log-in
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);
        // This post is what starts the presenter's work for the new user, so the test then waits
        // on isEnabled or on the per-user preferences instead of going on at once.
        EventBus.getDefault().post(new LoginTransferPresenter.LoginSuccess());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of idle plus a 100 ms sleep, about ten seconds. It returns quietly on
        // timeout, so a failure shows in the assertion that follows.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static long gold(String uid) {
        // optLong gives 0 when the row has no gold field, so a missing balance reads as zero
        // rather than throwing.
        return server.store.first("accounts", a -> a.optString("uid").equals(uid)).optLong("gold");
    }

    /** Opens the sheet, presses the privilege's button and confirms in the buy dialog. */
    private static LiveChoiceDialog buy(Activity activity, String price) {
        LiveChoiceDialog sheet = LiveChoiceDialog.create(activity);
        shadowOf(Looper.getMainLooper()).idle();
        com.cmcm.Finger.check(sheet);
        com.cmcm.Finger.press(sheet.findViewById(R.id.btnPrerogativeGo));
        Dialog buyDialog = ShadowDialog.getLatestDialog();
        assertTrue(buyDialog instanceof PrerogativeBuyDialog);
        // The button text is built from the price the sheet loaded. That is why the second call
        // still expects "300" after the server's row has moved to "400".
        assertEquals(activity.getString(R.string.prerogative_btn_buy, price),
                ((TextView) buyDialog.findViewById(R.id.btnBuy)).getText().toString());
        com.cmcm.Finger.check(buyDialog);
        com.cmcm.Finger.press(buyDialog.findViewById(R.id.btnBuy));
        return sheet;
    }

    @Test
    public void buyNeedsCoinsThenGivesTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The file is written before init so that init reads the config with the privilege's show
        // flag set to 1, which is what lets the sheet offer the privilege.
        Files.write(CloudConfig.getConfigFile(activity).toPath(),
                "{\"3\": {\"tequan\": {\"show\": 1}}}".getBytes(StandardCharsets.UTF_8));
        CloudConfig.getInstance().init();
        // allsec 172800 divided by 86400 seconds a day gives 2 days, the "2" expected later in
        // prerogative_none_text and getTotalDays.
        JSONObject goods = server.store.insert("prerogative_goods",
                new JSONObject().put("gid", "1").put("coc", "300").put("allsec", 172800));

        // 100 gold is below the price of 300, so the purchase must be refused with buy_coc_less
        // and the balance must stay at 100.
        logIn("9001", 100);
        waitFor(PrerogativeTimePresenter.INSTANCE::isEnabled);
        buy(activity, "300");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.buy_coc_less), ShadowToast.getTextOfLatestToast());
        assertEquals(100, gold("9001"));

        // the price went up after the sheet was opened: nothing is bought, the sheet shows the new price
        goods.put("coc", "400");
        // The sheet still shows 300 while the server asks 400, so the purchase fails and the
        // presenter takes the new price from the answer.
        LiveChoiceDialog sheet = buy(activity, "300");
        waitFor(() -> "400".equals(PrerogativeTimePresenter.INSTANCE.getCoc()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.prerogative_none_text, "2", "400"),
                ((TextView) sheet.findViewById(R.id.un_prerogative_text)).getText().toString());
        assertEquals(100, gold("9001"));

        // 500 gold minus the price of 400 leaves the 100 checked after the success dialog.
        logIn("9002", 500);
        // the state the log-in asked for is kept for this user (then applied on the main thread)
        waitFor(() -> activity.getSharedPreferences("prerogative9002", 0).contains("coc"));
        shadowOf(Looper.getMainLooper()).idle();
        buy(activity, "400");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PrerogativeBuySuccessDialog);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrerogativeBuySuccessDialog);
        assertEquals(100, gold("9002"));
        assertEquals("2", PrerogativeTimePresenter.INSTANCE.getTotalDays());
        assertTrue(PrerogativeTimePresenter.INSTANCE.hasRemainingTime());

        // logging out drops the privilege from this device (the sheet hides its card)
        EventBus.getDefault().post(new ILoginRunner.LogoutMsg("9002"));
        // Idles the main looper so any work the log-out message queued runs before the presenter
        // and the preferences are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!PrerogativeTimePresenter.INSTANCE.hasRemainingTime() && !PrerogativeTimePresenter.INSTANCE.isEnabled());
        assertTrue(!activity.getSharedPreferences("prerogative9002", 0).contains("coc"));
    }
}

package com.cmcm.pullnew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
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
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.util.function.Supplier;

import standin.server.StandInServer;

/** The new user's gifts: the waiting popup offers the gift until it is claimed; the coin gift shows the coins won and leads to the second gift; a second claim is refused and the page closes. */
@RunWith(RobolectricTestRunner.class)
public class NewUserGiftTest {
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
    public void giftIsGivenOnce() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "981").put("token", "tok981").put("nickname", "Noa"));
        AccountInfo account = new AccountInfo();
        account.uid = "981";
        account.nickName = "Noa";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok981");
        server.store.insert("new_user_gifts", new JSONObject().put("type", "5").put("money", 30));
        server.store.insert("new_user_gifts", new JSONObject().put("type", "6").put("money", 20));

        // the waiting popup (started by intent: nothing in the app opens it) offers the gift; "get" opens it
        NewUserGiftWaitActivity wait = Robolectric.buildActivity(NewUserGiftWaitActivity.class).setup().get();
        TextView get = waitFor(() -> wait.findViewById(R.id.giftWaitPrizeGet));
        assertNotNull("the popup shows", get);
        Thread.sleep(600);
        com.cmcm.Finger.check(wait);
        assertEquals(wait.getString(R.string.gift_wait_get), get.getText().toString());
        com.cmcm.Finger.press(get);
        assertEquals(NewUserGiftCoinActivity.class.getName(), shadowOf(wait).getNextStartedActivity().getComponent().getClassName());

        NewUserGiftCoinActivity gift = Robolectric.buildActivity(NewUserGiftCoinActivity.class).setup().get();
        TextView prize = waitFor(() -> gift.findViewById(R.id.giftCoinPrizeValue));
        assertNotNull("the gift opens", prize);
        assertEquals(gift.getString(R.string.gift_prize_value, "30"), prize.getText().toString());
        assertEquals(1, server.store.select("incomes", row -> row.optString("uid").equals("981")).size());

        // "next" opens the second gift
        Thread.sleep(600); // taps within 0.5 s of the page showing are ignored
        TextView nextButton = gift.findViewById(R.id.giftCoinNext);
        com.cmcm.Finger.check(gift);
        com.cmcm.Finger.press(nextButton);
        Intent next = shadowOf(gift).getNextStartedActivity();
        assertEquals(NewUserGiftCheezActivity.class.getName(), next.getComponent().getClassName());
        NewUserGiftCheezActivity second = Robolectric.buildActivity(NewUserGiftCheezActivity.class, next).setup().get();
        TextView secondPrize = waitFor(() -> second.findViewById(R.id.giftCheezPrizeValue));
        assertNotNull("the second gift opens", secondPrize);
        assertEquals(second.getString(R.string.gift_prize_value, "20"), secondPrize.getText().toString());
        com.cmcm.Finger.check(second);

        NewUserGiftWaitActivity claimed = Robolectric.buildActivity(NewUserGiftWaitActivity.class).setup().get();
        assertNotNull("a claimed gift's popup closes", waitFor(() -> claimed.isFinishing() ? claimed : null));

        NewUserGiftCoinActivity again = Robolectric.buildActivity(NewUserGiftCoinActivity.class).setup().get();
        assertNotNull(waitFor(() -> again.isFinishing() ? again : null));
        assertEquals(again.getString(R.string.message_for_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.store.select("incomes", row -> row.optString("uid").equals("981")).size());

        // the gift box (GiftPackActivity.launch; nothing in the app calls it) shows the prize; closing returns OK
        GiftPackActivity pack = Robolectric.buildActivity(GiftPackActivity.class,
                new Intent(gift, GiftPackActivity.class).putExtra("prizeValue", "30")).setup().get();
        assertEquals("30", ((TextView) pack.findViewById(R.id.giftPackGiftValue)).getText().toString());
        com.cmcm.Finger.check(pack);
        Thread.sleep(600);
        com.cmcm.Finger.press(pack.findViewById(R.id.giftPackClose));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(pack).getResultCode());
        assertEquals(true, pack.isFinishing());
    }

    /** On a phone short of memory the gift box plays no animation: its "receive" closes it with OK. */
    @Test
    public void receiveOnALowMemoryPhoneClosesTheBox() throws Exception {
        Commons.forceLowMemory = true;
        try {
            GiftPackActivity pack = Robolectric.buildActivity(GiftPackActivity.class,
                    new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GiftPackActivity.class).putExtra("prizeValue", "30")).setup().get();
            Thread.sleep(600); // taps within 0.5 s of the page showing are ignored
            com.cmcm.Finger.press(pack.findViewById(R.id.giftPackGiftReceiver));
            assertTrue(pack.isFinishing());
            assertEquals(android.app.Activity.RESULT_OK, shadowOf(pack).getResultCode());
        } finally {
            Commons.forceLowMemory = false;
            Commons.maxMemory = 0;
        }
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

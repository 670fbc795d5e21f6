package com.cmcm.pullnew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cmcm.pullnew.message.TaskSignInMsg;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import standin.server.StandInServer;

/** The income page lists what the user earned: here the reward of today's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class IncomeTest {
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
    public void signInRewardIsListed() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "971").put("token", "tok971").put("nickname", "Uma"));
        AccountInfo account = new AccountInfo();
        account.uid = "971";
        account.nickName = "Uma";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok971");
        // A cycle of one day paying 3: the sign-in below should give the row "Sign-in day 1" and
        // make the page's total "$3".
        server.store.insert("sign_cycle", new JSONObject().put("day", 1).put("money", "3").put("money_unit", "2")
                .put("money_unit_text", "COS"));
        // One-slot array because the callback lambda cannot assign a local; 0 means no answer yet,
        // and any other code, success or error, ends the wait.
        int[] signed = {0};
        HttpManager.getInstance().add(new TaskSignInMsg((code, result) -> signed[0] = code));
        waitFor(() -> signed[0] != 0 ? signed : null);

        PullNewIncomeActivity page = Robolectric.buildActivity(PullNewIncomeActivity.class).setup().get();
        assertNotNull("the reward is listed", waitFor(() -> findText(page.getWindow().getDecorView(), "Sign-in day 1")));
        com.cmcm.Finger.check(page);
        // The total is read once, right after the row appeared, so it must already be set by the
        // same load.
        TextView total = page.getWindow().getDecorView().findViewById(R.id.change_num);
        assertEquals("and counted in the total", "$3", total.getText().toString());
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            // idle() runs only tasks already due and never advances the looper clock, so delayed
            // posts stay pending; the real sleep is what gives the request time.
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

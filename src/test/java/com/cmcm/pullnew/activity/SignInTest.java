package com.cmcm.pullnew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import standin.server.StandInServer;

/** The daily sign-in dialog opened from the task page: sign once a day; without a reward cycle it closes. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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
     * Builds the dialog with the same "source" extra the task page passes, and calls setup() so it
     * is created, started and resumed and can begin loading at once; each call gives a new
     * instance.
     */
    private static SignDialogActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignDialogActivity.class).putExtra("source", "sourceDayTask");
        return Robolectric.buildActivity(SignDialogActivity.class, intent).setup().get();
    }

    @Test
    public void signsInOnceADay() throws Exception {
        // The server-side row uses the same uid and token that the client singletons are given
        // below, so the app's requests carry a matching pair.
        server.store.insert("accounts", new JSONObject().put("uid", "951").put("token", "tok951").put("nickname", "Eva"));
        AccountInfo account = new AccountInfo();
        account.uid = "951";
        account.nickName = "Eva";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok951");
        // The expected texts come from the app's resources instead of being written out, so the
        // checks follow the strings the dialog itself uses.
        String failed = RuntimeEnvironment.getApplication().getString(R.string.operate_failed);
        String done = RuntimeEnvironment.getApplication().getString(R.string.day_btn_sign_in_done);

        // no reward cycle set up yet: the dialog says so and closes
        SignDialogActivity empty = open();
        // waitFor gives null if the dialog has not finished after its 100 tries, so assertNotNull
        // is what fails when the dialog stays open.
        assertNotNull(waitFor(() -> empty.isFinishing() ? empty : null));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // Seven rows, one per day; money is day times ten as a string, e.g. day 3 gives "30".
        for (int day = 1; day <= 7; day++) {
            server.store.insert("sign_cycle", new JSONObject().put("day", day).put("money", String.valueOf(day * 10))
                    .put("money_unit", "2").put("money_unit_text", "COS"));
        }
        SignDialogActivity dialog = open();
        TextView sign = waitFor(() -> dialog.findViewById(R.id.signDialogSignBtn));
        assertNotNull(sign);
        // The result of this wait is ignored; the next assertion is what fails if the button never
        // became enabled.
        waitFor(() -> sign.isEnabled() ? sign : null);
        assertTrue(sign.isEnabled());
        com.cmcm.Finger.check(dialog);
        assertEquals(dialog.getString(R.string.sign_dialog_sign), sign.getText().toString());
        com.cmcm.Finger.press(sign);
        // contentEquals compares the expected String with the button's CharSequence text without
        // converting it first.
        waitFor(() -> done.contentEquals(sign.getText()) ? sign : null);
        assertEquals(done, sign.getText().toString());
        assertFalse(sign.isEnabled());
        // Exactly one sign_ins row for uid 951, so the single press stored a single sign-in.
        assertEquals(1, server.store.select("sign_ins", row -> row.optString("uid").equals("951")).size());

        // opened again the same day, it shows today as signed
        SignDialogActivity again = open();
        TextView signAgain = waitFor(() -> again.findViewById(R.id.signDialogSignBtn));
        assertNotNull(signAgain);
        assertEquals(done, signAgain.getText().toString());
        assertFalse(signAgain.isEnabled());
    }

    /**
     * Each of up to 100 rounds idles the main looper first, so posted callbacks have run before
     * the supplier is read. On a miss it sleeps 100 ms to give background requests time to finish,
     * which makes about 10 s in all. On timeout it returns null, so callers must assert on the
     * result.
     */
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

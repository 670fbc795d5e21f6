package com.cmcm.dynamic.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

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

import java.time.Duration;
import java.util.function.Supplier;

import standin.server.StandInServer;

/** Recommended accounts: all are preselected, and "done" follows them. */
@RunWith(RobolectricTestRunner.class)
public class RecommendFollowTest {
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
    public void doneFollowsTheRecommended() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "881").put("nickname", "Ada").put("token", "tok881"));
        server.store.insert("accounts", new JSONObject().put("uid", "882").put("nickname", "Bo"));
        server.store.insert("accounts", new JSONObject().put("uid", "883").put("nickname", "Cy"));
        AccountInfo account = new AccountInfo();
        account.uid = "881";
        account.nickName = "Ada";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok881");

        RecommendFollowAct page = Robolectric.buildActivity(RecommendFollowAct.class).setup().get();
        ListView list = page.findViewById(R.id.recommend_follow_list);
        assertNotNull(waitFor(() -> list.getAdapter().getCount() == 2 ? list : null));
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(page.findViewById(R.id.recommend_done));
        assertNotNull(waitFor(() -> page.isFinishing() ? page : null));
        assertEquals(2, server.store.select("follows", f -> f.optString("uid").equals("881")).size());
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

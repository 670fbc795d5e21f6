/*
 * Drives the recommend-follow page against a local HTTP server that the class starts once and
 * stops after its last test. open() writes three accounts into the server's store and signs the
 * first one in on both sides. It then builds the activity and polls until the list holds two rows.
 * Each test presses done, waits until the activity is finishing and counts the follow rows the
 * server stored for the signed-in uid.
 */
package com.cmcm.dynamic.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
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

import java.time.Duration;
import java.util.List;
import java.util.function.Supplier;

import standin.server.StandInServer;

/** Recommended accounts: all are preselected, and "done" follows them; one unticked is not followed. */
@RunWith(RobolectricTestRunner.class)
public class RecommendFollowTest {
    /**
     * One server serves the whole class, and its store keeps rows between tests, so each test uses
     * its own uids.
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @org.junit.After
    public void endProcess() {
        // Unregistering after each test lets the next test's app start register the presenter
        // again; the greenrobot bus throws when an object that is already registered is registered
        // a second time.
        de.greenrobot.event.EventBus.getDefault().unregister(com.cmcm.prerogative.presenter.PrerogativeTimePresenter.INSTANCE);
    }

    /** Signs in me, then opens the page on the two other accounts (the only others the server keeps). */
    private static RecommendFollowAct open(String me, String other, String third) throws Exception {
        // Clearing the table leaves exactly the two other accounts to recommend, and the count of
        // 2 below depends on that.
        server.store.table("accounts").clear();
        server.store.insert("accounts", new JSONObject().put("uid", me).put("nickname", "Ada").put("token", "tok" + me));
        server.store.insert("accounts", new JSONObject().put("uid", other).put("nickname", "Bo"));
        server.store.insert("accounts", new JSONObject().put("uid", third).put("nickname", "Cy"));
        AccountInfo account = new AccountInfo();
        account.uid = me;
        account.nickName = "Ada";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        // The same "tok" + uid string is in the server's account row above, so the app's session
        // and the stored account agree.
        SessionManager.getInstance().setToken("tok" + me);

        RecommendFollowAct page = Robolectric.buildActivity(RecommendFollowAct.class).setup().get();
        ListView list = page.findViewById(R.id.recommend_follow_list);
        // A null from a timed-out wait fails here.
        assertNotNull(waitFor(() -> list.getAdapter().getCount() == 2 ? list : null));
        com.cmcm.Finger.check(page);
        return page;
    }

    @Test
    public void doneFollowsTheRecommended() throws Exception {
        RecommendFollowAct page = open("881", "882", "883");
        com.cmcm.Finger.press(page.findViewById(R.id.recommend_done));
        assertNotNull(waitFor(() -> page.isFinishing() ? page : null));
        // Both accounts were preselected, so done yields two follow rows for uid 881.
        assertEquals(2, server.store.select("follows", f -> f.optString("uid").equals("881")).size());
    }

    @Test
    public void anUntickedUserIsNotFollowed() throws Exception {
        RecommendFollowAct page = open("884", "885", "886");
        // Row order comes from the server, so the test reads the first row's name instead of
        // assuming it.
        View row = ((ListView) page.findViewById(R.id.recommend_follow_list)).getChildAt(0);
        String name = ((TextView) row.findViewById(R.id.guide_follow_name)).getText().toString();
        com.cmcm.Finger.press(row.findViewById(R.id.follow_area));
        // Tapping the follow area unticks the row, which sets its check mark to INVISIBLE.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.following_checked).getVisibility());
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(page.findViewById(R.id.recommend_done));
        assertNotNull(waitFor(() -> page.isFinishing() ? page : null));
        // If the first row was Bo (885), the one still ticked is 886; otherwise it is 885. The
        // list of follow_uid values must hold just that one.
        assertEquals("only the one still ticked", List.of(name.equals("Bo") ? "886" : "885"),
                server.store.select("follows", f -> f.optString("uid").equals("884")).stream().map(f -> f.optString("follow_uid")).toList());
    }

    /**
     * Each round advances the Robolectric main-looper clock by 100 ms and runs whatever falls due,
     * then asks the supplier. A null result sleeps 100 ms of real time so the server and
     * background threads can move. After 100 rounds, about 10 s on both clocks, it returns null.
     */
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

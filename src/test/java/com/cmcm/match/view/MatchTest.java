package com.cmcm.match.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.app.infoc.MainJobService;
import com.cmcm.BloodEyeApplication;
import com.cmcm.Finger;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.match.message.MatchSetTendMessage;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AttribEditHelper;
import com.cmcm.user.account.SessionManager;
import com.cm.crash.ServiceConfigManager;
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

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * Random video match: from the prepare page the user starts matching; the match request reaches the server, and
 * a second user waiting makes the pair. The server tells each of the two by an IM message: the page shows the partner
 * (the video itself runs over the AV SDK, which does not run here); a skip reaches the partner the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchTest {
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

    private static void signIn(String uid, String name) throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid).put("nickname", name));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = name;
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        account.birthday = "1995-05-01"; // a profile with birthday and gender: the page lets it start
        account.gender = "1";
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    @Test
    public void matchRequestPairsTwoUsers() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn("941", "Lea");
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types
        ConnectionManager.getInstance().connect(); // as the log-in does
        assertNotNull(waitFor(() -> ConnectionManager.getInstance().isConnected() ? true : null));
        // a user who has matched before (a first visit has the profile confirmed and saved first)
        ServiceConfigManager.getInstance(RuntimeEnvironment.getApplication()).setBooleanPref("941match_use_status", false);
        // nothing in the app opens the match page: started by its intent
        MatchActivity match = Robolectric.buildActivity(MatchActivity.class).setup().get();
        View start = waitFor(() -> {
            View view = match.findViewById(R.id.layout_match_start);
            return view != null && view.isClickable() && match.findViewById(R.id.layout_info_prepare).getVisibility() == View.GONE ? view : null;
        });
        assertNotNull("the prepare page shows (no intro video here)", start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the shown button out
        assertNotNull("the server's count", waitFor(() -> ((TextView) match.findViewById(R.id.tv_number_prepare)).length() > 0 ? match : null));
        Finger.check(match);
        com.cmcm.Finger.press(start);
        JSONObject request = waitFor(() -> server.store.first("match_tends", row -> row.optString("uid").equals("941")));
        assertNotNull("the match request reaches the server", request);

        signIn("942", "Jon"); // another user's client asks for a match, his profile saved as the match page saves it
        int[] done = {0};
        AttribEditHelper.updateInfo(AccountManager.getInstance().getCurrentAccount(), (c, r) -> done[0] = c);
        waitFor(() -> done[0] != 0 ? done : null);
        done[0] = 0;
        HttpManager.getInstance().add(new MatchSetTendMessage("42", (c, r) -> done[0] = c));
        waitFor(() -> done[0] != 0 ? done : null);
        assertEquals("the two are paired", "942", request.optString("partner"));
        signIn("941", "Lea");
        // Lea's page gets the pairing notice and shows the partner; Jon's notice is kept for his IM.
        assertNotNull(waitFor(() -> match.findViewById(R.id.match_ready_connect_lin).getVisibility() == View.VISIBLE ? true : null));
        assertEquals(View.GONE, match.findViewById(R.id.match_ready_search_lin).getVisibility());
        String years = String.valueOf(Period.between(LocalDate.of(1995, 5, 1), LocalDate.now()).getYears());
        assertEquals("the partner's age, from his birthday", match.getString(R.string.match_ready_age) + " " + years + ","
                + match.getString(R.string.male), ((TextView) match.findViewById(R.id.ready_connect_age)).getText().toString());
        Finger.check(match);
        JSONObject jons = server.store.first("im_pushes", row -> row.optString("uid").equals("942"));
        assertEquals("app:matchsuccessmsg", jons.getString("objectName"));
        assertEquals("941", new JSONObject(jons.getString("content")).getString("fromid"));
        assertEquals("42", new JSONObject(jons.getString("content")).getString("version"));

        // Lea skips him: her skip (action 4, which his page reads as her leaving) reaches his IM, and she searches again
        Finger.press(match.findViewById(R.id.ready_connect_sikp));
        JSONObject skip = waitFor(() -> server.store.first("im_pushes", row -> row.optString("uid").equals("942")
                && row.optString("objectName").equals("app:matchingactionmsg")));
        JSONObject action = new JSONObject(skip.getString("content"));
        assertEquals("Lea 941 942 4", action.getString("name") + " " + action.getString("fromid") + " "
                + action.getString("toid") + " " + action.getString("type"));
        assertNotNull(waitFor(() -> match.findViewById(R.id.match_ready_search_lin).getVisibility() == View.VISIBLE ? true : null));
    }

    @Test
    public void firstTimeUserSavesProfileAndWaits() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        signIn("951", "Ada"); // never matched: the page asks to confirm the profile first
        MatchActivity match = Robolectric.buildActivity(MatchActivity.class).setup().get();
        View start = waitFor(() -> {
            View view = match.findViewById(R.id.layout_match_start);
            return view != null && view.isClickable() && match.findViewById(R.id.layout_info_prepare).getVisibility() == View.VISIBLE ? view : null;
        });
        assertNotNull("the profile to confirm, then the start button", start);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the shown button out
        Finger.check(match);
        com.cmcm.Finger.press(start);
        JSONObject request = waitFor(() -> server.store.first("match_tends", row -> row.optString("uid").equals("951")));
        assertNotNull("the profile is saved and the user waits for a partner", request);
        JSONObject saved = server.store.first("accounts", row -> row.optString("uid").equals("951"));
        assertEquals("1995-05-01", saved.optString("birthday"));
        assertEquals("1", saved.optString("sex"));
        assertEquals(View.VISIBLE, match.findViewById(R.id.match_ready_search_lin).getVisibility());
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

/*
 * Tests the find-friends and Facebook-find screens against a local server that is started once for
 * the class. Each test seeds its own uids, sets the signed-in account and token, builds the
 * activity, then uses waitFor to idle the looper until the list or view reaches the expected
 * state. names reads friend entries in adapter order, so the recommendation order can be asserted.
 * One test follows the contacts entry through a confirmation dialog to the contacts screen. The
 * store is never cleared here, so each test relies on uids distinct from the others'.
 */
package com.cmcm.user.recommend.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.recommend.presenter.BO.RecFriendBO;
import com.cmcm.util.PermissionUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/** Find friends: the recommended users are those I don't follow yet, the most followed first; Facebook friends. */
@RunWith(RobolectricTestRunner.class)
public class FindFriendsTest {
    /**
     * Shared by all tests in the class; the tests seed its store directly and the app's requests
     * read from it.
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
     * Each of at most 80 rounds advances the looper clock 100 ms and sleeps 100 ms so request
     * threads progress. The condition is checked once more afterwards, so a timeout fails with the
     * awaited description.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Headers and other non-RecFriendBO items are skipped, so only friend names are returned, in
     * adapter order; the list is empty while no adapter is set.
     */
    private static List<String> names(FindFriendsActivity page) {
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_friend_list)).getRefreshableView();
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof RecFriendBO) {
                names.add(((RecFriendBO) list.getAdapter().getItem(i)).name);
            }
        }
        return names;
    }

    @Test
    public void recommendsWhomIDontFollowMostFollowedFirst() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "771").put("token", "tok771").put("nickname", "Ria"));
        server.store.insert("accounts", new JSONObject().put("uid", "772").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "773").put("nickname", "Zoe"));
        server.store.insert("accounts", new JSONObject().put("uid", "774").put("nickname", "Max"));
        // The signed-in user already follows 774, so it must drop out. 773 has two followers and
        // 772 none, which gives the order 773 then 772.
        server.store.insert("follows", new JSONObject().put("uid", "771").put("follow_uid", "774"));
        server.store.insert("follows", new JSONObject().put("uid", "774").put("follow_uid", "773"));
        server.store.insert("follows", new JSONObject().put("uid", "772").put("follow_uid", "773"));
        AccountInfo me = new AccountInfo();
        me.uid = "771";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok771");

        FindFriendsActivity page = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
        // Exactly two names are expected, since the signed-in user and the already-followed
        // account are both excluded.
        waitFor("the recommendations show", () -> names(page).size() == 2);
        assertEquals(List.of("Zoe", "Leo"), names(page));
        com.cmcm.Finger.check(page);
    }

    @Test
    public void facebookFriendsWithoutFacebookSignInOfferTheInvite() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "781").put("token", "tok781").put("nickname", "Ada"));
        AccountInfo me = new AccountInfo();
        me.uid = "781";
        me.nickName = "Ada";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok781");

        // as FindFriendsActivity.openFacebookFind opens it; no Facebook account is linked (the sign-in stand-in
        // refuses), so the server knows none of my Facebook friends
        FindFacebookActivity page = Robolectric.buildActivity(FindFacebookActivity.class).setup().get();
        // The invite layout becomes visible once the screen has no Facebook friends to list.
        waitFor("the invite shows", () -> page.findViewById(R.id.layout_invite).getVisibility() == View.VISIBLE);
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_friend_list)).getRefreshableView();
        // Every adapter item is a header or footer, which means the list holds zero friend rows.
        assertEquals("no friends listed", list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getAdapter().getCount());
        com.cmcm.Finger.check(page);
    }

    @Test
    public void contactsAskForAccessThenOpen() throws Exception {
        // No server account or token is set up, since this test only checks navigation and makes
        // no server assertion.
        AccountInfo me = new AccountInfo();
        me.uid = "791";
        me.nickName = "Sam";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        // The permission is already granted, yet pressing the contacts entry still shows a dialog;
        // confirming it is what starts FindContactsActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.contactsPermissions);

        FindFriendsActivity page = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
        com.cmcm.Finger.press(page.findViewById(R.id.layout_contacts));
        // The dialog raised by the press, read back through Robolectric's dialog shadow.
        Dialog ask = ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(ask);
        com.cmcm.Finger.press(ask.findViewById(R.id.contact_confirm_tv));
        // The activity started from the page must be the contacts screen, matched by class name.
        assertEquals(FindContactsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

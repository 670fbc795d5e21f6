package com.cmcm.user;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.notification.NotificationCommonAct;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.PermissionUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import standin.server.StandInServer;

/** Who to follow (GuideFollowList), as a "people to follow" push opens it: the server's suggestions, following one. */
@RunWith(RobolectricTestRunner.class)
public class GuideFollowTest {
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
    public void pushOpensSuggestionsAndDoneFollowsTheChecked() throws Exception {
        // Only 7801 has a token, so it is the one signed in; 7802 is followed once (by 7803) and
        // 7803 not at all, which decides the order asserted below.
        server.store.insert("accounts", new JSONObject().put("uid", "7801").put("token", "tok7801").put("nickname", "Eli"));
        server.store.insert("accounts", new JSONObject().put("uid", "7802").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "7803").put("nickname", "Zoe"));
        server.store.insert("follows", new JSONObject().put("uid", "7803").put("follow_uid", "7802"));
        AccountInfo me = new AccountInfo();
        me.uid = "7801";
        me.nickName = "Eli";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok7801");

        // a tap on a "people to follow" push (page type 10): no push type builds one here (NotificationCommon shows
        // no type 10), so the notification page gets the click's extras as the system hands them over
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.storagePermissions);
        Intent tap = new Intent(app, NotificationCommonAct.class).putExtra("noti_key_type", 0).putExtra("gcm_key_type", 10)
                .putExtra("gcm_key_push_id", "p-10");
        NotificationCommonAct act = Robolectric.buildActivity(NotificationCommonAct.class, tap).setup().get();
        Finger.check(act);
        Intent page = null;
        // Drains the started-activity queue until one targets GuideFollowList, discarding the
        // others; the loop ends with page null if the queue runs out first.
        for (Intent i = shadowOf(act).getNextStartedActivity(); i != null && page == null; i = shadowOf(act).getNextStartedActivity()) {
            page = GuideFollowList.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        }
        assertNotNull("the push opens the suggestions", page);

        // The suggestion page is built from the very intent the notification page started, so it
        // receives whatever extras that page put on it.
        GuideFollowList list = Robolectric.buildActivity(GuideFollowList.class, page).setup().get();
        ListView rows = list.findViewById(R.id.guide_follow_list);
        LiveListsTest.waitFor("the suggestions show", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        Finger.check(list);
        // Skipping getHeaderViewsCount() children lands on the first suggestion row while the list
        // is scrolled to the top.
        View first = rows.getChildAt(rows.getHeaderViewsCount());
        assertEquals("the most followed first", "Leo", ((TextView) first.findViewById(R.id.guide_follow_name)).getText().toString());
        // The second entry is built straight from the adapter instead of relying on a laid-out
        // child view.
        assertEquals("Zoe", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.guide_follow_name)).getText().toString());

        // Pressing the row's follow area checks it; Done then sends the follow for the checked
        // rows only.
        Finger.press(first.findViewById(R.id.follow_area));
        Finger.press(list.findViewById(R.id.done));
        LiveListsTest.waitFor("Leo is followed", () -> !server.store.select("follows",
                f -> f.optString("uid").equals("7801") && f.optString("follow_uid").equals("7802")).isEmpty());
        // Exactly one follows row for 7801, so the unchecked 7803 was not followed.
        assertEquals("only the checked one", 1, server.store.select("follows", f -> f.optString("uid").equals("7801")).size());
    }

    /** Each test starts from an empty store (the server is the class's). */
    @org.junit.Before
    public void emptyStore() {
        // These are the three tables the tests in this class write; since the server lives for the
        // whole class, rows from one test would otherwise leak into the next.
        for (String table : new String[]{"accounts", "follows", "lives"}) {
            server.store.table(table).clear();
        }
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @org.junit.After
    public void endProcess() {
        de.greenrobot.event.EventBus.getDefault().unregister(com.cmcm.prerogative.presenter.PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Signs in without the server by setting the account and a token of the form "tok" + uid, the
     * form every signed-in account in these tests is stored with.
     */
    private static void signIn(String uid) {
        AccountInfo me = new AccountInfo();
        me.uid = uid;
        me.nickName = "Me";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    /**
     * Depth-first collection, in tree order, of the text of every view with the given id; it does
     * not descend into a matching view, and a match must be a TextView or the cast fails.
     */
    private static void texts(View view, int id, java.util.List<String> into) {
        if (view.getId() == id) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), id, into);
            }
        }
    }

    @Test
    public void suggestionCardOpensTheHottestHosts() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "7901").put("token", "tok7901").put("nickname", "Me"));
        // "791" + i gives uids 7910 to 7916, each with a live row of status 2, making seven hosts.
        String[] hosts = {"Ann", "Ben", "Cat", "Dan", "Eve", "Fay", "Gus"};
        for (int i = 0; i < hosts.length; i++) {
            server.store.insert("accounts", new JSONObject().put("uid", "791" + i).put("nickname", hosts[i]));
            server.store.insert("lives", new JSONObject().put("vid", "v791" + i).put("uid", "791" + i).put("status", 2));
        }
        // No live row, so this account is never a host; it exists only to follow 7914.
        server.store.insert("accounts", new JSONObject().put("uid", "7920").put("nickname", "Never live"));
        server.store.insert("follows", new JSONObject().put("uid", "7901").put("follow_uid", "7916")); // Gus: followed already
        server.store.insert("follows", new JSONObject().put("uid", "7920").put("follow_uid", "7914")); // Eve: the most followed
        signIn("7901");

        // the "more" of a follow suggestion card
        android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // start() asks home to start the page; the intent is read back from home's shadow and used
        // to build the page.
        com.cmcm.user.guide.NewGuideFollowActivity.start(home, 4);
        com.cmcm.user.guide.NewGuideFollowActivity page = Robolectric.buildActivity(
                com.cmcm.user.guide.NewGuideFollowActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View list = page.findViewById(R.id.new_guide_recyclerview);
        java.util.List<String> names = new java.util.ArrayList<>();
        LiveListsTest.waitFor("six hosts show", () -> {
            // texts appends, so the list is emptied before every poll.
            names.clear();
            texts(list, R.id.guide_follow_user_name, names);
            return names.size() == 6;
        });
        // Seven hosts minus the already-followed 7916 leaves six; 7914, the only one with a
        // follower, leads and the rest keep their uid order.
        assertEquals(java.util.List.of("Eve", "Ann", "Ben", "Cat", "Dan", "Fay"), names);
        java.util.List<String> titles = new java.util.ArrayList<>();
        texts(list, R.id.txt_guide_title, titles);
        // Exactly one group title view, carrying the_hottest string.
        assertEquals(java.util.List.of(page.getString(R.string.the_hottest)), titles);
        Finger.check(page);
    }

    @Test
    public void newFriendsAreMyFollowersToFollowBack() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "7951").put("token", "tok7951").put("nickname", "Me"));
        // Three kinds of follower: 7952 has a current time, 7953 and 7954 a time 90 days old
        // (7,776,000 s), and 7954 also a live row.
        server.store.insert("accounts", new JSONObject().put("uid", "7952").put("nickname", "Hal").put("time", now));
        server.store.insert("accounts", new JSONObject().put("uid", "7953").put("nickname", "Ida").put("time", now - 90L * 24 * 3600));
        server.store.insert("accounts", new JSONObject().put("uid", "7954").put("nickname", "Jon").put("time", now - 90L * 24 * 3600));
        server.store.insert("accounts", new JSONObject().put("uid", "7955").put("nickname", "Kim"));
        server.store.insert("lives", new JSONObject().put("vid", "v7954").put("uid", "7954").put("status", 2));
        for (String fan : new String[]{"7952", "7953", "7954", "7955"}) {
            server.store.insert("follows", new JSONObject().put("uid", fan).put("follow_uid", "7951"));
        }
        // 7951 already follows 7955 back, so 7955 is excluded from the new friends.
        server.store.insert("follows", new JSONObject().put("uid", "7951").put("follow_uid", "7955")); // Kim: followed back
        signIn("7951");

        android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.cmcm.user.recommend.view.activity.FindNewFriendsActivity.start(home);
        com.cmcm.user.recommend.view.activity.FindNewFriendsActivity page = Robolectric.buildActivity(
                com.cmcm.user.recommend.view.activity.FindNewFriendsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) page.findViewById(R.id.pull_to_refresh_list)).getRefreshableView();
        // Seven entries: the loading row, three group hints and three followers.
        LiveListsTest.waitFor("three groups show", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 7);
        Finger.check(page);
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount(); i++) { // below the loading row
            View row = rows.getAdapter().getView(i, null, rows);
            // String items are group hints, read through txt_hint; the others are user rows, read
            // through txt_nickname.
            texts(row, rows.getAdapter().getItem(i) instanceof String ? R.id.txt_hint : R.id.txt_nickname, shown);
        }
        // Each hint is followed by its one user: the register group by 7952, the login group by
        // 7953, the broadcast group by 7954.
        assertEquals(java.util.List.of(page.getString(R.string.friend_register), "Hal", page.getString(R.string.friend_login), "Ida",
                page.getString(R.string.friend_broadcast), "Jon"), shown);

        assertEquals(java.util.List.of(), com.cmcm.letter.MsgTestSupport.idNames(page.getWindow().getDecorView()));
        View followAll = page.findViewById(R.id.new_guide_follow);
        // Shown and with a non-zero size, so the press below lands on a laid-out button.
        assertTrue("the follow-all button shows", followAll.isShown() && followAll.getWidth() > 0 && followAll.getHeight() > 0);
        Finger.press(followAll);
        // The page setting result code 1 marks the follow-all as finished.
        LiveListsTest.waitFor("the follow is done", () -> shadowOf(page).getResultCode() == 1);
        // Four rows: the earlier follow of 7955 plus one new follow each for 7952, 7953 and 7954.
        assertEquals("all three followed back", 4, server.store.select("follows", f -> f.optString("uid").equals("7951")).size());
    }
}

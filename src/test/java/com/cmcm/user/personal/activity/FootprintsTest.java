/*
 * Checks the footprints page against a local server. A freshly logged-in user first sees the empty
 * layout. After two profile visits, the list shows the visited nicknames with the latest first.
 * Each visit starts the profile activity with a uid extra and waits until the server has stored a
 * visit row for that uid. names reads the list's FootprintsBo items straight from the adapter, and
 * waitFor advances the main looper and real time so background requests land.
 */
package com.cmcm.user.personal.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.personal.bo.FootprintsBo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** My footprints: the profiles I opened, last first; none yet shows the empty page. */
@RunWith(RobolectricTestRunner.class)
public class FootprintsTest {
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

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Up to 80 rounds of 100 ms looper time plus 100 ms real sleep, about 8 seconds before
        // failing.
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** The names the footprints list shows, top first. */
    private static List<String> names(MyFootprintsActivity page) {
        // getRefreshableView gives the inner ListView that holds the adapter.
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.footprints_list)).getRefreshableView();
        List<String> names = new ArrayList<>();
        // The adapter can be null before the first load, so it is checked on every round and an
        // empty list is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // Any adapter item that is not a FootprintsBo is skipped, and the content field is
            // taken as the shown name.
            if (list.getAdapter().getItem(i) instanceof FootprintsBo) {
                names.add(((FootprintsBo) list.getAdapter().getItem(i)).content);
            }
        }
        return names;
    }

    private static void visit(String uid) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnchorAct.class).putExtra("uid", uid);
        // setup runs the profile's create, start and resume, which sends the visit report the next
        // line waits for.
        Robolectric.buildActivity(AnchorAct.class, intent).setup();
        waitFor("the visit is reported", () -> server.store.select("visits", v -> v.optString("visited").equals(uid)).size() > 0);
        Thread.sleep(20); // the next visit comes later
    }

    @Test
    public void emptyThenTheProfilesIOpenedLastFirst() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "821").put("token", "tok821").put("nickname", "Ria"));
        // Accounts for the visited uids give the server nicknames to return in the footprints.
        server.store.insert("accounts", new JSONObject().put("uid", "822").put("token", "tok822").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "823").put("token", "tok823").put("nickname", "Zoe"));
        AccountInfo me = new AccountInfo();
        me.uid = "821";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok821");

        // Built before any visit, so the store holds no visit rows for uid 821.
        MyFootprintsActivity empty = Robolectric.buildActivity(MyFootprintsActivity.class).setup().get();
        waitFor("no footprints yet", () -> empty.findViewById(R.id.layout_no_footprints).getVisibility() == View.VISIBLE);
        Finger.check(empty);

        visit("822");
        visit("823");
        MyFootprintsActivity page = Robolectric.buildActivity(MyFootprintsActivity.class).setup().get();
        // Waiting for the count first keeps the order check from racing the load; 823 was visited
        // last, so it heads the list.
        waitFor("the two profiles are listed", () -> names(page).size() == 2);
        assertEquals(List.of("Zoe", "Leo"), names(page));
        Finger.check(page);
        // Either gone or invisible is accepted, so only "not visible" is asserted.
        assertNotEquals(View.VISIBLE, page.findViewById(R.id.layout_no_footprints).getVisibility());
    }
}

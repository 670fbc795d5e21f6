/*
 * Exercises the global lives screen against StandInServer. The test stores three accounts and four
 * lives, then opens GlobalListNewActivity. It checks the countries list's order and host slots,
 * the map tab's fallback without Play services, and that a country's "More" row starts
 * GlobalVideoListActivity showing that country's lives. Live rows are written with
 * LiveListsTest.storeLive and read back through LiveListsTest.titles, and waits go through
 * LiveListsTest.waitFor. The server is started once for the class and stopped after it.
 */
package com.cmcm.user.global.view;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.LiveListsTest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.StandInServer;

/** Global lives (the featured list's "global" tag): countries with their lives on air, the map, one country's list. */
@RunWith(RobolectricTestRunner.class)
public class GlobalListTest {
    /**
     * Shared by the class's test; its store is seeded with accounts and lives before the screen is
     * built.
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

    @Test
    public void countriesListTheirLivesAndOneCountryListsAll() throws Exception {
        // The reference time for the live rows below, in seconds; each start time is given as an
        // offset from it.
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "7501").put("nickname", "Raj"));
        server.store.insert("accounts", new JSONObject().put("uid", "7502").put("nickname", "Ann"));
        server.store.insert("accounts", new JSONObject().put("uid", "7503").put("nickname", "Bob"));
        // India gets three rows and the USA one, but G4 starts 600000 s (about a week) before now
        // and carries 2 where the others carry 1; only G1 and G2 are expected on India's list at
        // the end.
        LiveListsTest.storeLive(server, "G1", "7501", "chai talk", 1, 30, now - 50, "India", 28.6, 77.2);
        LiveListsTest.storeLive(server, "G2", "7502", "yoga hour", 1, 20, now, "India", 19.0, 72.8);
        LiveListsTest.storeLive(server, "G3", "7503", "jazz night", 1, 10, now, "USA", 40.7, -74.0);
        LiveListsTest.storeLive(server, "G4", "7501", "last week", 2, 99, now - 600000, "India", 28.6, 77.2);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalListNewActivity.class)
                .putExtra("global_click_time", System.currentTimeMillis());
        // The click time extra is set to the current time when the intent is built.
        GlobalListNewActivity global = Robolectric.buildActivity(GlobalListNewActivity.class, intent).setup().get();
        RecyclerView countries = global.findViewById(R.id.recycler_view);
        // Waits for a second row whose country name is filled in, since rows can exist before
        // their data is bound.
        LiveListsTest.waitFor("the countries show", () -> countries.getChildCount() >= 2
                && ((TextView) countries.getChildAt(1).findViewById(R.id.tv_country_name)).getText().length() > 0);
        Finger.check(global);
        // India is expected first, with two current lives against the USA's one.
        View india = countries.getChildAt(0);
        assertEquals("most lives first", "India", ((TextView) india.findViewById(R.id.tv_country_name)).getText().toString());
        assertEquals("Raj", ((TextView) india.findViewById(R.id.item_left).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Ann", ((TextView) india.findViewById(R.id.item_middle).findViewById(R.id.tv_name)).getText().toString());
        // With only two lives, India's third host slot is INVISIBLE, so it keeps its space in the
        // row instead of collapsing.
        assertEquals(View.INVISIBLE, india.findViewById(R.id.item_right).getVisibility());
        assertEquals("USA", ((TextView) countries.getChildAt(1).findViewById(R.id.tv_country_name)).getText().toString());

        // the map tab: no Google Play services here, so the page says so
        Finger.press(global.findViewById(R.id.tv_map));
        // The map is page 0 of the pager.
        LiveListsTest.waitFor("map page", () -> ((ViewPager) global.findViewById(R.id.global_view_pager)).getCurrentItem() == 0);
        assertEquals(View.VISIBLE, global.findViewById(R.id.tv_no_play_service).getVisibility());

        // back on the countries tab, "More" on India opens that country's list
        Finger.press(global.findViewById(R.id.fl_bar).findViewById(R.id.tv_coutry));
        // india is the row view taken before the tab switch; pressing its More row makes the
        // screen start the country list, and the intent is read back from the activity's shadow.
        Finger.press(india.findViewById(R.id.ll_more));
        Intent next = shadowOf(global).getNextStartedActivity();
        assertEquals(GlobalVideoListActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built into a real activity, so the country it carries drives the
        // list's request.
        GlobalVideoListActivity lives = Robolectric.buildActivity(GlobalVideoListActivity.class, next).setup().get();
        // Polled until two titles arrive; sorting before comparing makes the check ignore list
        // order, and neither G3 (USA) nor G4 may appear.
        LiveListsTest.waitFor("India's lives", () -> LiveListsTest.titles("16").size() >= 2);
        Finger.check(lives);
        assertEquals(List.of("chai talk", "yoga hour"), LiveListsTest.titles("16").stream().sorted().toList());
    }
}

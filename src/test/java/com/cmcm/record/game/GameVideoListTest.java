package com.cmcm.record.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/** The game videos page: one tab for all games, then one per game kind the server lists; the PC recording page. */
@RunWith(RobolectricTestRunner.class)
public class GameVideoListTest {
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
    public void tabsFollowTheGameKinds() throws Exception {
        // The kinds are stored in reverse of their "order" values, so Puzzle coming before Racing
        // in the tabs shows that tabs are sorted by order and not by storage order.
        server.store.insert("game_types", new JSONObject().put("gtype", 12).put("tname", "Racing").put("order", 2));
        server.store.insert("game_types", new JSONObject().put("gtype", 11).put("tname", "Puzzle").put("order", 1));

        GameVideoListActivity page = Robolectric.buildActivity(GameVideoListActivity.class).setup().get();
        ViewPager pager = page.findViewById(R.id.game_view_pager);
        waitFor(() -> pager.getAdapter());
        // Three tabs: the fixed "all" tab plus one for each of the two kinds.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(page.getString(R.string.live_game_game_type_all), pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Puzzle", pager.getAdapter().getPageTitle(1).toString());
        assertEquals("Racing", pager.getAdapter().getPageTitle(2).toString());
        com.cmcm.Finger.check(page);
    }

    @Test
    public void eachTabListsItsGamesLives() throws Exception {
        server.store.insert("game_types", new JSONObject().put("gtype", 11).put("tname", "Puzzle").put("order", 1));
        server.store.insert("game_types", new JSONObject().put("gtype", 12).put("tname", "Racing").put("order", 2));
        server.store.insert("accounts", new JSONObject().put("uid", "9401").put("nickname", "Ivy"));
        // Game kind 11 (Puzzle), vtime 100.
        server.store.insert("lives", new JSONObject().put("vid", "g1").put("uid", "9401").put("title", "Chess night")
                .put("status", 1).put("vtime", 100).put("gtype", 11));
        // Game kind 12 (Racing), vtime 200; being the larger vtime, it comes first in the
        // all-games tab.
        server.store.insert("lives", new JSONObject().put("vid", "g2").put("uid", "9401").put("title", "Kart cup")
                .put("status", 2).put("vtime", 200).put("gtype", 12));
        // This live has no gtype, so it appears in neither tab; the all tab is expected to hold
        // two titles, not three.
        server.store.insert("lives", new JSONObject().put("vid", "g3").put("uid", "9401").put("title", "Just chatting")
                .put("status", 1).put("vtime", 300));

        GameVideoListActivity page = Robolectric.buildActivity(GameVideoListActivity.class).setup().get();
        ViewPager pager = page.findViewById(R.id.game_view_pager);
        waitFor(() -> pager.getAdapter());
        // The adapter is cast to reach its fragments list: entry 0 is the all tab and entry 1 is
        // Puzzle.
        GameVideoListActivity.MyPagerAdapter tabs = (GameVideoListActivity.MyPagerAdapter) pager.getAdapter();
        assertEquals("the games' lives, newest first", java.util.List.of("Kart cup", "Chess night"),
                waitFor(() -> titles(tabs.fragments.get(0).getView(), 2)));
        com.cmcm.Finger.check(page);
        // The Puzzle tab lists only its gtype 11 live.
        assertEquals(java.util.List.of("Chess night"), waitFor(() -> titles(tabs.fragments.get(1).getView(), 1)));
    }

    /** The titles of the lives a tab shows, once there are as many as expected. */
    private static java.util.List<String> titles(android.view.View tab, int expected) {
        // Any count other than the expected one, larger or smaller, gives null, so the caller
        // keeps waiting.
        java.util.List<String> titles = new java.util.ArrayList<>();
        collect(tab, titles);
        return titles.size() == expected ? titles : null;
    }

    /**
     * Walks the tree depth first in child order, so titles come out in on-screen order. Only shown
     * views with the title id are taken; a null view matches neither branch and is skipped.
     */
    private static void collect(android.view.View view, java.util.List<String> into) {
        if (view != null && view.getId() == R.id.tv_video_title && view.isShown()) {
            into.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    @Test
    public void pcRecordingMailsThePushAddress() {
        // Given to the page as its "upliveUrl" extra; the page should show it and put it in the
        // mail text.
        String push = "rtmp://127.0.0.1/live/k77";
        android.content.Intent open = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(),
                GamePcInstrutionsAct.class).putExtra("upliveUrl", push);
        GamePcInstrutionsAct page = Robolectric.buildActivity(GamePcInstrutionsAct.class, open).setup().get();
        assertEquals(push, ((android.widget.TextView) page.findViewById(R.id.tv_push_url)).getText().toString());
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(page.findViewById(R.id.iv_pc_share));
        // The share press is expected to start a SENDTO intent whose text is "URL address : "
        // followed by the push address.
        android.content.Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("URL address : " + push, mail.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    /**
     * Each round idles the main looper before reading the supplier and sleeps 100 ms on a miss,
     * for at most 100 rounds. It returns null if nothing arrives, so every call site must check
     * the result.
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

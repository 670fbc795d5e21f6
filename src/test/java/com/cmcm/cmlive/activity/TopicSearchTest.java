package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Choosing a topic: the search lists the topics, most used first; a typed keyword shows only the matching ones. */
@RunWith(RobolectricTestRunner.class)
public class TopicSearchTest {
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
     * Waits a fixed ten rounds of 100 ms looper time plus a 100 ms sleep, about one second in all,
     * whether or not the list has settled. An answer slower than that would leave an older list to
     * compare. Only attached child rows are read, and a row without an act_title view is left out.
     */
    private static List<String> shownTitles(RecyclerView list) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        List<String> titles = new ArrayList<>();
        for (int c = 0; c < list.getChildCount(); c++) {
            TextView title = list.getChildAt(c).findViewById(R.id.act_title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void searchListsTopicsAndAKeywordNarrowsThem() throws Exception {
        // topics that published videos carried
        server.store.insert("activities", new JSONObject().put("id", "1").put("title", "city lights").put("desc", "").put("num", 2));
        // Inserted second but expected first: with num 5 against 2, "sunset run" leads, so the
        // order comes from num and not from insertion order.
        server.store.insert("activities", new JSONObject().put("id", "2").put("title", "sunset run").put("desc", "").put("num", 5));

        CreateActActivity search = Robolectric.buildActivity(CreateActActivity.class).setup().get();
        RecyclerView list = ((RefreshRecyclerView) search.findViewById(R.id.list_recycler)).recyclerView;
        List<String> all = new ArrayList<>();
        all.add("sunset run");
        all.add("city lights");
        assertEquals(all, shownTitles(list));
        com.cmcm.Finger.check(search);

        ((EditText) search.findViewById(R.id.search_edit)).setText("city");
        List<String> city = new ArrayList<>();
        city.add("city lights");
        // A list that appended results instead of replacing them would give three titles here: the
        // earlier two plus the match.
        assertEquals("only the match, not added to the earlier list", city, shownTitles(list));

        // a trailing space leaves the keyword as it was: the list still shows the match once
        ((EditText) search.findViewById(R.id.search_edit)).setText("city ");
        // Reuses the list read for "city", so a second copy of the row or an emptied list would
        // both fail this check.
        assertEquals(city, shownTitles(list));
    }
}

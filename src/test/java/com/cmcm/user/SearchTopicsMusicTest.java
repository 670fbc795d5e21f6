package com.cmcm.user;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The search screen's topic and music tabs: the topics and sounds whose name holds the words typed. */
@RunWith(RobolectricTestRunner.class)
public class SearchTopicsMusicTest {
    /**
     * Shared by the whole class: it is started before the first test and stopped after the last,
     * so rows inserted by one test stay in its store.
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
     * Polls up to 80 times. Each round advances the main looper by 100 ms of virtual time and also
     * sleeps 100 ms of real time, so request threads can answer and their posted callbacks run.
     * That gives about 8 s before the assertion fails with the given message.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Depth-first walk that adds the text of each shown view carrying the id and does not descend
     * below it. A matching view that is not a TextView would throw. The set collapses rows with
     * equal text.
     */
    private static void texts(View view, int id, Set<String> into) {
        if (view.getId() == id && view.isShown()) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), id, into);
            }
        }
    }

    private static Set<String> texts(SearchActivity screen, int id) {
        Set<String> texts = new TreeSet<>();
        // Only the pager's pages are searched, so text outside the tab pages is not counted.
        texts(screen.findViewById(R.id.mViewPager), id, texts);
        return texts;
    }

    @Test
    public void topicAndMusicTabsListMatches() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "771").put("token", "tok771").put("nickname", "Ria"));
        // Only "Dance" holds the typed word, and only when case is ignored; "Cooking" must not
        // appear.
        server.store.insert("activities", new JSONObject().put("id", "1").put("title", "Dance").put("num", 3));
        server.store.insert("activities", new JSONObject().put("id", "2").put("title", "Cooking").put("num", 1));
        // The length 65 is read below as 1 minute 5 seconds, shown as "01:05".
        server.store.insert("musics", new JSONObject().put("id", "5").put("name", "Sundance").put("author", "Kay")
                .put("type", "origin").put("length", "65"));
        server.store.insert("musics", new JSONObject().put("id", "6").put("name", "Rain").put("author", "Kay"));
        AccountInfo me = new AccountInfo();
        me.uid = "771";
        me.nickName = "Ria";
        me.loginType.value = 104;
        // The local session is given the same uid and token as the seeded account row.
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok771");

        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Finger.press(screen.findViewById(R.id.discover_search));
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.search_edit)).setText("dance");
        View tabs = screen.findViewById(R.id.search_tab);
        // Tab 1 is the topic list here and tab 2 the sound list, as the asserted views show.
        Finger.press(((com.cmcm.record.game.smarttablayout.SmartTabLayout) tabs).getTabAt(1));
        waitFor("a topic is listed", () -> !texts(screen, R.id.tv_topic).isEmpty());
        assertEquals(Set.of("Dance"), texts(screen, R.id.tv_topic));
        Finger.check(screen);

        Finger.press(((com.cmcm.record.game.smarttablayout.SmartTabLayout) tabs).getTabAt(2));
        waitFor("a sound is listed", () -> !texts(screen, R.id.tv_desc).isEmpty());
        // "Rain" lacks the word, so only "Sundance" is expected, with its author and length in the
        // same row.
        assertEquals(Set.of("Sundance"), texts(screen, R.id.search_name));
        assertEquals(Set.of("Kay"), texts(screen, R.id.tv_desc));
        assertEquals(Set.of("01:05"), texts(screen, R.id.tv_duration));
        Finger.check(screen);
    }
}

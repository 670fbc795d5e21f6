package com.cmcm.ranking.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.junit.After;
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

/**
 * The dance ranking: today's dancers by their count of S, then A, B, C results; the caller's own place on top, or "—"
 * for one who has not danced today.
 */
@RunWith(RobolectricTestRunner.class)
public class RankingBoardTest {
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
    @After
    public void endProcess() {
        de.greenrobot.event.EventBus.getDefault().unregister(com.cmcm.prerogative.presenter.PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Stores one dance result per call; its time in milliseconds decides whether it counts for
     * today's board.
     */
    private static void danced(String uid, String level, long time) throws Exception {
        server.store.insert("dance_results", new JSONObject().put("uid", uid).put("level", level).put("time", time));
    }

    /** The account's own row above the board (the list rows carry the same ids). */
    private static String mine(Activity board, int id) {
        // The lookup is scoped to the rl_my_score container because findViewById returns the first
        // match and list rows reuse the same ids.
        return ((TextView) board.findViewById(R.id.rl_my_score).findViewById(id)).getText().toString();
    }

    @Test
    public void dailyBoardListsDancersByRank() throws Exception {
        long now = System.currentTimeMillis();
        server.store.insert("accounts", new JSONObject().put("uid", "801").put("token", "tok801").put("nickname", "Ada"));
        server.store.insert("accounts", new JSONObject().put("uid", "802").put("token", "t802").put("nickname", "Bo"));
        server.store.insert("accounts", new JSONObject().put("uid", "803").put("token", "t803").put("nickname", "Cy"));
        // Today Bo has one S, Ada two A and Cy one A. Bo leads on S; Ada and Cy have no S, and
        // Ada's two A beat Cy's one, which gives [1 Bo, 2 Ada, 3 Cy].
        danced("801", "A", now);
        danced("801", "A", now);
        danced("802", "S", now);
        danced("803", "A", now);
        // 3 days is 259,200,000 ms. If this S were counted, Cy would tie Bo on S and pass him on
        // A, so the expected order also shows that old results are left out.
        danced("803", "S", now - 3L * 24 * 3600 * 1000); // days ago: not on today's board
        AccountInfo account = new AccountInfo();
        account.uid = "801";
        account.nickName = "Ada";
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok801");

        // A bare host activity gives start() a context; shadowOf(home).getNextStartedActivity()
        // then returns the intent that start() fired, and the real board is built from it.
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ListRankingActivity.start(home, false);
        ListRankingActivity board = Robolectric.buildActivity(ListRankingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The rows live in the RecyclerView held by RefreshRecyclerView's recyclerView field, not
        // in the wrapper itself.
        RecyclerView daily = ((RefreshRecyclerView) board.findViewById(R.id.recycler_view)).recyclerView;
        List<String> rows = new ArrayList<>();
        // The rows are gathered again each round, for at most 50 rounds, until three appear. Only
        // attached children are read, so only rows laid out on screen are counted.
        for (int i = 0; i < 50 && rows.size() < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            rows.clear();
            for (int c = 0; c < daily.getChildCount(); c++) {
                TextView place = daily.getChildAt(c).findViewById(R.id.my_ranking);
                if (place != null) { // not the list's footer
                    // Each entry joins place and name, e.g. "1 Bo".
                    rows.add(place.getText() + " " + ((TextView) daily.getChildAt(c).findViewById(R.id.tv_username)).getText());
                }
            }
        }
        assertEquals("[1 Bo, 2 Ada, 3 Cy]", rows.toString());
        assertEquals("my place", "2", mine(board, R.id.my_ranking));
        // The argument "2" matches Ada's two A results today.
        assertEquals("my A results", board.getString(R.string.score_format, "2"), mine(board, R.id.tv_rating_a));

        // an account that has not danced today has no place
        server.store.insert("accounts", new JSONObject().put("uid", "804").put("token", "tok804").put("nickname", "Dee"));
        // 804 has no dance_results row, so the board should give this account no place.
        account.uid = "804";
        account.nickName = "Dee";
        SessionManager.getInstance().setToken("tok804");
        ListRankingActivity.start(home, false);
        ListRankingActivity other = Robolectric.buildActivity(ListRankingActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Stops as soon as the own row shows the placeholder, or after 50 rounds.
        for (int i = 0; i < 50 && !"—".equals(mine(other, R.id.my_ranking)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("unranked", "—", mine(other, R.id.my_ranking));
        // For an account without a place, the board also shows its no_rankings view.
        assertEquals(View.VISIBLE, other.findViewById(R.id.no_rankings).getVisibility());
    }

    /** The rank icon's boards (RankingListAct): hosts by the diamonds they got, the top one heading the board. */
    @Test
    public void rankIconBoardRanksHostsByDiamonds() throws Exception {
        long now = System.currentTimeMillis();
        server.store.insert("accounts", new JSONObject().put("uid", "811").put("token", "tok811").put("nickname", "Viewer"));
        // The hosts are given no token; only the viewer 811 logs in.
        server.store.insert("accounts", new JSONObject().put("uid", "812").put("nickname", "Host one"));
        server.store.insert("accounts", new JSONObject().put("uid", "813").put("nickname", "Host two"));
        server.store.insert("gifts", new JSONObject().put("uid", "811").put("hostid", "812").put("cnt", 30).put("time", now));
        server.store.insert("gifts", new JSONObject().put("uid", "811").put("hostid", "813").put("cnt", 50).put("time", now));
        // Today 812 has 30 and 813 has 50. With this older 99, 812 would have 129 and head the
        // board, so "Host two" on top also shows that old gifts are left out.
        server.store.insert("gifts", new JSONObject().put("uid", "811").put("hostid", "812").put("cnt", 99)
                .put("time", now - 30L * 24 * 3600 * 1000)); // a month ago: not today's
        AccountInfo account = new AccountInfo();
        account.uid = "811";
        account.nickName = "Viewer";
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok811");

        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        com.cmcm.user.RankingListAct.start(home);
        Activity board = Robolectric.buildActivity(com.cmcm.user.RankingListAct.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Lookups below are limited to the first board's view so that other boards using the same
        // ids are not matched.
        View daily = board.findViewById(R.id.randing_list_fra1);
        TextView top = null;
        // Polls until the top name is set and not empty, or until 50 rounds have passed.
        for (int i = 0; i < 50 && (top == null || top.getText().length() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            top = daily.findViewById(R.id.ranking_no1_name);
        }
        assertEquals("Host two", top.getText().toString());
        // The top host sits in the header, so the names are read from the first position after the
        // header views. getView with a null convertView inflates a new row for each position.
        android.widget.ListView rows = ((com.handmark.pulltorefresh.library.PullToRefreshListView) daily.findViewById(R.id.ranking_list_data)).getRefreshableView();
        List<String> names = new ArrayList<>();
        for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount(); i++) {
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.ranking_list__item_name)).getText().toString());
        }
        // Only "Host one" is left below the header, since "Host two" heads the board.
        assertEquals(List.of("Host one"), names);
        com.cmcm.Finger.check(board);

        // following "Host one" from the board's row
        View row = rows.getChildAt(rows.getHeaderViewsCount() - rows.getFirstVisiblePosition());
        assertEquals("Host one", ((TextView) row.findViewById(R.id.ranking_list__item_name)).getText().toString());
        View follow = row.findViewById(R.id.ranking_list_follow_click_area);
        android.graphics.Rect shown = new android.graphics.Rect();
        // The press should land on a follow area that is fully on screen; the check compares the
        // visible height with the view's full height.
        assertTrue("the row's follow lies whole in the list, unscrolled",
                follow.getGlobalVisibleRect(shown) && shown.height() == follow.getHeight());
        com.cmcm.Finger.press(follow);
        // Polls the server's follows table rather than the UI, for at most 50 rounds.
        for (int i = 0; i < 50 && server.store.select("follows", f -> f.optString("uid").equals("811")).isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Exactly one follow from 811, and its target is 812 ("Host one").
        assertEquals(List.of("812"), server.store.select("follows", f -> f.optString("uid").equals("811")).stream()
                .map(f -> f.optString("follow_uid")).toList());
    }
}

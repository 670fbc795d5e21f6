/*
 * Seeds the class's StandInServer with host 850, three givers and four gift rows, signs the host
 * in, and opens TopContributionAct through its static start. The activity is built from the intent
 * that the plain profile activity recorded. The test polls until the header's first name fills,
 * then checks the daily board: the header shows Ann with 15 and the first list row shows Ben with
 * 12. A second host, 860, with no gifts opens the same page, which must show the no-data tip.
 */
package com.cmcm.contribution;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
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

import standin.server.StandInServer;

/** A host's contribution board: today's givers by the gifts they sent, the first one in the header; none: a tip. */
@RunWith(RobolectricTestRunner.class)
public class TopContributionTest {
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
     * Each call adds one gift row for host 850 with a count and a time in epoch milliseconds; one
     * uid may have several rows, and the board is expected to sum them, for example Ann's 10 and 5
     * give 15.
     */
    private static void gave(String uid, int cnt, long time) throws Exception {
        server.store.insert("gifts", new JSONObject().put("uid", uid).put("hostid", "850").put("cnt", cnt).put("time", time));
    }

    @Test
    public void dailyBoardShowsTheTopGivers() throws Exception {
        long now = System.currentTimeMillis();
        server.store.insert("accounts", new JSONObject().put("uid", "850").put("token", "tok850").put("nickname", "Host"));
        server.store.insert("accounts", new JSONObject().put("uid", "851").put("token", "t851").put("nickname", "Ann"));
        server.store.insert("accounts", new JSONObject().put("uid", "852").put("token", "t852").put("nickname", "Ben"));
        server.store.insert("accounts", new JSONObject().put("uid", "853").put("token", "t853").put("nickname", "Col"));
        gave("851", 10, now);
        gave("852", 12, now);
        gave("851", 5, now);
        // 10 × 24 × 3600 × 1000 = 864,000,000 ms, ten days back; if this row were counted, Col's
        // 40 would beat Ann's 15 and head the daily board.
        gave("853", 40, now - 10L * 24 * 3600 * 1000); // ten days ago: all-time board only
        AccountInfo account = new AccountInfo();
        account.uid = "850";
        account.nickName = "Host";
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok850");

        // the host's own profile opens it
        Activity profile = Robolectric.buildActivity(Activity.class).setup().get();
        // start only records the intent on profile; the board activity is built from it on the
        // next line.
        TopContributionAct.start(profile, "850", "Host", "face.jpg", false);
        TopContributionAct board = Robolectric.buildActivity(TopContributionAct.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        TextView first = board.findViewById(R.id.top_fan_no1_name);
        // Up to 50 rounds of 100 ms of looper time plus 100 ms of real sleep, so answers from the
        // server's threads can arrive; the loop ends as soon as the name is non-empty.
        for (int i = 0; i < 50 && first.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Ann is first because her two same-day gifts sum to 10 + 5 = 15, above Ben's single 12.
        assertEquals("Ann", first.getText().toString());
        assertEquals("15", ((TextView) board.findViewById(R.id.top_fan_no1_contri_num)).getText().toString());
        // One more second lets the list under the header bind Ben's row before its fields are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Ben", ((TextView) board.findViewById(R.id.top_fan_item_name)).getText().toString());
        assertEquals("12", ((TextView) board.findViewById(R.id.top_fan_item_no1_contri_num)).getText().toString());
        com.cmcm.Finger.check(board, R.id.top_contribution_page_root); // a page's root only keeps touches from what lies behind

        // a host nobody has given to: the board says there is nothing yet
        server.store.insert("accounts", new JSONObject().put("uid", "860").put("token", "t860").put("nickname", "New"));
        // The same profile activity starts the second board; its queue now holds only this new
        // intent, because the first one was already taken.
        TopContributionAct.start(profile, "860", "New", "face.jpg", false);
        TopContributionAct empty = Robolectric.buildActivity(TopContributionAct.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        TextView tip = empty.findViewById(R.id.no_tip);
        // Polls the same way until the tip turns VISIBLE, then compares its text with the no-data
        // string.
        for (int i = 0; i < 50 && tip.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(empty.getString(R.string.top_fan_no_data), tip.getText().toString());
        com.cmcm.Finger.check(empty, R.id.top_contribution_page_root); // a page's root only keeps touches from what lies behind
    }
}

package com.cmcm.milliondance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * The million-dance hall: with no contest it says so and closes; with one, the player joins its hall. The contest's
 * ready page counts down to the start; the result page tells a player out of lives how many are left; the winners list.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first test needs a store with no contest
public class MillionDanceHallTest {
    /**
     * Shared by every test in the class; rows inserted by one test stay visible to the tests
     * sorted after it.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        // Runs once after the last test, so the store's rows last for the whole class.
        server.stop();
    }

    @Test
    public void joinsTheNextContestsHall() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        // The row's uid and token match the account and session set just below, and the
        // million_hall check later in this test looks the player up by this uid.
        server.store.insert("accounts", new JSONObject().put("uid", "911").put("token", "tok911").put("nickname", "Kai"));
        AccountInfo account = new AccountInfo();
        account.uid = "911";
        account.nickName = "Kai";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        // These two singletons are what the app reads as the logged-in user; the later tests
        // overwrite them with their own account.
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok911");

        // No contest row exists yet, so the hall is expected to toast No_match and finish. waitFor
        // returns the activity once isFinishing is true, or null after its rounds run out, which
        // fails assertNotNull.
        MillionDanceHallActivity none = Robolectric.buildActivity(MillionDanceHallActivity.class).setup().get();
        assertNotNull(waitFor(() -> none.isFinishing() ? none : null));
        assertEquals(none.getString(R.string.No_match), ShadowToast.getTextOfLatestToast());

        // start_time is in seconds (milliseconds divided by 1000) plus 7200, so the contest starts
        // two hours from now, far from any countdown.
        server.store.insert("million_games", new JSONObject().put("game_id", "g1").put("reward", "5000")
                .put("rule_desc", "Dance to the end to share the prize").put("start_time", System.currentTimeMillis() / 1000 + 7200));
        MillionDanceHallActivity hall = Robolectric.buildActivity(MillionDanceHallActivity.class).setup().get();
        // The join is checked on the server side: first returns the million_hall row with gid g1
        // and uid 911, or null until the hall's request has stored it.
        assertNotNull("the player is in the hall", waitFor(() -> server.store.first("million_hall",
                row -> row.optString("gid").equals("g1") && row.optString("uid").equals("911"))));
        // The result is not asserted; the wait only lets the user list pass two items before the
        // hall is checked and inspected.
        waitFor(() -> ((RecyclerView) hall.findViewById(R.id.refresh_recyclerView)).getAdapter().getItemCount() > 2 ? hall : null); // the hall's user list loads
        assertFalse("the hall stays open", hall.isFinishing());
        com.cmcm.Finger.check(hall);
    }

    @Test
    public void readyResultAndWinners() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        // Two accounts: 921 is the player, and 922 (Mira) is later both a remaining player and the
        // winner who gets followed.
        server.store.insert("accounts", new JSONObject().put("uid", "921").put("token", "tok921").put("nickname", "Ivo"));
        server.store.insert("accounts", new JSONObject().put("uid", "922").put("token", "tok922").put("nickname", "Mira"));
        AccountInfo account = new AccountInfo();
        account.uid = "921";
        account.nickName = "Ivo";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok921");
        // The start is only 60 seconds away, which bounds the countdown checked below.
        server.store.insert("million_games", new JSONObject().put("game_id", "g2").put("reward", "900")
                .put("rule_desc", "Dance").put("start_time", System.currentTimeMillis() / 1000 + 60));

        // the hall opens the ready page at the ready time (MillionReadyActivity.launch): it counts down to the start
        // (at 0 the dance screen opens: camera and pose scoring's native library, not run here)
        Intent readyIntent = new Intent(RuntimeEnvironment.getApplication(), MillionReadyActivity.class).putExtra("gameid", "g2");
        MillionReadyActivity ready = Robolectric.buildActivity(MillionReadyActivity.class, readyIntent).setup().get();
        // Polls until the countdown view exists and shows something other than "0", then returns
        // that view.
        TextView count = waitFor(() -> {
            TextView text = ready.findViewById(R.id.million_ready_count_down);
            return text != null && !"0".equals(text.getText().toString()) ? text : null;
        });
        assertNotNull("the countdown runs", count);
        int seconds = Integer.parseInt(count.getText().toString());
        // The start lies 60 s after the insert, so a value read shortly afterwards must fall
        // strictly between 50 and 60; for example 59 passes, while a full 60 or a countdown
        // already ten seconds down fails.
        assertTrue(seconds > 50 && seconds < 60);
        com.cmcm.Finger.check(ready);
        // The ready page is finished before a second one is built.
        ready.finish();
        // A copy of the same intent with gameid set to g0, for which no million_games row exists,
        // so this page is expected to finish with the dance_million_ready_fail toast.
        MillionReadyActivity other = Robolectric.buildActivity(MillionReadyActivity.class,
                new Intent(readyIntent).putExtra("gameid", "g0")).setup().get();
        assertNotNull("another contest's ready page closes", waitFor(() -> other.isFinishing() ? other : null));
        assertEquals(other.getString(R.string.dance_million_ready_fail), ShadowToast.getTextOfLatestToast());

        // out of lives (the dance screen leaves the hall and opens the result page): 1 of the 3 players is left
        server.store.insert("million_hall", new JSONObject().put("gid", "g2").put("uid", "921").put("out", 1));
        server.store.insert("million_hall", new JSONObject().put("gid", "g2").put("uid", "922"));
        server.store.insert("million_hall", new JSONObject().put("gid", "g2").put("uid", "923").put("out", 1));
        // win=false selects the out-of-lives result, and gid g2 ties it to the hall rows above.
        Intent finIntent = new Intent(RuntimeEnvironment.getApplication(), MillionDanceFinAct.class)
                .putExtra("win", false).putExtra("gid", "g2");
        MillionDanceFinAct fin = Robolectric.buildActivity(MillionDanceFinAct.class, finIntent).setup().get();
        // The expected text is built from the same format string the page uses, so the check does
        // not depend on the locale's wording.
        String rank = fin.getString(R.string.million_dance_fin_rank_num, "1", "3");
        assertNotNull("the result shows the players left", waitFor(() -> {
            TextView text = fin.findViewById(R.id.million_dance_fin_rank);
            return text != null && rank.equals(text.getText().toString()) ? text : null;
        }));
        com.cmcm.Finger.check(fin);

        // the winners list (from the result page's winner line: MillionDanceWinListActivity.launch(act, 1)); follow one
        server.store.insert("million_winners", new JSONObject().put("gid", "g1").put("uid", "922").put("award", 450));
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), MillionDanceWinListActivity.class)
                .putExtra(MillionDanceWinListActivity.RANK_TYPE, 1);
        ActivityController<MillionDanceWinListActivity> listPage = Robolectric.buildActivity(MillionDanceWinListActivity.class, listIntent).setup();
        MillionDanceWinListActivity list = listPage.get();
        // rowWith returns the RecyclerView child that holds the "Mira" text, so the follow button
        // can be looked up inside that row.
        View row = waitFor(() -> rowWith(list.findViewById(R.id.refresh_recycler), "Mira"));
        assertNotNull("the winner is listed", row);
        // The cheez_glod view is expected to show the winner's 450 award.
        assertEquals("450", ((TextView) list.findViewById(R.id.cheez_glod)).getText().toString());
        com.cmcm.Finger.check(list);
        com.cmcm.Finger.press(row.findViewById(R.id.btn_follow));
        // The follow is checked in the store: a follows row from the player 921 to the winner 922.
        assertNotNull("the follow is stored", waitFor(() -> server.store.first("follows",
                f -> f.optString("uid").equals("921") && f.optString("follow_uid").equals("922"))));
        com.cmcm.Finger.press(list.findViewById(R.id.close_icon));
        assertTrue(list.isFinishing());
        // Finishing alone does not run the lifecycle here; the pause, stop and destroy calls reach
        // onDestroy, where the event-bus check below depends on the page having unregistered.
        listPage.pause().stop().destroy(); // as the system does with a finished page
        assertFalse("the closed list leaves the event bus", EventBus.getDefault().isRegistered(list));
    }

    @Test
    public void keepsTheHallListAsPlayersComeAndGo() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        server.store.insert("accounts", new JSONObject().put("uid", "931").put("token", "tok931").put("nickname", "Noa"));
        AccountInfo account = new AccountInfo();
        account.uid = "931";
        account.nickName = "Noa";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok931");
        // The start is 5000 seconds ahead, so the hall stays in its waiting state for the whole
        // test.
        server.store.insert("million_games", new JSONObject().put("game_id", "g4").put("reward", "700")
                .put("rule_desc", "Dance").put("start_time", System.currentTimeMillis() / 1000 + 5000));
        // Adds 29 other players with uids "940" to "9428"; with the joining player 931 the hall
        // holds 30.
        for (int i = 0; i < 29; i++) {
            server.store.insert("million_hall", new JSONObject().put("gid", "g4").put("uid", "94" + i));
        }

        // the hall fills with 30 players (its second page comes as the player scrolls to the list's end); the player
        // scrolls to the last row: the 30th player's face, then the blank cells that fill the row
        ActivityController<MillionDanceHallActivity> page = Robolectric.buildActivity(MillionDanceHallActivity.class).setup();
        MillionDanceHallActivity hall = page.get();
        RecyclerView list = hall.findViewById(R.id.refresh_recyclerView);
        // Each round scrolls to the current last item, which asks for the next page, until the
        // adapter holds more than 30 items.
        assertNotNull("both pages of players", waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() > 30 ? hall : null;
        }));
        // Scrolling again and idling 500 ms lets the last rows lay out.
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // both checks below depend on it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(31).itemView.findViewById(R.id.fl_inner).getVisibility());
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1)
                .itemView.findViewById(R.id.fl_inner).getVisibility());
        com.cmcm.Finger.check(hall);

        // most players leave; the player comes back to the hall, which reloads it, and drags the list back up as the
        // shorter list comes, before the list's next frame lays it out
        server.store.table("million_hall").removeIf(row -> row.optString("gid").equals("g4") && row.optString("uid").startsWith("94"));
        // A pause and resume is what makes the hall reload its list.
        page.pause().resume();
        // Runs the main looper one task at a time instead of idling, so the loop stops as soon as
        // the count drops to 20 or fewer, before a later task lays the list out. When the looper
        // is idle it sleeps 10 ms to give the reply time to arrive, and it gives up after 1000
        // rounds.
        for (int i = 0; i < 1000 && list.getAdapter().getItemCount() > 20; i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Only the player is left, so the count is 2 plus the grid's spanCount; for example, a
        // span of 4 would give 6 items.
        assertEquals("the player and the blank cells of the row", 2 + hall.adapter.spanCount, list.getAdapter().getItemCount());
        int[] at = new int[2];
        list.getLocationInWindow(at);
        // The drag starts in the window at the list's horizontal centre and a quarter of its
        // height down.
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + list.getHeight() / 4f;
        com.cmcm.Finger.drag(hall, x, y, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Position 0 only has a view holder once the header is laid out again after the drag.
        assertNotNull("the list shows its header again", list.findViewHolderForAdapterPosition(0));
        com.cmcm.Finger.check(hall);
        // Destroys the hall so its registrations do not carry over into the next test.
        page.pause().stop().destroy();
    }

    @Test
    public void livesShownAndBoughtWithCoins() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        // The returned row is kept: the test later changes its gold and reads it back after the
        // purchase.
        JSONObject row = server.store.insert("accounts", new JSONObject().put("uid", "951").put("token", "tok951")
                .put("nickname", "Uma").put("gold", 30));
        AccountInfo account = new AccountInfo();
        account.uid = "951";
        account.nickName = "Uma";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok951");
        // life_gold 50 is the coin price of one life, shown in the buy page's price text and
        // compared with the player's gold.
        server.store.insert("million_games", new JSONObject().put("game_id", "g3").put("reward", "800").put("life_gold", 50)
                .put("rule_desc", "Dance").put("start_time", System.currentTimeMillis() / 1000 + 3600));

        MillionDanceHallActivity hall = Robolectric.buildActivity(MillionDanceHallActivity.class).setup().get();
        // Waits until the header's tv_life shows "1" and returns that view.
        View header = waitFor(() -> {
            View life = hall.findViewById(R.id.tv_life);
            return life != null && "1".equals(((TextView) life).getText().toString()) ? life : null;
        });
        assertNotNull("the hall's header shows the player's life", header);
        View more = hall.findViewById(R.id.ll_getMore);
        waitFor(() -> ((RecyclerView) hall.findViewById(R.id.refresh_recyclerView)).getAdapter().getItemCount() > 2 ? hall : null); // and its users
        com.cmcm.Finger.check(hall);
        // Pressing "get more" puts a fragment into fl_container; idling the main looper lets that
        // fragment's view be created before it is looked up.
        com.cmcm.Finger.press(more);
        shadowOf(Looper.getMainLooper()).idle();
        // Views are searched inside the fragment's own view, because a search from the hall could
        // return the header's tv_life.
        View page = hall.getSupportFragmentManager().findFragmentById(R.id.fl_container).getView();
        String price = hall.getString(R.string.get_more_by_gold, "50");
        TextView buy = page.findViewById(R.id.tv_gold_by);
        assertNotNull("the price of a life", waitFor(() -> price.equals(buy.getText().toString()) ? buy : null));
        TextView lives = page.findViewById(R.id.tv_life);
        assertEquals("0", lives.getText().toString());
        View byGold = page.findViewById(R.id.ll_by_gold);
        com.cmcm.Finger.check(hall);

        com.cmcm.Finger.press(byGold);
        String shortText = hall.getString(R.string.money_not_enough);
        // 30 coins are below the price of 50, so the purchase is refused with the money_not_enough
        // toast.
        assertNotNull("30 coins buy no life", waitFor(() -> shortText.equals(ShadowToast.getTextOfLatestToast()) ? shortText : null));
        row.put("gold", 80); // the player recharged
        com.cmcm.Finger.press(byGold);
        // 80 coins cover the 50 price, so one life is bought: the page's count goes from "0" to
        // "1", and 80 − 50 = 30 coins are expected to remain.
        assertNotNull("80 coins buy one", waitFor(() -> "1".equals(lives.getText().toString()) ? lives : null));
        assertEquals(hall.getString(R.string.buy_success), ShadowToast.getTextOfLatestToast());
        assertEquals(30, row.getInt("gold"));
    }

    /** The list row (a RecyclerView's child) that shows the text. */
    static View rowWith(View view, String text) {
        // Depth-first search. When a match lies under a RecyclerView's child, that child (the
        // whole row) is returned instead of the TextView. A null view, or no match anywhere, gives
        // null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                View found = rowWith(child, text);
                if (found != null) {
                    return view instanceof RecyclerView ? child : found;
                }
            }
        }
        // A view matches only if it is a TextView whose text is exactly equal to the text given.
        return view instanceof TextView && text.equals(((TextView) view).getText().toString()) ? view : null;
    }

    @After
    public void endProcess() {
        // Every test's application start registers this presenter on the default bus, which
        // outlives the test; removing it here keeps the next start from registering it a second
        // time.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Up to 100 rounds. Each round advances the main looper by 100 ms so that due tasks run, then
     * reads the value; if the value is still null, it sleeps 100 ms of real time so background
     * work can finish. It returns null if the value never appears, so callers wrap it in
     * assertNotNull.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets lists lay out (a frame)
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

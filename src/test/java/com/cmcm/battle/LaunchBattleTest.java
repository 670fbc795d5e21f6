package com.cmcm.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.Finger;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.discovery.BattleActivity;
import com.cmcm.user.login.presenter.ILoginRunner;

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
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/** Launching a battle: the user writes a question and two answers, posts, and opens the battle's page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchBattleTest {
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
    public void postedBattleOpensWithItsQuestion() throws Exception {
        // The uid and token match the account and token set just below, so the app signs requests
        // as this seeded user.
        server.store.insert("accounts", new JSONObject().put("uid", "701").put("token", "tok701").put("nickname", "Mia"));
        AccountInfo account = new AccountInfo();
        account.uid = "701";
        account.nickName = "Mia";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok701");

        // setup() creates, starts, resumes and shows the activity, so its views are laid out
        // before any press.
        LaunchBattleAct launch = Robolectric.buildActivity(LaunchBattleAct.class).setup().get();
        TextView post = launch.findViewById(R.id.launch_battle_post);
        ((EditText) launch.findViewById(R.id.launch_battle_que)).setText("Cats or dogs");
        com.cmcm.Finger.press(launch.findViewById(R.id.launch_battle_que));
        // Pressing the first answer takes focus away from the question, which is the moment its
        // mark is added.
        com.cmcm.Finger.press(launch.findViewById(R.id.launch_battle_asw_one));
        assertEquals("the question gets its mark on leaving it", "Cats or dogs?",
                ((EditText) launch.findViewById(R.id.launch_battle_que)).getText().toString());
        ((EditText) launch.findViewById(R.id.launch_battle_asw_one)).setText("Cats");
        // With only the question and the first answer filled, posting stays disabled until the
        // second answer is written.
        assertFalse("posting waits for both answers", post.isEnabled());
        ((EditText) launch.findViewById(R.id.launch_battle_asw_two)).setText("Dogs");
        assertTrue(post.isEnabled());
        com.cmcm.Finger.check(launch);
        assertEquals(launch.getString(R.string.battle_post), post.getText().toString());
        com.cmcm.Finger.press(post);

        // getNextStartedActivity consumes the intent, so it is read once. waitFor gives null after
        // about 10 s, and the next line then fails with a NullPointerException.
        Intent created = waitFor(() -> shadowOf(launch).getNextStartedActivity());
        assertEquals(BattleCreatedAct.class.getName(), created.getComponent().getClassName());
        // The battle row the app posted is found by the signed-in uid.
        JSONObject row = server.store.first("battles", b -> "701".equals(b.optString("uid")));
        assertEquals("the question is sent with its mark", "Cats or dogs?", row.getString("title"));
        assertEquals("701", row.getString("uid"));

        // Building the next screen from the started intent hands it the extras the launch screen
        // put there.
        BattleCreatedAct done = Robolectric.buildActivity(BattleCreatedAct.class, created).setup().get();
        com.cmcm.Finger.press(done.findViewById(R.id.battle_publish_btn));
        Intent detail = shadowOf(done).getNextStartedActivity();
        assertEquals(BattleDetailActivity.class.getName(), detail.getComponent().getClassName());
        BattleDetailActivity page = Robolectric.buildActivity(BattleDetailActivity.class, detail).setup().get();
        TextView title = page.findViewById(R.id.battle_toolbar_full);
        // The title is filled in once the detail request answers, so the test waits for non-empty
        // text before comparing.
        waitFor(() -> title.getText().length() > 0 ? title : null);
        assertEquals("Cats or dogs?", title.getText().toString());
        com.cmcm.Finger.check(page);
    }

    @Test
    public void listedBattleShowsItsVideosAndTakesAVote() throws Exception {
        // The image loader is set up before screens that show pictures; only the tests with videos
        // and avatars call it.
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        server.store.insert("accounts", new JSONObject().put("uid", "711").put("token", "tok711").put("nickname", "Eli"));
        server.store.insert("accounts", new JSONObject().put("uid", "712").put("token", "tok712").put("nickname", "Fay"));
        // Eli's battle, and Fay's video for its first side (as published from the battle page)
        server.store.insert("battles", new JSONObject().put("id", "b71").put("uid", "711").put("title", "Tea or coffee?")
                .put("a", "Tea").put("b", "Coffee").put("add_time", System.currentTimeMillis() / 1000));
        // The video is tied to battle b71 by tid and to its first side by option_id b71a; the
        // second side's id, b71b, is what Fay's vote must send.
        server.store.insert("videos", new JSONObject().put("feed_id", "f71").put("vid", "v71").put("uid", "712")
                .put("title", "tea time").put("video_url", "http://127.0.0.1/v71.mp4").put("image_url", "http://127.0.0.1/v71.jpg")
                .put("privacy", "0").put("tid", "b71").put("option_id", "b71a"));
        AccountInfo account = new AccountInfo();
        account.uid = "712";
        account.nickName = "Fay";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok712");

        BattleActivity list = Robolectric.buildActivity(BattleActivity.class).setup().get();
        // Scans the laid-out rows of the list inside RefreshRecyclerView for the card with the
        // seeded title. When it is not there yet, the supplier advances the main looper 100 ms and
        // returns null, so waitFor sleeps and asks again.
        View card = waitFor(() -> {
            RecyclerView rows = ((RefreshRecyclerView) list.findViewById(R.id.search_battle_recyclerView)).recyclerView;
            for (int i = 0; rows != null && i < rows.getChildCount(); i++) {
                TextView text = rows.getChildAt(i).findViewById(R.id.search_battle_txt);
                if (text != null && "Tea or coffee?".contentEquals(text.getText())) {
                    return rows.getChildAt(i);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the list out
            return null;
        });
        View start = list.findViewById(R.id.start_battle_container);
        com.cmcm.Finger.check(list);
        // Pressing the card's flipper is what opens the battle's detail page.
        com.cmcm.Finger.press(card.findViewById(R.id.search_battle_flipper));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(BattleDetailActivity.class.getName(), detail.getComponent().getClassName());

        BattleDetailActivity page = Robolectric.buildActivity(BattleDetailActivity.class, detail).setup().get();
        View videoA = page.findViewById(R.id.battle_video_a);
        // Side A gets a click listener only once its video has loaded. Side B stays without one
        // because the only video is tied to b71a.
        assertTrue("the first side's video is shown", waitFor(() -> videoA.hasOnClickListeners() ? videoA : null) != null);
        assertFalse("the second side has none", page.findViewById(R.id.battle_video_b).hasOnClickListeners());
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(page.findViewById(R.id.battle_choose_b));
        // The vote is read back from the server's store by Fay's uid.
        JSONObject vote = waitFor(() -> server.store.first("battle_votes", v -> v.optString("uid").equals("712")));
        assertEquals("b71b", vote.getString("option_id"));
        View pager = page.findViewById(R.id.battle_pager);
        assertTrue("the voted page lists the videos", waitFor(() -> pager.getVisibility() == View.VISIBLE ? pager : null) != null);
    }

    @Test
    public void sidesSupportersListedAndClosedBattlePaysItsWinners() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        for (String[] user : new String[][]{{"721", "Ann"}, {"722", "Bo"}, {"723", "Cy"}, {"724", "Di"}}) {
            server.store.insert("accounts", new JSONObject().put("uid", user[0]).put("token", "tok" + user[0]).put("nickname", user[1]));
        }
        // Ann's battle with a prize of 100 coins, and the votes two others cast (as /battle/choose keeps them)
        server.store.insert("battles", new JSONObject().put("id", "b72").put("uid", "721").put("title", "Sea or hills?")
                .put("a", "Sea").put("b", "Hills").put("add_time", System.currentTimeMillis() / 1000).put("gold", 100));
        // These votes carry a side letter beside the option id, the same shape the app's own vote
        // is expected to take.
        server.store.insert("battle_votes", new JSONObject().put("uid", "723").put("tid", "b72").put("option_id", "b72a").put("side", "a"));
        server.store.insert("battle_votes", new JSONObject().put("uid", "724").put("tid", "b72").put("option_id", "b72b").put("side", "b"));
        AccountInfo account = new AccountInfo();
        account.uid = "722";
        account.nickName = "Bo";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok722");

        // Bo votes for the sea, then opens the sea side's supporters
        BattleDetailActivity page = Robolectric.buildActivity(BattleDetailActivity.class,
                BattleDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "b72")).setup().get();
        View chooseA = page.findViewById(R.id.battle_choose_a);
        // The side's label shows "Sea" only after the battle has loaded, so pressing earlier would
        // hit an empty control.
        waitFor(() -> "Sea".contentEquals(((TextView) chooseA).getText()) ? chooseA : null);
        com.cmcm.Finger.check(page);
        // After Bo's vote the sea has Cy and Bo and the hills have Di.
        com.cmcm.Finger.press(chooseA);
        View sideA = page.findViewById(R.id.battle_top_group_a);
        // The sides' groups are shown only after a vote, so the wait requires both shown and a
        // height before pressing.
        assertTrue("the sides show once voted", waitFor(() -> sideA.isShown() && sideA.getHeight() > 0 ? sideA : null) != null);
        com.cmcm.Finger.press(sideA);
        View users = page.findViewById(R.id.battle_user_container);
        // Scrolls each adapter position into view and idles 20 ms so its row is bound, then
        // collects the names of the shown rows. It succeeds only with exactly two names that
        // include Cy and Bo. For example, a list that also held Di would give three names and keep
        // waiting.
        assertTrue("the sea's supporters are listed", waitFor(() -> {
            java.util.List<String> names = new java.util.ArrayList<>();
            RefreshRecyclerView list = users.findViewById(R.id.battle_recycler);
            for (int i = 0; list != null && i < list.recyclerView.getAdapter().getItemCount(); i++) {
                list.recyclerView.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame lays the row out
                RecyclerView.ViewHolder row = list.recyclerView.findViewHolderForAdapterPosition(i);
                if (row != null && row.itemView.isShown()) {
                    names.add(((TextView) row.itemView.findViewById(R.id.battle_user_name)).getText().toString());
                }
            }
            return names.size() == 2 && names.containsAll(java.util.List.of("Cy", "Bo")) ? names : null;
        }) != null);

        // the operator closes the battle: the sea won (two votes to one) and its two voters share the prize
        server.store.first("battles", b -> "b72".equals(b.optString("id"))).put("is_over", "1");
        // A fresh page loads the battle again, now marked over in the store.
        BattleDetailActivity closed = Robolectric.buildActivity(BattleDetailActivity.class,
                BattleDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "b72")).setup().get();
        View take = waitFor(() -> {
            View button = closed.findViewById(R.id.battle_finish_win_click);
            return button != null && button.isShown() ? button : null;
        });
        assertTrue("the result shows", take != null);
        // The supplier is inverted: it gives null while the list is shown, so this waits for the
        // list to hide. Its result is ignored, and after about 10 s the test goes on either way.
        waitFor(() -> closed.findViewById(R.id.battle_recycler).isShown() ? null : closed); // the side's video list: none
        com.cmcm.Finger.check(closed);
        com.cmcm.Finger.press(take);
        TextView count = closed.findViewById(R.id.battle_finish_reward_count);
        // The prize is 100 and the sea has two voters, Cy and Bo, so 100 / 2 = 50 each, shown as
        // "+50".
        assertEquals("+50", waitFor(() -> count.isShown() ? count.getText().toString() : null));
        // optLong gives 0 when the row has no gold, so a missing payout fails here as 0.
        assertEquals(50, server.store.first("accounts", a -> "722".equals(a.optString("uid"))).optLong("gold"));
    }

    @Test
    public void heatBarsSplitByVotesAndLikes() throws Exception {
        for (String[] user : new String[][]{{"731", "Ida"}, {"732", "Jo"}, {"733", "Kim"}}) {
            server.store.insert("accounts", new JSONObject().put("uid", user[0]).put("token", "tok" + user[0]).put("nickname", user[1]));
        }
        // two votes for the sun; one for the rain, whose voter's video on it got three likes
        server.store.insert("battles", new JSONObject().put("id", "b73").put("uid", "731").put("title", "Sun or rain?")
                .put("a", "Sun").put("b", "Rain").put("add_time", System.currentTimeMillis() / 1000));
        server.store.insert("battle_votes", new JSONObject().put("uid", "731").put("tid", "b73").put("option_id", "b73a").put("side", "a"));
        server.store.insert("battle_votes", new JSONObject().put("uid", "732").put("tid", "b73").put("option_id", "b73a").put("side", "a"));
        server.store.insert("battle_votes", new JSONObject().put("uid", "733").put("tid", "b73").put("option_id", "b73b").put("side", "b"));
        server.store.insert("videos", new JSONObject().put("feed_id", "f73").put("vid", "v73").put("uid", "733").put("title", "rain")
                .put("privacy", "0").put("tid", "b73").put("option_id", "b73b"));
        // All three likes go to Kim's rain video f73, including one from 734, a uid with no
        // account row.
        for (String uid : new String[]{"731", "732", "734"}) {
            server.store.insert("likes", new JSONObject().put("feed_id", "f73").put("uid", uid).put("time", System.currentTimeMillis() / 1000));
        }
        AccountInfo account = new AccountInfo();
        account.uid = "731";
        account.nickName = "Ida";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok731");

        BattleDetailActivity page = Robolectric.buildActivity(BattleDetailActivity.class,
                BattleDetailActivity.createIntent(RuntimeEnvironment.getApplication(), "b73")).setup().get();
        android.widget.ProgressBar barA = page.findViewById(R.id.battle_top_progress_a);
        android.widget.ProgressBar barB = page.findViewById(R.id.battle_top_progress_b);
        // The sun has 2 votes; the rain has 1 vote plus 3 likes, which is 4. Out of 6, that is 2/6
        // = 33 and 4/6 = 66 with the fraction dropped. The supplier stays null until either bar
        // has progress.
        assertEquals("heat 2 to 4", "33/66", waitFor(() -> barA.getProgress() + barB.getProgress() > 0 ? barA.getProgress() + "/" + barB.getProgress() : null));
        // Waits, as above, for the side's empty video list to hide.
        waitFor(() -> page.findViewById(R.id.battle_recycler).isShown() ? null : page); // the side's video list: none
        Finger.check(page);
        // the join menu, opened again once body dance was picked in it: that row has lost its "New" but keeps its picture
        for (int i = 0; i < 2; i++) {
            Finger.press(page.findViewById(R.id.battle_join));
            // Finger.press idles only briefly, so 300 ms more of shadow time is needed for the
            // menu row that appears after 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the menu's row shows after 200 ms
            // check(Dialog) first asserts the dialog is showing, then checks it like a screen.
            Finger.check(ShadowDialog.getLatestDialog());
            Finger.press(ShadowDialog.getLatestDialog().findViewById(R.id.body_dance_dialog_iv));
        }
    }

    /**
     * Runs up to 100 rounds: it idles the main looper so due tasks run, asks the supplier, and
     * sleeps 100 ms of real time when the answer is null so background requests can progress. It
     * returns null after about 10 s. Because null means "not yet", a supplier can never give null
     * as a real answer; callers that need the value either assert it is non-null or dereference
     * it.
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
        // Without this, the next test's start would register the same presenter again on the
        // shared default bus, and EventBus rejects a subscriber that is already registered with an
        // exception.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

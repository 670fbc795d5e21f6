package com.cmcm.pullnew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/** The task page lists the sign-in row and the day's tasks; its sign-in button opens the sign-in dialog. */
@RunWith(RobolectricTestRunner.class)
public class DayTaskTest {
    /**
     * Shared by every test in the class, so rows one test inserts stay for the later ones; each
     * test signs in with its own uids (941 to 945) so its account, report and income rows are
     * looked up apart.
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
    public void listsTasksAndOpensSignIn() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        // The server's account row and the client's AccountInfo and session token carry the same
        // uid and token, so the page's requests go out as this account.
        server.store.insert("accounts", new JSONObject().put("uid", "941").put("token", "tok941").put("nickname", "Ida"));
        AccountInfo account = new AccountInfo();
        account.uid = "941";
        account.nickName = "Ida";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok941");
        // Threshold 3 and no report rows for this uid, so the task is unfinished and its row shows
        // the primary description.
        server.store.insert("day_tasks", new JSONObject().put("type_id", "5").put("name", "watch").put("threshold", 3)
                .put("day_limit", 1).put("money_value", "2").put("description_primary", "Watch three videos")
                .put("description_secondary", "2 COS").put("description_button", "Go").put("jump", 1));

        DayTaskActivity page = Robolectric.buildActivity(DayTaskActivity.class).setup().get();
        // Wrapped in waitFor because the task list fills only after the server answers; scrollTo
        // returns null until the row is bound, which makes waitFor try again.
        View task = waitFor(() -> {
            return scrollTo(page.getWindow().getDecorView(), "Watch three videos");
        });
        assertNotNull("the day's task is listed", task);
        TextView sign = (TextView) waitFor(() -> {
            return scrollTo(page.getWindow().getDecorView(), page.getString(R.string.day_btn_sign_in));
        });
        assertNotNull("with the sign-in button", sign);
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(sign);
        // Robolectric records started activities instead of launching them; this takes the intent
        // the sign-in button fired, which must name SignDialogActivity and carry the source extra.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(SignDialogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sourceDayTask", next.getStringExtra("source"));
    }

    @Test
    public void finishedTaskPaysOnce() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        server.store.insert("accounts", new JSONObject().put("uid", "942").put("token", "tok942").put("nickname", "Oda"));
        AccountInfo account = new AccountInfo();
        account.uid = "942";
        account.nickName = "Oda";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok942");
        // Threshold 1, and the report row below counts one share today, so the task is complete
        // and its button offers the claim.
        server.store.insert("day_tasks", new JSONObject().put("type_id", "7").put("name", "share").put("threshold", 1)
                .put("day_limit", 1).put("money_value", "3").put("description_primary", "Share a video")
                .put("description_secondary", "3 COS").put("description_button", "Go").put("jump", 1));
        // the share the player's client reported today
        server.store.insert("task_reports", new JSONObject().put("uid", "942").put("type_id", "7")
                .put("day", java.time.LocalDate.now().toEpochDay()));

        DayTaskActivity page = Robolectric.buildActivity(DayTaskActivity.class).setup().get();
        View claim = waitFor(() -> scrollTo(page.getWindow().getDecorView(), page.getString(R.string.pull_new_day_task_draw)));
        assertNotNull("the finished task can be claimed", claim);
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(claim);
        View received = waitFor(() -> scrollTo(page.getWindow().getDecorView(), page.getString(R.string.pull_new_day_task_received)));
        assertNotNull("the task shows as received", received);
        // A second press on the received button must not pay again; the one-second looper idle and
        // the half-second real sleep give any extra claim request time to reach the server before
        // the income rows are counted.
        com.cmcm.Finger.press(received);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(500);
        assertEquals("paid once", 1, server.store.select("incomes", row -> row.optString("uid").equals("942")).size());
        assertEquals("3", server.store.first("incomes", row -> row.optString("uid").equals("942")).getString("money"));

        // A fresh activity reloads from the server, so the received state must come from stored
        // data and not from the first page's views.
        DayTaskActivity again = Robolectric.buildActivity(DayTaskActivity.class).setup().get();
        assertNotNull("still received the next time", waitFor(() -> scrollTo(again.getWindow().getDecorView(),
                again.getString(R.string.pull_new_day_task_received))));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the player's page blurs its cover bitmap
    public void watchingTheTasksVideosToTheEndCompletesItAndPays() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        server.store.insert("accounts", new JSONObject().put("uid", "943").put("token", "tok943").put("nickname", "Una"));
        server.store.insert("accounts", new JSONObject().put("uid", "944").put("token", "tok944").put("nickname", "Max"));
        AccountInfo account = new AccountInfo();
        account.uid = "943";
        account.nickName = "Una";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok943");
        // Threshold 2 and money 4: the button shows progress as done over threshold, so "0 / 2"
        // before any watch, and a claim pays "4".
        server.store.insert("day_tasks", new JSONObject().put("type_id", "5").put("name", "watch").put("threshold", 2)
                .put("day_limit", 1).put("money_value", "4").put("description_primary", "Watch two videos")
                .put("description_secondary", "4 COS").put("description_button", "Go").put("jump", 1));

        // the task's button (its progress) takes the user to the videos
        DayTaskActivity page = Robolectric.buildActivity(DayTaskActivity.class).setup().get();
        View go = waitFor(() -> scrollTo(page.getWindow().getDecorView(), "0 / 2"));
        assertNotNull("the task's button shows", go);
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(go);
        // Pressing the progress button starts VideoShortActivity; the test then opens the player
        // directly with each video's intent rather than following that screen.
        assertEquals(com.cmcm.user.VideoShortActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // two of Max's videos, each played to its end (the player stand-in plays nothing: its engine's end is told
        // to the listener the app gave it, as a real engine does at a stream's end)
        for (String vid : new String[]{"vid951", "vid952"}) {
            com.cmcm.cmlive.activity.VideoDataInfo video = new com.cmcm.cmlive.activity.VideoDataInfo();
            video.vid = vid;
            video.videoId = "f" + vid;
            video.userId = "944";
            video.uname = "Max";
            video.videosrc = "http://127.0.0.1:1/" + vid + ".mp4";
            Intent intent = com.cmcm.cmlive.activity.CMVideoPlayerFragment.buildShortIntent(RuntimeEnvironment.getApplication(),
                    new Intent(RuntimeEnvironment.getApplication(), com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity.class), video, 3, "3");
            com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity player = Robolectric.buildActivity(
                    com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity.class, intent).setup().get();
            // Gives the player fragment a simulated second to create its engine before the
            // engine's listener field is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            tv.danmaku.ijk.media.player.IMediaPlayer engine = player.mCurrentFragment.playerHolder.mediaPlayer;
            // getDeclaredField searches only the engine's own class, so the listener must be a
            // field of exactly this name declared there, or NoSuchFieldException ends the test.
            java.lang.reflect.Field ended = engine.getClass().getDeclaredField("onCompletionListener");
            ended.setAccessible(true);
            ((tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener) ended.get(engine)).onCompletion(engine);
            // Each completion must yield a task_reports row carrying that video's vid before the
            // next video is played.
            assertNotNull("the watch is reported", waitFor(() -> server.store.first("task_reports", r -> vid.equals(r.optString("vid")))));
        }

        // After two reported watches the threshold of 2 is met, so a newly built page offers the
        // claim.
        DayTaskActivity again = Robolectric.buildActivity(DayTaskActivity.class).setup().get();
        View claim = waitFor(() -> scrollTo(again.getWindow().getDecorView(), again.getString(R.string.pull_new_day_task_draw)));
        assertNotNull("the task is done and can be claimed", claim);
        com.cmcm.Finger.press(claim);
        assertNotNull("and pays", waitFor(() -> server.store.first("incomes", row -> row.optString("uid").equals("943"))));
        assertEquals("4", server.store.first("incomes", row -> row.optString("uid").equals("943")).getString("money"));
    }

    @Test
    public void wheelClosedWithoutAnswerKeepsTheBalance() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        server.store.insert("accounts", new JSONObject().put("uid", "945").put("token", "tok945").put("nickname", "Eli"));
        AccountInfo account = new AccountInfo();
        account.uid = "945";
        account.nickName = "Eli";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok945");
        // An earlier income of 7 gives the balance the page shows, and the value checked again
        // after the wheel closes.
        server.store.insert("incomes", new JSONObject().put("uid", "945").put("money", "7").put("description", "sign-in").put("time", 0));
        // the operator shows the prize wheel on the page (cloud config 3/disk/show), with three spins a day
        server.store.insert("wheel_config", new JSONObject().put("day_max", "3").put("cos_need", "10"));
        // The flag is seeded twice, as a server cloud-config row and in the client's config file;
        // the file is written before init so the reload reads the wheel as shown.
        server.store.insert("cloud_config", new JSONObject().put("type", "3").put("section", "disk").put("key", "show").put("value", 1));
        Files.write(CloudConfig.getConfigFile(RuntimeEnvironment.getApplication()).toPath(),
                "{\"3\": {\"disk\": {\"show\": 1}}}".getBytes(StandardCharsets.UTF_8));
        CloudConfig.getInstance().init();

        DayTaskActivity page = Robolectric.buildActivity(DayTaskActivity.class).setup().get();
        assertNotNull("the balance shows", waitFor(() -> balanceShown(page, "7")));
        // The tappable row is the wheel container's parent; until the list lays it out the
        // container is missing and the supplier returns null.
        View wheel = waitFor(() -> {
            View container = page.findViewById(R.id.wheel_container);
            return container == null ? null : (View) container.getParent();
        });
        assertNotNull("the wheel's row", wheel);
        com.cmcm.Finger.press(wheel);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(TurnplateActivity.class.getName(), opened.getComponent().getClassName());

        // the wheel ends without handing back an answer (the system closed it)
        shadowOf(page).receiveResult(opened, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNotNull("the balance stays", waitFor(() -> balanceShown(page, "7")));
    }

    /**
     * Returns the balance view or null rather than a boolean, so waitFor can poll it; a missing
     * cell counts as not shown.
     */
    private static View balanceShown(DayTaskActivity page, String amount) {
        TextView cell = page.findViewById(R.id.fina_amount);
        return cell != null && amount.equals(cell.getText().toString()) ? cell : null;
    }

    /** The user scrolls the page's lists row by row until a row shows the text. */
    private static View scrollTo(View root, String text) {
        // The tree is checked once before scrolling; lists are collected once, so a list added
        // later is not scanned, and the item count is reread on each pass. Returns null when no
        // row in any list shows the text.
        View found = findText(root, text);
        for (RecyclerView list : lists(root, new java.util.ArrayList<>())) {
            for (int row = 0; found == null && row < list.getAdapter().getItemCount(); row++) {
                list.scrollToPosition(row);
                // Twenty simulated milliseconds let the list bind and lay out the row it just
                // scrolled to before the tree is searched again.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                found = findText(root, text);
            }
        }
        return found;
    }

    /**
     * Collects depth-first and keeps descending into a RecyclerView's children, so nested lists
     * are found too; lists without an adapter are skipped because scrollTo reads their item count.
     */
    private static java.util.List<RecyclerView> lists(View view, java.util.List<RecyclerView> into) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            into.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static View findText(View view, String text) {
        // Whole-text equality only, and visibility is not checked, so the first match in pre-order
        // may be a hidden view.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        // At most 100 tries; on a timeout it returns null, and callers turn that into a failure
        // with assertNotNull.
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets lists lay out (a frame)
            result = value.get();
            if (result == null) {
                // The real sleep lets work off the main thread, such as server calls, make
                // progress between polls.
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

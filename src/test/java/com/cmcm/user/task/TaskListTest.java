/*
 * Exercises the task list screen against a local server that is started once for the class. Each
 * test takes a fresh uid from the store, seeds account and task rows, sets the signed-in account
 * and token, builds the activity, and waits until the recycler adapter is filled. A claim is
 * checked both in the server's store (task status and the account's stars) and in the row's button
 * text. The ad test writes a cloud config file and installs a web view package before reading the
 * ad presenter's private count by reflection. The last test stops the server before the first load
 * and restarts it on the same port before cycling the activity back to the foreground.
 */
package com.cmcm.user.task;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.ad.presenter.AdDialogPresenter;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfig;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.server.StandInServer;

/** The task list shows the check-in card, the stars card, the watch-live group and the user's tasks the server holds;
 * a done task's reward is claimed from its row; a list the server missed is asked for again when the screen comes back. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    /**
     * Shared by every test; the store is never cleared, so each test works under its own uid from
     * nextId.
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
    public void listShowsTheServersTasksAndADoneOneIsClaimed() throws Exception {
        // A fresh id keeps this test's tasks and account apart from rows left by other tests.
        String uid = server.store.nextId();
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "t-2").put("nickname", "Ty"));
        // Task 2 is in progress (one of three done, status 0). Task 3 is complete (one of one,
        // status 2) and worth 2 stars; it is expected to show a claim button and to move to status
        // 3 once claimed.
        server.store.insert("tasks", new JSONObject().put("uid", uid).put("task_id", 2).put("task_total_number", 3)
                .put("task_done_number", 1).put("task_status", 0).put("star_number", 5));
        server.store.insert("tasks", new JSONObject().put("uid", uid).put("task_id", 3).put("task_total_number", 1)
                .put("task_done_number", 1).put("task_status", 2).put("star_number", 2));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("t-2");

        TaskListActivity screen = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rlistview);
        MsgTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // check-in, stars (1 task done), watch-live group, then the two tasks
        assertEquals(5, list.getAdapter().getItemCount());

        // the done task (the last row): its claim button -> the server marks it claimed and adds its stars
        Finger.check(screen);
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the last row is
        // scrolled into place and the layout run first.
        list.scrollToPosition(4);
        Finger.idle();
        TextView claim = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.task_daily_btn);
        assertEquals(screen.getString(R.string.task_watch_claim), claim.getText().toString());
        Finger.press(claim);
        // The loop below re-reads this same object rather than querying again, so it relies on the
        // server updating the stored row in place.
        JSONObject row = server.store.first("tasks", t -> t.optInt("task_id") == 3);
        // Polls every 50 ms for up to 200 rounds (about 10 s) while the claim request runs on the
        // app's threads.
        for (int i = 0; i < 200 && row.optInt("task_status") != 3; i++) {
            Thread.sleep(50);
        }
        assertEquals(3, row.getInt("task_status"));
        // 2 is task 3's star_number; the account had no star field before, so the server must have
        // added exactly that reward.
        assertEquals(2, server.store.first("accounts", a -> a.optString("uid").equals(uid)).getInt("star"));
        // The view holder is looked up again on every pass, because rebinding the row after the
        // claim can hand out a different view.
        for (int i = 0; i < 200 && !claim.getText().toString().equals(screen.getString(R.string.task_watch_claimed)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            claim = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.task_daily_btn);
            Thread.sleep(50);
        }
        assertEquals(screen.getString(R.string.task_watch_claimed), claim.getText().toString());
    }

    @Test
    public void rewardedAdIsAskedForAndTheAdNetworkHasNoFill() throws Exception {
        String uid = server.store.nextId();
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "t-3").put("nickname", "Ad"));
        // num 3 is the daily number of ad watches, which appears below as the presenter's
        // remaining count of 3.
        server.store.insert("ad_rewards", new JSONObject().put("num", 3).put("experience", 5).put("star", 1).put("coins", 2));
        // the operator shows the task ads (cloud config 2/star_ad/task_ad_show), the phone has a web view
        server.store.insert("cloud_config", new JSONObject().put("type", "2").put("section", "star_ad").put("key", "task_ad_show").put("value", 1));
        // The same setting is also written into the app's local config file and the config is
        // reloaded, so the ad path is on as soon as the screen opens.
        Files.write(CloudConfig.getConfigFile(RuntimeEnvironment.getApplication()).toPath(),
                "{\"2\": {\"star_ad\": {\"task_ad_show\": 1}}}".getBytes(StandardCharsets.UTF_8));
        CloudConfig.getInstance().init();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        // Installs a package under that name, so the app finds a web view on the phone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(webView);
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("t-3");

        TaskListActivity screen = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rlistview);
        MsgTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        Finger.check(screen);
        // the server opens a watch (3 a day), then the ad networks have nothing to show
        for (int i = 0; i < 200 && server.store.select("ad_watches", w -> w.optString("uid").equals(uid)).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, server.store.select("ad_watches", w -> w.optString("uid").equals(uid)).size());
        // remainingCount is private, so it is read by reflection; it stays 0 until the server's
        // answer has reached the presenter.
        Field left = AdDialogPresenter.class.getDeclaredField("remainingCount");
        left.setAccessible(true);
        for (int i = 0; i < 100 && left.getInt(AdDialogPresenter.getInstance()) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // the answer reached the ad presenter (3 watches left), which found no ad to show
        assertEquals(3, left.getInt(AdDialogPresenter.getInstance()));
        // adStatus is a static field on TaskAdapter, so its value here is whatever the last ad
        // attempt set it to.
        assertEquals(TaskListFragment.AD_STATUS.NOT_HAVE_AD, TaskAdapter.adStatus);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aListTheServerMissedStopsSpinningAndLoadsWhenTheScreenComesBack() throws Exception {
        String uid = server.store.nextId();
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "t-4").put("nickname", "Re"));
        server.store.insert("tasks", new JSONObject().put("uid", uid).put("task_id", 2).put("task_total_number", 3)
                .put("task_done_number", 1).put("task_status", 0).put("star_number", 5));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("t-4");

        // the server is out when the list is first asked for
        int port = Integer.parseInt(System.getProperty("shorts.server.url").replaceAll(".*:", ""));
        server.stop();
        ActivityController<TaskListActivity> controller = Robolectric.buildActivity(TaskListActivity.class).setup();
        TaskListActivity screen = controller.get();
        View progress = screen.findViewById(R.id.progress_wait);
        // Waits up to 10 s for the spinner to leave, since the failed request should still end the
        // loading state.
        for (int i = 0; i < 200 && progress.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Captured before the restart, so the assertion reflects only the offline load.
        int spinner = progress.getVisibility();
        // it is back; the user goes to another app and returns to the list
        server.start(port);
        // Asserted only after the restart, so a failing check still leaves the server running for
        // other tests.
        assertEquals(View.GONE, spinner);
        // Takes the activity through the background and back to the foreground; the list is
        // expected to be requested again on the way.
        controller.pause().stop().restart().start().resume().postResume();
        RecyclerView list = screen.findViewById(R.id.rlistview);
        MsgTestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // check-in, stars, watch-live group, then the task
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, progress.getVisibility());
        Finger.check(screen);
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

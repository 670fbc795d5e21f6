package com.cmcm.user.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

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

import standin.server.StandInServer;

/** The task list shows the check-in card, the stars card, the watch-live group and the user's tasks the server holds. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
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
    public void listShowsTheServersTasks() throws Exception {
        String uid = server.store.nextId();
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "t-2").put("nickname", "Ty"));
        server.store.insert("tasks", new JSONObject().put("uid", uid).put("task_id", 2).put("task_total_number", 3)
                .put("task_done_number", 1).put("task_status", 0).put("star_number", 5));
        server.store.insert("tasks", new JSONObject().put("uid", uid).put("task_id", 3).put("task_total_number", 1)
                .put("task_done_number", 1).put("task_status", 1).put("star_number", 2));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("t-2");

        TaskListActivity screen = Robolectric.buildActivity(TaskListActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rlistview);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // check-in, stars (1 task done), watch-live group, then the two tasks
        assertEquals(5, list.getAdapter().getItemCount());
    }
}

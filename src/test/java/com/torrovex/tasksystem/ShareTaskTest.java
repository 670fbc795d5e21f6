package com.torrovex.tasksystem;

import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.msgcontent.ShareVideoMsgContent;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * The older task system: a shared video completes the share task (6) as the share screen reports it; the server pays
 * the task's coins and the open task screen announces the reward in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTaskTest {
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

    /** Hears what the task screen posts on the bus. */
    public static class Chat {
        final List<String> rewards = new ArrayList<>();

        public void onEvent(ShareVideoMsgContent content) {
            rewards.add(content.getGold());
        }
    }

    @Test
    public void shareTaskPaysItsCoins() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "5501").put("token", "tok5501").put("nickname", "Rae"));
        server.store.insert("tasks", new JSONObject().put("id", "6").put("gold", 20));
        AccountInfo account = new AccountInfo();
        account.uid = "5501";
        account.nickName = "Rae";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok5501");
        Chat chat = new Chat();
        EventBus.getDefault().register(chat);

        // a screen of the task system, open while the share ends (DirectShareUIFragment.reportShareResult)
        TaskBaseActivity screen = Robolectric.buildActivity(TaskBaseActivity.class).setup().get();
        com.cmcm.Finger.check(screen);
        TaskManager.consume("6", screen.hashCode());
        waitFor(() -> chat.rewards.size() == 1);
        assertEquals("20", chat.rewards.get(0));

        JSONObject work = server.store.first("task_works", w -> "5501".equals(w.optString("uid")));
        assertEquals("6", work.optString("tid"));
        assertEquals(20, work.optInt("gold"));
    }
}

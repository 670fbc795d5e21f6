package com.cmcm.letter.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.letter.view.activity.UnFolMsgActivity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** A letter typed by A in the chat screen reaches the stand-in server and is read back into B's message store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.cmcm.BloodEyeApplication.class, shadows = LetterRoundTripTest.ShadowJobIntentService.class,
        instrumentedPackages = "android.support.v4.app")
public class LetterRoundTripTest {
    /**
     * Robolectric's JobScheduler only records enqueued work: the work of DataJobIntentService (the message store) runs
     * here as JobIntentService runs it, one intent at a time on a background thread through onHandleWork.
     */
    @Implements(JobIntentService.class)
    public static class ShadowJobIntentService {
        private static final ExecutorService worker = Executors.newSingleThreadExecutor();

        @Implementation
        protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
            worker.execute(() -> {
                try {
                    Object service = cls.getDeclaredConstructor().newInstance();
                    Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                    onHandleWork.setAccessible(true);
                    onHandleWork.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0); // before ServerAddressUtils is loaded
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void letterFromAReachesB() throws Exception {
        long n = System.nanoTime();
        String uidA = "a" + n, uidB = "b" + n;
        server.store.insert("accounts", new JSONObject().put("uid", uidA).put("token", "tok" + uidA).put("nickname", "Ann"));
        server.store.insert("accounts", new JSONObject().put("uid", uidB).put("token", "tok" + uidB).put("nickname", "Bob"));

        // A writes to B in the chat screen.
        signIn(uidA, "Ann");
        UserInfo peer = new UserInfo();
        peer.userId = uidB;
        peer.userNickName = "Bob";
        peer.userType = 1;
        Intent intent = new Intent().putExtra("msg_user_info", peer);
        LetterChatAct chat = Robolectric.buildActivity(LetterChatAct.class, intent).setup().get();
        ((EditText) chat.findViewById(R.id.toolbox_et_message)).setText("hello Bob");
        chat.findViewById(R.id.toolbox_btn_send).performClick();

        waitFor(() -> !server.store.select("letters", r -> r.optString("rid").equals(uidB)).isEmpty());
        JSONObject letter = server.store.select("letters", r -> r.optString("rid").equals(uidB)).get(0);
        assertEquals(uidA, letter.getString("sid"));
        assertEquals("hello Bob", letter.getString("content"));

        // B signs in and, as the log-in does, connects to the IM, which delivers A's letter.
        signIn(uidB, "Bob");
        ConnectionManager.getInstance().disconnect(RuntimeEnvironment.getApplication());
        ConnectionManager.getInstance().connect();
        waitFor(() -> !MsgContentManager.getInstance().queryMessages(uidA, -1, 10, 0).msgList.isEmpty());
        List<BaseMessage> stored = MsgContentManager.getInstance().queryMessages(uidA, -1, 10, 0).msgList;
        assertEquals("hello Bob", stored.get(0).msgText);

        // B's list of letters from people B does not follow shows A's letter.
        UnFolMsgActivity list = Robolectric.buildActivity(UnFolMsgActivity.class).setup().get();
        waitFor(() -> shows(list.findViewById(R.id.list_msg), "hello Bob"));
        assertTrue(shows(list.findViewById(R.id.list_msg), "Ann"));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void signIn(String uid, String nickname) {
        AccountInfo info = new AccountInfo();
        info.uid = uid;
        info.nickName = nickname;
        AccountManager.getInstance().setAccountInfo(info);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}

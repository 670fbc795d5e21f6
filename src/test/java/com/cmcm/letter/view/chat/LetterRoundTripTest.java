package com.cmcm.letter.view.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.widget.EditText;

import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.message.rong.LetterTxtMsgContent;
import com.cmcm.letter.util.RongIMDelegate;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.util.ChatRoomClient;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** A letter typed by A in the chat screen reaches the stand-in server and is read back into B's message store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.cmcm.BloodEyeApplication.class, shadows = LetterRoundTripTest.ShadowJobIntentService.class,
        instrumentedPackages = "android.support.v4.app")
public class LetterRoundTripTest {
    /** Robolectric's JobScheduler drops enqueued work: DataJobIntentService's work (the message store) runs at once. */
    @Implements(JobIntentService.class)
    public static class ShadowJobIntentService {
        @Implementation
        protected static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) throws Exception {
            Object service = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            onHandleWork.invoke(service, work);
        }
    }

    private static StandInServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        base = server.start(0); // before ServerAddressUtils is loaded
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

        // B signs in; the IM delivery (what the IM stand-in fetches for B's IM token) hands the letter to the app's
        // receive listener, as the IM SDK does.
        signIn(uidB, "Bob");
        ChatRoomClient.getInstance();
        String imToken = new JSONObject(post("/serverapi/getServerToken",
                "tuid=" + uidB + "&token=tok" + uidB + "&userId=" + uidB)).getJSONObject("data").getString("token");
        JSONArray pushed = new JSONObject(post("/im/pull", "token=" + imToken)).getJSONArray("data");
        assertEquals(1, pushed.length());
        JSONObject push = pushed.getJSONObject(0);
        Message message = Message.obtain(push.getString("targetId"), Conversation.ConversationType.PRIVATE,
                new LetterTxtMsgContent(push.getString("content").getBytes(StandardCharsets.UTF_8)));
        message.setSenderUserId(push.getString("senderUserId"));
        message.setSentTime(push.getLong("sentTime"));
        RongIMDelegate.getInstance().onReceived(message, 0);

        // B's message store holds A's letter.
        waitFor(() -> !MsgContentManager.getInstance().queryMessages(uidA, -1, 10, 0).msgList.isEmpty());
        List<BaseMessage> stored = MsgContentManager.getInstance().queryMessages(uidA, -1, 10, 0).msgList;
        assertEquals("hello Bob", stored.get(0).msgText);
    }

    private static void signIn(String uid, String nickname) {
        AccountInfo info = new AccountInfo();
        info.uid = uid;
        info.nickName = nickname;
        AccountManager.getInstance().setAccountInfo(info);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    private static String post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}

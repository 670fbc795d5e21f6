package com.cmcm.letter.view.chat;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.app.infoc.MainJobService;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.data.database2.ConversationManager;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.letter.view.activity.GroupInfoActivity;
import com.cmcm.letter.view.activity.MsgSetActivity;
import com.cmcm.letter.view.activity.UnFolMsgActivity;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

import standin.server.StandInServer;

/** A letter typed by A in the chat screen reaches the stand-in server and is read back by B. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class LetterRoundTripTest {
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

    private static LetterChatAct openChat(String uid, String nickname) {
        UserInfo peer = new UserInfo();
        peer.userId = uid;
        peer.userNickName = nickname;
        peer.userType = 1;
        Intent intent = new Intent().putExtra("msg_user_info", peer);
        return Robolectric.buildActivity(LetterChatAct.class, intent).setup().get();
    }

    /** The chat list holds a row with this text (its rows are taller than the test's screen shows at once). */
    private static boolean lists(LetterChatAct chat, String text) {
        for (LetterChatInfo row : chat.chatAdapter.messages) {
            if (row != null && text.equals(row.content)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void letterFromAReachesB() throws Exception {
        String uidA = account(server, "Ann");
        String uidB = account(server, "Bob");

        // The app's IM service registers the IM message types (nothing in the app starts it yet: see the notes).
        Robolectric.buildService(MainJobService.class).create();

        // A writes to B in the chat screen.
        signIn(uidA, "Ann");
        LetterChatAct chat = openChat(uidB, "Bob");
        com.cmcm.Finger.check(chat);
        // Bob's card lies in the first screen; his picture opens his page.
        View avatar = chat.findViewById(R.id.chat_item_avatar);
        assertTrue(MsgTestSupport.onScreen((View) avatar.getParent()));
        com.cmcm.Finger.press(avatar);
        assertEquals(uidB, shadowOf(chat).getNextStartedActivity().getStringExtra("uid"));
        // the settings of the chat open from its bar and go back
        com.cmcm.Finger.press(chat.findViewById(R.id.letter_chat_setup));
        MsgSetActivity set = Robolectric.buildActivity(MsgSetActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        waitFor(() -> shows(set.findViewById(R.id.msg_set_block), set.getString(R.string.add_block_list))); // from the server
        com.cmcm.Finger.check(set);
        com.cmcm.Finger.press(set.findViewById(R.id.msg_set_backIv));
        assertTrue(set.isFinishing());
        ((EditText) chat.findViewById(R.id.toolbox_et_message)).setText("hello Bob");
        com.cmcm.Finger.press(chat.findViewById(R.id.toolbox_btn_send));

        waitFor(() -> !server.store.select("letters", r -> r.optString("rid").equals(uidB)).isEmpty());
        JSONObject letter = server.store.select("letters", r -> r.optString("rid").equals(uidB)).get(0);
        assertEquals(uidA, letter.getString("sid"));
        assertEquals("hello Bob", letter.getString("content"));
        waitFor(() -> lists(chat, "hello Bob"));
        com.cmcm.Finger.check(chat);

        // A logs out (the log-out releases A's message store, AccountUtil.logout); B signs in and, as the log-in
        // does, connects to the IM, which delivers A's letter.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseIfIdle();
        signIn(uidB, "Bob");
        ConnectionManager.getInstance().disconnect(RuntimeEnvironment.getApplication());
        ConnectionManager.getInstance().connect();
        waitFor(() -> !MsgContentManager.getInstance().queryMessages(uidA, -1, 10, 0).msgList.isEmpty());
        List<BaseMessage> stored = MsgContentManager.getInstance().queryMessages(uidA, -1, 10, 0).msgList;
        assertEquals("hello Bob", stored.get(0).msgText);

        // B's list of letters from people B does not follow shows A's letter; B's chat with A lists it.
        UnFolMsgActivity list = Robolectric.buildActivity(UnFolMsgActivity.class).setup().get();
        waitFor(() -> shows(list.findViewById(R.id.list_msg), "hello Bob"));
        assertTrue(shows(list.findViewById(R.id.list_msg), "Ann"));
        com.cmcm.Finger.check(list);
        LetterChatAct reply = openChat(uidA, "Ann");
        waitFor(() -> lists(reply, "hello Bob"));
        com.cmcm.Finger.check(reply);
    }

    /** Ann follows Bob, which greets him, and then writes twice: Bob's list of letters from people he does not follow holds her once. */
    @Test
    public void aGreetAndTwoLettersAreOneConversation() throws Exception {
        String uidA = account(server, "Ann");
        String uidB = account(server, "Bob");
        server.store.insert("follows", new JSONObject().put("uid", uidA).put("follow_uid", uidB));
        long now = System.currentTimeMillis();
        String[] contents = {"Ann followed Bob", "hello Bob", "are you there"};
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types
        MsgTestSupport.logIn(uidB, "Bob");
        for (int i = 0; i < contents.length; i++) {
            server.store.insert("letters", new JSONObject().put("id", "g" + i).put("sid", uidA).put("rid", uidB)
                    .put("type", i == 0 ? 2 : 1).put("content", contents[i]).put("time", now - 3000 + i * 1000)
                    .put("delivered", false));
            final int stored = i + 1;
            waitFor(() -> MsgContentManager.getInstance().queryMessages(uidA, -1, 10, 0).msgList.size() == stored);
        }

        UnFolMsgActivity list = Robolectric.buildActivity(UnFolMsgActivity.class).setup().get();
        waitFor(() -> shows(list.findViewById(R.id.list_msg), "are you there"));
        assertEquals(1, MsgPresenter.getInstance().strangerData.size());
        assertEquals(1, ConversationManager.getInstance().getConversationList(
                Collections.singletonList(uidA), -1, false, -1, -1).size());
        com.cmcm.Finger.check(list);
    }

    /** The shown view with this id in view's tree, or null. */
    private static View shownById(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shownById(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A letter that failed with no network and went out by its retry icon is counted in the report made on closing. */
    @Test
    public void aLetterSentAgainIsReportedWhenTheChatCloses() throws Exception {
        String uidA = account(server, "Ann");
        String uidB = account(server, "Bob");
        signIn(uidA, "Ann");
        UserInfo peer = new UserInfo();
        peer.userId = uidB;
        peer.userNickName = "Bob";
        peer.userType = 1;
        ActivityController<LetterChatAct> screen =
                Robolectric.buildActivity(LetterChatAct.class, new Intent().putExtra("msg_user_info", peer)).setup();
        LetterChatAct chat = screen.get();

        ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ((EditText) chat.findViewById(R.id.toolbox_et_message)).setText("hello Bob");
        com.cmcm.Finger.press(chat.findViewById(R.id.toolbox_btn_send));
        waitFor(() -> shownById(chat.getWindow().getDecorView(), R.id.chat_item_fail) != null);
        shadowOf(connectivity).setActiveNetworkInfo(network);

        com.cmcm.Finger.press(shownById(chat.getWindow().getDecorView(), R.id.chat_item_fail));
        waitFor(() -> !server.store.select("letters", r -> r.optString("rid").equals(uidB)).isEmpty());
        waitFor(() -> shownById(chat.getWindow().getDecorView(), R.id.chat_item_fail) == null);

        screen.pause().stop().destroy();
        waitFor(() -> !server.store.select("infoc_rows", r -> r.optString("table").equals("shorts_pmessage_s")).isEmpty());
        JSONObject row = server.store.select("infoc_rows", r -> r.optString("table").equals("shorts_pmessage_s")).get(0);
        assertEquals("1", row.optString("kid_s"));
        assertEquals("1", row.optString("kid_err"));
        assertEquals(uidB, row.optString("uid"));
    }

    /** Bob opens the chat of a group that its owner Ann has dismissed: the chat tells him so, and its OK closes it. */
    @Test
    public void chatOfADismissedGroupSaysSo() throws Exception {
        String uidA = account(server, "Ann");
        String uidB = account(server, "Bob");
        signIn(uidA, "Ann");
        int[] result = new int[1];
        GroupPresenter.createGroup(Collections.singletonList(uidB), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        String gid = server.store.select("groups", g -> g.optString("uidowner").equals(uidA)).get(0).getString("gid");
        MsgTestSupport.pressQuitOrDismiss(Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent().putExtra("gid", gid)).setup().get());
        waitFor(() -> server.store.select("groups", g -> g.optString("gid").equals(gid)).isEmpty());

        signIn(uidB, "Bob");
        UserInfo group = new UserInfo();
        group.userId = gid;
        group.userType = 4;
        LetterChatAct chat = Robolectric.buildActivity(LetterChatAct.class, new Intent().putExtra("msg_user_info", group)).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && shows(
                ShadowDialog.getLatestDialog().getWindow().getDecorView(), chat.getString(R.string.group_disbanded)));
        com.cmcm.Finger.press(ShadowDialog.getLatestDialog().findViewById(R.id.admin_btn_ok));
        assertTrue(chat.isFinishing());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

/*
 * Exercises the system message screen and the notification switch in a system account's chat
 * settings, against a test server started once for the class. The empty-screen test only signs in
 * and opens the screen. The listing test goes through the full receive path: it stores a letter
 * from the system account on the server, registers the IM message types, releases the database,
 * signs in and connects. It then waits until the system message store holds the letter before
 * opening the screen, so the screen reads a filled store. The switch test opens a chat as a system
 * conversation, follows its settings button to the settings activity and flips one switch.
 */
package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.infoc.MainJobService;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.data.database2.SysMsgManager;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.letter.util.NotifiSettingManager;
import com.cmcm.letter.view.chat.LetterChatAct;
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
import org.robolectric.annotation.Config;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/**
 * System messages: with none received, the screen shows its empty view instead of the list; a system account's message
 * is listed there, not among the letters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class SysMsgActivityTest {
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
    public void noSystemMessagesShowsTheEmptyView() throws Exception {
        String uid = account(server, "Max");
        signIn(uid, "Max");
        SysMsgActivity screen = Robolectric.buildActivity(SysMsgActivity.class).setup().get();
        // The empty layout is looked up only once it exists, because the screen sets it up after
        // its query; isShown is asserted afterwards so a missing view fails the wait, not the
        // assert.
        MsgTestSupport.waitFor(() -> screen.findViewById(R.id.layout_no_message) != null);
        assertTrue(screen.findViewById(R.id.layout_no_message).isShown());
        com.cmcm.Finger.check(screen);
    }

    @Test
    public void aSystemAccountsMessageIsListedAsASystemConversation() throws Exception {
        String uid = account(server, "Nia");
        // the operators' system account writes to Nia
        server.store.insert("letters", new JSONObject().put("id", "s1").put("sid", LetterSysMsgContent.ACCOUNT_SYSTEM_USER_ID)
                .put("rid", uid).put("type", 1).put("content", "Welcome to the app").put("time", System.currentTimeMillis())
                .put("delivered", false));
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseIfIdle(); // the last user's log-out does
        signIn(uid, "Nia");
        ConnectionManager.getInstance().connect(); // as the log-in does
        // Opening the screen before the connect has stored the message would show the empty view,
        // so the wait comes first.
        MsgTestSupport.waitFor(() -> !SysMsgManager.getInstance().queryMessages(null, 2, 10, 0).msgList.isEmpty());

        SysMsgActivity screen = Robolectric.buildActivity(SysMsgActivity.class).setup().get();
        MsgTestSupport.waitFor(() -> shows(screen.findViewById(R.id.list_msg), "Welcome to the app"));
        // The whole window is searched, because the empty view and the list sit in different parts
        // of the layout.
        assertTrue("no empty view above the message", !shows(screen.getWindow().getDecorView(), screen.getString(R.string.no_data)));
        com.cmcm.Finger.check(screen);
        // The same letter must not also be stored as an ordinary conversation with the system
        // account, or it would be listed among the letters.
        assertTrue(MsgContentManager.getInstance().queryMessages(LetterSysMsgContent.ACCOUNT_SYSTEM_USER_ID, -1, 10, 0).msgList.isEmpty());
    }

    /** The switch in another system account's chat settings leaves the main system account's notifications alone. */
    @Test
    public void aSystemAccountsSwitchLeavesTheMainAccountsAlone() throws Exception {
        String uid = account(server, "Oda");
        signIn(uid, "Oda");
        UserInfo liveMe = new UserInfo();
        liveMe.userId = LetterSysMsgContent.ACCOUNT_LIVEME_ID;
        liveMe.userType = 2; // a system conversation, as the system list opens it
        LetterChatAct chat = Robolectric.buildActivity(LetterChatAct.class, new Intent().putExtra("msg_user_info", liveMe)).setup().get();
        com.cmcm.Finger.press(chat.findViewById(R.id.letter_chat_setup));
        // The settings button starts the settings activity by intent; the test builds it from that
        // intent, since Robolectric doesn't launch it.
        MsgSetActivity set = Robolectric.buildActivity(MsgSetActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        com.cmcm.Finger.check(set);
        NotifiSettingManager settings = NotifiSettingManager.getInstance(set);
        // Both flags are read before the press, so the asserts compare against whatever state the
        // shared settings already hold rather than assumed defaults.
        boolean main = settings.isTypeEnabled("1");
        boolean liveMeOff = settings.isTypeEnabled(LetterSysMsgContent.ACCOUNT_LIVEME_ID);
        com.cmcm.Finger.press(set.findViewById(R.id.msg_set_switch));
        // The press must flip only the flag read on the line above it.
        assertEquals(!liveMeOff, settings.isTypeEnabled(LetterSysMsgContent.ACCOUNT_LIVEME_ID));
        // The other flag, read before the press, must come out unchanged.
        assertEquals(main, settings.isTypeEnabled("1"));
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

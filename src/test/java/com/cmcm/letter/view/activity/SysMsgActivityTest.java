package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static org.junit.Assert.assertTrue;

import com.app.infoc.MainJobService;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.data.database2.SysMsgManager;
import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.letter.util.ConnectionManager;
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
        MsgTestSupport.waitFor(() -> !SysMsgManager.getInstance().queryMessages(null, 2, 10, 0).msgList.isEmpty());

        SysMsgActivity screen = Robolectric.buildActivity(SysMsgActivity.class).setup().get();
        MsgTestSupport.waitFor(() -> shows(screen.findViewById(R.id.list_msg), "Welcome to the app"));
        assertTrue("no empty view above the message", !shows(screen.getWindow().getDecorView(), screen.getString(R.string.no_data)));
        com.cmcm.Finger.check(screen);
        assertTrue(MsgContentManager.getInstance().queryMessages(LetterSysMsgContent.ACCOUNT_SYSTEM_USER_ID, -1, 10, 0).msgList.isEmpty());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static org.junit.Assert.assertTrue;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.shorts.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** System messages: with none received, the screen shows its empty view instead of the list. */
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
    }
}

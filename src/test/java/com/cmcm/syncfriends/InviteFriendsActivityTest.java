package com.cmcm.syncfriends;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;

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

/** Inviting friends: the page lists the users the server recommends, those one does not follow yet. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class InviteFriendsActivityTest {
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
    public void listsRecommendedUsers() throws Exception {
        // This account is created but neither signed in nor followed, so it is the only one the
        // server can recommend.
        account(server, "Fay");
        signIn(account(server, "Eve"), "Eve");
        InviteFriendsActivity page = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        // Recommendations arrive from the server after the page is built, so the name is polled
        // for rather than checked at once.
        waitFor(() -> shows(page.findViewById(R.id.recyclerview), "Fay"));
        com.cmcm.Finger.check(page);
    }
}

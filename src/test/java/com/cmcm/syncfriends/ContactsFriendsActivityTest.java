package com.cmcm.syncfriends;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static org.junit.Assert.assertEquals;

import android.view.View;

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

/** Friends from the phone's contacts: without the contacts permission the page asks for it and lists nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class ContactsFriendsActivityTest {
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
    public void withoutPermissionAsksForIt() throws Exception {
        signIn(account(server, "Eve"), "Eve");
        ContactsFriendsActivity page = Robolectric.buildActivity(ContactsFriendsActivity.class).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_permission_layout).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.recyclerview).getVisibility());
    }
}

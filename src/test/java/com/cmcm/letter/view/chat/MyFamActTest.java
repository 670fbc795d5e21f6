package com.cmcm.letter.view.chat;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/** Groups: a group created with friends is listed in "my groups" of its owner and of its members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class MyFamActTest {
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
    public void createdGroupIsListedForOwnerAndMember() throws Exception {
        String nia = account(server, "Nia");
        String oto = account(server, "Oto");
        signIn(nia, "Nia");
        // A one-slot array lets the callback lambda store the result code; 0 means no answer yet,
        // so waitFor polls until it changes.
        int[] result = new int[1];
        // what GroupInviteActivity's invite button sends for the friends picked
        GroupPresenter.createGroup(Collections.singletonList(oto), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        // Code 1 is what a successful creation reports here; the refusal test below expects 2
        // instead.
        assertEquals(1, result[0]);
        // The name the server gave the group is read back so that both lists can be searched for
        // it.
        String name = server.store.table("groups").get(0).getString("name");

        MyFamAct mine = Robolectric.buildActivity(MyFamAct.class).setup().get();
        waitFor(() -> shows(mine.findViewById(R.id.my_fam_list), name));
        com.cmcm.Finger.check(mine);

        // Switching the signed-in account before building a fresh MyFamAct makes the new list load
        // the member's groups rather than the owner's.
        signIn(oto, "Oto");
        MyFamAct theirs = Robolectric.buildActivity(MyFamAct.class).setup().get();
        waitFor(() -> shows(theirs.findViewById(R.id.my_fam_list), name));
        com.cmcm.Finger.check(theirs);
    }

    @Test
    public void groupWithoutMembersIsRefused() throws Exception {
        String pia = account(server, "Pia");
        signIn(pia, "Pia");
        int[] result = new int[1];
        GroupPresenter.createGroup(Arrays.asList(pia), (code, obj) -> result[0] = code); // only oneself
        waitFor(() -> result[0] != 0);
        // Listing only the creator counts as a group without members: the callback gets 2, and the
        // server holds no group owned by Pia.
        assertEquals(2, result[0]);
        assertEquals(0, server.store.select("groups", g -> g.optString("uidowner").equals(pia)).size());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

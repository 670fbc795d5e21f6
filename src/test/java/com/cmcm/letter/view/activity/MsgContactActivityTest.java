/*
 * Checks the message centre's contact list against follow rows put straight into a shared test
 * server: a user appears only when the follow runs both ways, and a user with no mutual follows
 * gets the empty view. The server starts once for the class and is shared by both tests, so each
 * test makes fresh accounts to keep the other test's rows out of its list. Each test signs in,
 * builds the activity and waits for the list to fill before asserting.
 */
package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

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

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/** The message centre's contacts: the users who follow each other with the signed-in user, to write to. */
@RunWith(RobolectricTestRunner.class)
public class MsgContactActivityTest {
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

    /**
     * One call writes one direction only, so a mutual follow takes two calls with the arguments
     * swapped.
     */
    private static void follow(String uid, String other) throws Exception {
        server.store.insert("follows", new JSONObject().put("uid", uid).put("follow_uid", other)); // what /follow stores
    }

    @Test
    public void mutualFollowsAreListedOneWayFollowsAreNot() throws Exception {
        String ivy = account(server, "Ivy");
        String jon = account(server, "Jon");
        String kit = account(server, "Kit");
        follow(ivy, jon);
        follow(jon, ivy);
        follow(ivy, kit); // Kit does not follow back
        signIn(ivy, "Ivy");

        MsgContactActivity contacts = Robolectric.buildActivity(MsgContactActivity.class).setup().get();
        // The list loads asynchronously; waiting for Jon first means the list has been filled, so
        // the check for Kit's absence below can't pass just because nothing has loaded yet.
        waitFor(() -> shows(contacts.findViewById(R.id.contact_select_listview), "Jon"));
        com.cmcm.Finger.check(contacts);
        assertFalse(shows(contacts.findViewById(R.id.contact_select_listview), "Kit"));
    }

    @Test
    public void noContactsShowsTheEmptyView() throws Exception {
        String lou = account(server, "Lou");
        // Lou is a new account with no follow rows in either direction, so the contact query has
        // nothing to return.
        signIn(lou, "Lou");
        MsgContactActivity contacts = Robolectric.buildActivity(MsgContactActivity.class).setup().get();
        waitFor(() -> contacts.findViewById(R.id.layout_empty_contact).isShown());
        assertFalse(contacts.findViewById(R.id.contact_select_listview).isShown());
        com.cmcm.Finger.check(contacts);
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // Without this, the next test's start registers the same presenter on the static bus a
        // second time.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

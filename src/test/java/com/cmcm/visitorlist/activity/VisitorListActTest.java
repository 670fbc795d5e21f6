package com.cmcm.visitorlist.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/** Visitors: a profile visit is listed for the visited user; the visitor removes the own visit from that list. */
@RunWith(RobolectricTestRunner.class)
public class VisitorListActTest {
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

    private static VisitorListAct open(String uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VisitorListAct.class).putExtra("uid", uid);
        return Robolectric.buildActivity(VisitorListAct.class, intent).setup().get();
    }

    private static int visits(String uid) {
        return server.store.select("visits", r -> r.optString("visited").equals(uid)).size();
    }

    @Test
    public void visitIsListedAndTheVisitorDeletesIt() throws Exception {
        String faye = account(server, "Faye");
        String gus = account(server, "Gus");
        signIn(gus, "Gus");
        VisitorListAct.reportVisit(faye); // Gus opens Faye's profile
        waitFor(() -> visits(faye) == 1);

        signIn(faye, "Faye");
        VisitorListAct own = open(faye);
        waitFor(() -> shows(own.findViewById(R.id.visitor_list_recycler), "Gus"));
        assertTrue(shows(own.findViewById(R.id.visitor_list_total), own.getString(R.string.total_visitors, "1")));

        // Gus sees himself first in Faye's list, with the settings button that deletes his visit
        signIn(gus, "Gus");
        VisitorListAct theirs = open(faye);
        waitFor(() -> shows(theirs.findViewById(R.id.visitor_list_recycler), "Gus"));
        theirs.findViewById(R.id.visitor_list_item_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.visitor_dialog_delete_container).performClick();
        waitFor(() -> visits(faye) == 0);
        waitFor(() -> !shows(theirs.findViewById(R.id.visitor_list_recycler), "Gus"));
    }

    @Test
    public void noVisitorsShowsTheEmptyTextAndOwnVisitIsNotStored() throws Exception {
        String hal = account(server, "Hal");
        signIn(hal, "Hal");
        VisitorListAct.reportVisit(hal);
        VisitorListAct own = open(hal);
        waitFor(() -> shows(own.findViewById(R.id.fl_no_data), own.getString(R.string.visitor_no_data)));
        assertEquals(0, visits(hal));
        assertFalse(shows(own.findViewById(R.id.visitor_list_recycler), "Hal"));
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

package com.cmcm.visitorlist.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.cmlive.activity.NetVideoStatUtils;
import com.cmcm.letter.view.activity.MsgVisitListActivity;
import com.cmcm.letter.view.fragment.MsgVisitListFra;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/**
 * Visitors: a profile visit is listed for the visited user; the visitor removes the own visit from that list. The letter
 * box's visit and share lists show who opened the user's profile and who shared the user's video.
 */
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
        com.cmcm.Finger.check(own);

        // Gus sees himself first in Faye's list, with the settings button that deletes his visit
        signIn(gus, "Gus");
        VisitorListAct theirs = open(faye);
        waitFor(() -> shows(theirs.findViewById(R.id.visitor_list_recycler), "Gus"));
        com.cmcm.Finger.check(theirs);
        com.cmcm.Finger.press(theirs.findViewById(R.id.visitor_list_item_setting));
        Dialog dialog = ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(dialog);
        com.cmcm.Finger.press(dialog.findViewById(R.id.visitor_dialog_delete_container));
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
        com.cmcm.Finger.check(own);
    }

    @Test
    public void visitAndShareShowInTheLetterBoxLists() throws Exception {
        String ivy = account(server, "Ivy");
        String jon = account(server, "Jon");
        String kim = account(server, "Kim");
        server.store.insert("videos", new JSONObject().put("feed_id", "7001").put("vid", "v7001").put("uid", ivy)
                .put("title", "lake").put("video_url", "http://127.0.0.1/l.mp4").put("image_url", "http://127.0.0.1/l.jpg")
                .put("add_time", 1700000000L));
        signIn(jon, "Jon");
        VisitorListAct.reportVisit(ivy); // Jon opens Ivy's profile
        waitFor(() -> visits(ivy) == 1);
        signIn(kim, "Kim");
        NetVideoStatUtils.sendShareDone("v7001"); // Kim has shared Ivy's video
        waitFor(() -> !server.store.table("shares").isEmpty());

        signIn(ivy, "Ivy");
        MsgVisitListActivity visitors = Robolectric.buildActivity(MsgVisitListActivity.class, new Intent()
                .putExtra("page_type", MsgVisitListFra.PageType.VISIT)).setup().get();
        waitFor(() -> laidOut(visitors) && shows(visitors.findViewById(R.id.plv_visit_list), "Jon"));
        assertFalse(shows(visitors.findViewById(R.id.plv_visit_list), "Kim"));
        com.cmcm.Finger.check(visitors);
        MsgVisitListActivity sharers = Robolectric.buildActivity(MsgVisitListActivity.class, new Intent()
                .putExtra("page_type", MsgVisitListFra.PageType.SHARE)).setup().get();
        waitFor(() -> laidOut(sharers) && shows(sharers.findViewById(R.id.plv_visit_list), "Kim"));
        assertFalse(shows(sharers.findViewById(R.id.plv_visit_list), "Jon"));
        com.cmcm.Finger.check(sharers);
    }

    /**
     * Lea follows a visitor from her letter box's visit list just after his account was closed: the server refuses the
     * follow, and his row shows "follow" again, not "following".
     */
    @Test
    public void refusedFollowFromTheVisitListIsUndone() throws Exception {
        String lea = account(server, "Lea");
        String max = account(server, "Max");
        signIn(max, "Max");
        VisitorListAct.reportVisit(lea); // Max opens Lea's profile
        waitFor(() -> visits(lea) == 1);

        signIn(lea, "Lea");
        AccountManager.getInstance().getCurrentAccount().loginType.value = 104; // by phone, as a log-in leaves it
        MsgVisitListActivity visitors = Robolectric.buildActivity(MsgVisitListActivity.class, new Intent()
                .putExtra("page_type", MsgVisitListFra.PageType.VISIT)).setup().get();
        View list = visitors.findViewById(R.id.plv_visit_list);
        waitFor(() -> laidOut(visitors) && shows(list, "Max"));
        synchronized (server.store) {
            server.store.table("accounts").removeIf(a -> a.optString("uid").equals(max)); // Max closes his account
        }
        com.cmcm.Finger.press(list.findViewById(R.id.following_follow));
        for (int i = 0; i < 20; i++) { // the server's answer comes back
            laidOut(visitors);
            Thread.sleep(50);
        }
        ImageView follow = list.findViewById(R.id.following_follow);
        assertEquals(R.drawable.follow, shadowOf(follow.getDrawable()).getCreatedFromResId());
    }

    /** Lets the screen draw a frame (its list lays out its rows then). */
    private static boolean laidOut(Activity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return true;
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

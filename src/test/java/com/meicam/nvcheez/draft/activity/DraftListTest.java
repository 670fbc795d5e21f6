/*
 * Robolectric checks of the draft list screen: drafts are saved through DraftManager, the screen
 * is opened, its rows are read, the clear button and its dialog are pressed, and an event is
 * posted on the EventBus to take a draft off an open list. The draft store works through started
 * service intents that nothing runs on its own under Robolectric, so runServices hands each queued
 * intent to DataParcelableService. Every save or read must be followed by runServices, directly or
 * through waitFor, before its effect can be seen. The draft data lives outside any screen, so it
 * carries across both screens the test opens.
 */
package com.meicam.nvcheez.draft.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.meicam.nvcheez.draft.DraftManager;
import com.meicam.nvcheez.draft.dataparcelable.DataParcelableService;
import com.meicam.nvcheez.draft.listener.NotifyDraftListEvent;
import com.meicam.nvcheez.draft.model.DraftListModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

import standin.server.StandInServer;

/** Drafts: the draft list shows the drafts the editor saved (only those kept as drafts), and clearing empties it. */
@RunWith(RobolectricTestRunner.class)
public class DraftListTest {
    /**
     * Started once for the class and shared by its test; the draft checks read drafts through
     * DraftManager and the service rather than from this server.
     */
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
     * Sets only id, title and source; every other field of the bean keeps its default, which is
     * enough for the list to show a title row.
     */
    private static DraftListModel.DraftListBean draft(String id, String title, int sourceFrom) {
        DraftListModel.DraftListBean bean = new DraftListModel.DraftListBean();
        bean.setId(id);
        bean.setTitle(title);
        bean.setSourceFrom(sourceFrom);
        return bean;
    }

    @Test
    public void savedDraftIsListedAndClearingEmptiesTheList() throws Exception {
        // drafts saved from the publish page (kept: zero or negative source) and a capture still in progress (positive)
        DraftManager.saveDraftList(draft("d0", "city walk", 0), false);
        // Each save is drained before the next, so the service handles the requests in the order
        // they were made.
        runServices();
        DraftManager.saveDraftList(draft("d1", "beach day", -3), false);
        runServices();
        DraftManager.saveDraftList(draft("d2", "unfinished", 3), false);
        runServices();

        // the app has started (its start sets up the image loader the rows' covers use)
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        DraftListActivity list = Robolectric.buildActivity(DraftListActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.draft_recyclerView);
        // Both conditions are needed: items can be counted before row 0 is bound, and
        // findViewHolderForAdapterPosition returns null for a row that is not bound yet.
        waitFor(() -> rows.getAdapter().getItemCount() > 0 && rows.findViewHolderForAdapterPosition(0) != null);
        TextView title = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.draft_title);
        // Row 0 is expected to be the draft saved second (source -3), not the first one saved.
        assertEquals("beach day", title.getText().toString());
        // Rows that are not bound give a null holder and are skipped, so the loop checks only the
        // rows on screen; the count below covers the whole adapter.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            TextView t = row == null ? null : row.itemView.findViewById(R.id.draft_title);
            assertTrue("an unfinished capture is not listed", t == null || !"unfinished".equals(t.getText().toString()));
        }
        assertEquals("the draft kept from a publish with no source is listed too", 3, rows.getAdapter().getItemCount());
        assertEquals(java.util.List.of(), com.cmcm.letter.MsgTestSupport.idNames(list.getWindow().getDecorView()));
        com.cmcm.Finger.check(list);

        com.cmcm.Finger.press(list.findViewById(R.id.tv_empty));
        com.cmcm.Finger.check(ShadowDialog.getLatestDialog());
        // Looks up the dialog again instead of keeping it, then idles the main looper so the
        // confirm click's work runs before the checks.
        com.cmcm.Finger.press(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
        // The screen reports the clear back to its caller through the result intent's isClearDraft
        // flag.
        assertTrue(shadowOf(list).getResultIntent().getBooleanExtra("isClearDraft", false));
        runServices();
        // Starts non-null so that the null check below also proves the callback ran: if it never
        // ran, the slot keeps this model and the assertion fails. The array lets the lambda write
        // to it.
        DraftListModel[] left = {new DraftListModel()};
        DraftManager.requestAvailableDraftListData(model -> left[0] = model);
        // The read is only answered once its service intent is handled here.
        runServices();
        assertNull("no draft is left", left[0]);

        // an upload that ends while the list is open takes its draft off the list
        DraftManager.saveDraftList(draft("d5", "harbour", -3), false);
        runServices();
        DraftListActivity again = Robolectric.buildActivity(DraftListActivity.class).setup().get();
        RecyclerView shown = again.findViewById(R.id.draft_recyclerView);
        waitFor(() -> shown.getAdapter().getItemCount() > 0 && shown.findViewHolderForAdapterPosition(0) != null);
        // The id matches the one draft left, d5, so handling the event empties the list; with that
        // draft gone, the screen is expected to close.
        EventBus.getDefault().post(new NotifyDraftListEvent(4098, "d5", "", null, null, false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(again.isFinishing());
    }

    /** What the system does with the started services: the draft store runs each request (reads answer the next request). */
    private static void runServices() {
        // Each call takes the next queued intent off the application's list, so the loop stops
        // once the queue is empty, including any intents started while earlier ones were handled.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(DataParcelableService.class, next).create().handleIntent();
        }
    }

    /**
     * At most 30 rounds, each one running queued services, moving the main looper 100 ms ahead and
     * sleeping 100 ms of real time; it returns without failing, so the assertions after it decide
     * the result.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}

package com.cmcm.blocklist.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.cmcm.letter.util.BlacklistManager;
import com.cmcm.letter.view.activity.BlacklistActivity;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/** The block list: a user blocked on the server is listed, and the row's button unblocks and blocks again. */
@RunWith(RobolectricTestRunner.class)
public class BlockListActivityTest {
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

    private static int blocks(String uid) {
        return server.store.select("blocks", r -> r.optString("uid").equals(uid)).size();
    }

    @Test
    public void blockedUserIsListedAndTheButtonUnblocksAndBlocks() throws Exception {
        String me = account(server, "Dana");
        String cleo = account(server, "Cleo");
        signIn(me, "Dana");
        int[] result = new int[1];
        BlacklistManager.blockUser(cleo, (code, obj) -> result[0] = code); // as a profile's "block" does
        waitFor(() -> result[0] == 1);

        BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        waitFor(() -> shows(list.findViewById(R.id.content_rv), "Cleo"));
        TextView button = (TextView) list.findViewById(R.id.block_item_block);
        assertEquals(list.getString(R.string.remove), button.getText().toString());

        com.cmcm.Finger.check(list);
        com.cmcm.Finger.press(button);
        waitFor(() -> blocks(me) == 0);
        waitFor(() -> list.getString(R.string.block_lower).contentEquals(button.getText()));

        com.cmcm.Finger.press(button);
        waitFor(() -> blocks(me) == 1);
        waitFor(() -> list.getString(R.string.remove).contentEquals(button.getText()));

        // the older block list screen reads the same list
        BlacklistActivity older = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        waitFor(() -> shows(older.findViewById(R.id.listView), "Cleo"));
        com.cmcm.Finger.check(older);
    }

    @Test
    public void emptyListShowsNoDataAndRefusedBlockIsNotStored() throws Exception {
        String me = account(server, "Eli");
        signIn(me, "Eli");
        BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        View noData = list.findViewById(R.id.fl_no_data);
        waitFor(noData::isShown);
        com.cmcm.Finger.check(list);

        int[] result = new int[1];
        BlacklistManager.blockUser(me, (code, obj) -> result[0] = code); // oneself: the server refuses
        waitFor(() -> result[0] != 0);
        assertEquals(2, result[0]);
        assertEquals(0, blocks(me));
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

/*
 * Checks the block list against a server started once for the class on a free port. Each test
 * makes its own accounts, signs one in, blocks users either through BlacklistManager or through
 * the letter settings' dialog, and then opens BlockListActivity (and once the older
 * BlacklistActivity) with Robolectric. Results are checked twice: on screen, and in the server's
 * "blocks" rows counted by blocks(). After each test, the presenter is taken off the static bus so
 * that the next test's start can register it again.
 */
package com.cmcm.blocklist.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.find;
import static com.cmcm.letter.MsgTestSupport.onScreen;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.SettingAct;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.util.BlacklistManager;
import com.cmcm.letter.view.activity.BlacklistActivity;
import com.cmcm.letter.view.activity.MsgSetActivity;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/** The block list: a user blocked on the server is listed, and the row's button unblocks and blocks again. */
@RunWith(RobolectricTestRunner.class)
public class BlockListActivityTest {
    /**
     * Shared by all three tests, so its store keeps every row they add; each test counts rows only
     * under the uid of its own signed-in account.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        // Port 0 lets the system pick a free port.
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Counts the "blocks" rows whose "uid" equals the given one, that is, the blocks this user has
     * made: 1 after Cleo is blocked, 0 after the unblock, 1 again after the second press.
     */
    private static int blocks(String uid) {
        return server.store.select("blocks", r -> r.optString("uid").equals(uid)).size();
    }

    @Test
    public void blockedUserIsListedAndTheButtonUnblocksAndBlocks() throws Exception {
        String me = account(server, "Dana");
        String cleo = account(server, "Cleo");
        signIn(me, "Dana");
        // A one-slot array lets the lambda write the callback's code; the tests treat 1 as
        // accepted and 2 as refused.
        int[] result = new int[1];
        BlacklistManager.blockUser(cleo, (code, obj) -> result[0] = code); // as a profile's "block" does
        // Waiting for the accepted code first means the list's first load already finds Cleo's
        // row.
        waitFor(() -> result[0] == 1);

        BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        waitFor(() -> shows(list.findViewById(R.id.content_rv), "Cleo"));
        // With Cleo as the only row, this finds her row's button.
        TextView button = (TextView) list.findViewById(R.id.block_item_block);
        assertEquals(list.getString(R.string.remove), button.getText().toString());

        com.cmcm.Finger.check(list);
        com.cmcm.Finger.press(button);
        // The server row is awaited before the label, so the label check cannot pass on a local
        // change alone.
        waitFor(() -> blocks(me) == 0);
        waitFor(() -> list.getString(R.string.block_lower).contentEquals(button.getText()));

        // The same button view now blocks again.
        com.cmcm.Finger.press(button);
        waitFor(() -> blocks(me) == 1);
        waitFor(() -> list.getString(R.string.remove).contentEquals(button.getText()));

        // the older block list screen reads the same list
        BlacklistActivity older = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        // Built after the second block, so Cleo must come back from the server's list.
        waitFor(() -> shows(older.findViewById(R.id.listView), "Cleo"));
        com.cmcm.Finger.check(older);
    }

    @Test
    public void emptyListShowsNoDataAndRefusedBlockIsNotStored() throws Exception {
        String me = account(server, "Eli");
        signIn(me, "Eli");
        BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class).setup().get();
        View noData = list.findViewById(R.id.fl_no_data);
        // Eli has blocked no one, so the empty view must show.
        waitFor(noData::isShown);
        com.cmcm.Finger.check(list);

        int[] result = new int[1];
        BlacklistManager.blockUser(me, (code, obj) -> result[0] = code); // oneself: the server refuses
        waitFor(() -> result[0] != 0);
        // The exact code is asserted only after any non-zero code arrives, so a refusal cannot
        // pass as a timeout.
        assertEquals(2, result[0]);
        assertEquals(0, blocks(me));
    }

    /**
     * A user blocked from his letter settings (whose notification switch has its word) and one blocked before both lie
     * in the first screen of the block list, opened from my profile's settings.
     */
    @Test
    public void twoBlockedUsersLieInTheFirstScreen() throws Exception {
        String me = account(server, "Fay");
        String gus = account(server, "Gus");
        // The letter settings take the other user as a UserInfo, so Hal's is filled by hand.
        UserInfo hal = new UserInfo();
        hal.userId = account(server, "Hal");
        hal.userNickName = "Hal";
        hal.userType = 1;
        signIn(me, "Fay");
        AccountManager.getInstance().getCurrentAccount().loginType.value = 104; // by phone, as a log-in leaves it
        int[] result = new int[1];
        BlacklistManager.blockUser(gus, (code, obj) -> result[0] = code);
        waitFor(() -> result[0] == 1);

        // A bare activity stands as the launcher; its shadow yields the intent that
        // MsgSetActivity.start issued.
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get(); // as Hal's chat opens them
        MsgSetActivity.start(chat, hal.userType, hal);
        MsgSetActivity set = Robolectric.buildActivity(MsgSetActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // The block row still offers "add" because Hal is not blocked yet.
        waitFor(() -> shows(set.findViewById(R.id.msg_set_block), set.getString(R.string.add_block_list)));
        com.cmcm.Finger.check(set);
        assertTrue(shows((View) set.findViewById(R.id.msg_set_switch).getParent(), set.getString(R.string.layout_word_mute_notifications)));
        com.cmcm.Finger.press(set.findViewById(R.id.msg_set_block));
        com.cmcm.Finger.press(ShadowDialog.getLatestDialog().findViewById(R.id.id_select_black));
        // Two rows: Gus from the manager call, Hal from the dialog.
        waitFor(() -> blocks(me) == 2);

        VideoShortActivity home = Robolectric.buildActivity(VideoShortActivity.class).setup().get();
        com.cmcm.Finger.press(home.findViewById(R.id.tab_me));
        waitFor(() -> home.findViewById(R.id.user_info_setting) != null);
        com.cmcm.Finger.press(home.findViewById(R.id.user_info_setting));
        SettingAct settings = Robolectric.buildActivity(SettingAct.class, shadowOf(home).getNextStartedActivity()).setup().get();
        com.cmcm.Finger.press(settings.findViewById(R.id.item_block_list));
        BlockListActivity list = Robolectric.buildActivity(BlockListActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        View rows = list.findViewById(R.id.content_rv);
        waitFor(() -> shows(rows, "Gus") && shows(rows, "Hal"));
        com.cmcm.Finger.check(list);
        // The parent of each name's view is its row; both rows must be on screen without
        // scrolling.
        assertTrue(onScreen((View) find(rows, "Gus").getParent()));
        assertTrue(onScreen((View) find(rows, "Hal").getParent()));
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // Greenrobot's bus rejects registering a subscriber that is already registered.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

/*
 * Tests of a viewer's actions on CMVideoPlayerActivity against a local StandInServer: each test
 * writes rows into the server's store, opens a room with openRoom, reaches into the page's chat
 * fragment, presses views through Finger and then checks both the store's tables and the views.
 * openRoom writes the viewer's uid, coins and token both to the server and to AccountManager and
 * SessionManager, so the page's requests match the server's row for that viewer. Results come back
 * across threads, so the tests poll with waitFor, which moves the main looper ahead and sleeps in
 * real time. The server and its store last for the whole class, and each test keeps to its own
 * uids so rows from earlier tests do not match.
 */
package com.torrovex.cmvideo.chat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.guardin.GuardInfoDialog;
import com.torrovex.cmvideo.chat.msgcontent.ChatMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.JoinChatroomMsgContent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** What a viewer does in a room of the player page (live: ChatFraWatchLive, replay: ChatFraReplay) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the page blurs its cover bitmap
public class LiveRoomActionsTest {
    /**
     * One server for every test in the class; its store is never cleared between tests, which is
     * why each test uses a uid range of its own (74xx, 75xx, 76xx and so on).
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Up to 100 rounds of 100 ms of looper time plus 50 ms of real sleep, which lets server
     * threads answer. The last idle() runs whatever is due at the current time. It returns without
     * failing, so the assertion that follows decides.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs the viewer in (the server's row holds the coins an operator or a recharge gave) and opens the host's room: status 1 live, 0 a replay. */
    static CMVideoPlayerActivity openRoom(String uid, int gold, String hostUid, int status) throws Exception {
        // The viewer's row holds the coins and the token "tok" plus the uid; the host's row gets
        // only a token and a name.
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid).put("nickname", "Nia").put("gold", gold).put("star", 10));
        server.store.insert("accounts", new JSONObject().put("uid", hostUid).put("token", "tok" + hostUid).put("nickname", "Host"));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = "Nia";
        account.gold = gold;
        account.star = 10;
        // The client-side account mirrors the server row, so the page starts from the same coin
        // count; guardTheHost later waits for this copy to drop to the server's new value.
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);

        VideoDataInfo video = new VideoDataInfo();
        // The room's video id is "live" plus the host uid; reportAUser expects it back as the
        // report's vid, for example live7502.
        video.videoId = "live" + hostUid;
        // Every test passes 0, so every room opened here is a replay.
        video.status = status;
        video.userId = hostUid;
        video.uname = "Host";
        video.videosrc = "rtmp://live.example/room/" + hostUid;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMVideoPlayerActivity.class)
                .putExtra("extra_video_info", video);
        CMVideoPlayerActivity activity = Robolectric.buildActivity(CMVideoPlayerActivity.class, intent).setup().get();
        // Two seconds of looper time let the page's posted start-up work run before the tests read
        // mCurrentFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    @Test
    public void guardTheHost() throws Exception {
        // Host 7402 already has guard 7403, who paid 1000 an hour ago; this price sets the next
        // bid.
        server.store.insert("accounts", new JSONObject().put("uid", "7403").put("nickname", "Old guard"));
        server.store.insert("guards", new JSONObject().put("hostid", "7402").put("uid", "7403").put("price", 1000)
                .put("since", System.currentTimeMillis() - 3600_000));
        CMVideoPlayerActivity activity = openRoom("7401", 5000, "7402", 0);
        ChatFraBase room = activity.mCurrentFragment.chatFragment;
        assertTrue("a replay gets the replay room: " + room, room instanceof ChatFraReplay);
        // The dialog opened below is filled from this loaded guard info, so pressing before it
        // arrives would show no guard.
        waitFor(() -> room.guardinManager.guardInfo != null);

        com.cmcm.Finger.check(activity, R.id.chat_msg_blank_row); // the chat list's blank padding rows
        com.cmcm.Finger.press(room.getView().findViewById(R.id.guardian_iv)); // the guard's picture in the room's top bar
        GuardInfoDialog dialog = (GuardInfoDialog) ShadowDialog.getLatestDialog();
        assertEquals("the host's guard", "Old guard", ((TextView) dialog.findViewById(R.id.guardian_name)).getText().toString());
        com.cmcm.Finger.check(dialog);

        com.cmcm.Finger.press(dialog.findViewById(R.id.guardian_ok));
        // The test reads the new guard at index 1, after the seeded row at index 0.
        waitFor(() -> server.store.table("guards").size() == 2);
        JSONObject guard = server.store.table("guards").get(1);
        assertEquals("7401", guard.optString("uid"));
        // The bid is 2000 against the seeded 1000; the viewer's coins go from 5000 to 5000 - 2000
        // = 3000 on the server, and then in the client account.
        assertEquals("the lowest bid: the last price and a step", 2000, guard.optInt("price"));
        assertEquals(3000, server.store.first("accounts", a -> a.optString("uid").equals("7401")).optInt("gold"));
        waitFor(() -> AccountManager.getInstance().getCurrentAccount().gold == 3000);
        assertEquals(activity.getString(R.string.guard_buy_succ), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGuardWhoseTermEndedIsNotCountedDown() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "7603").put("nickname", "Old guard"));
        JSONObject old = server.store.insert("guards", new JSONObject().put("hostid", "7602").put("uid", "7603").put("price", 1000)
                .put("since", System.currentTimeMillis() - 3600_000));
        CMVideoPlayerActivity activity = openRoom("7601", 5000, "7602", 0);
        ChatFraBase room = activity.mCurrentFragment.chatFragment;
        waitFor(() -> room.guardinManager.guardInfo != null);

        // Removed after the room has loaded the guard, so the dialog opened next must show
        // guard_content instead of counting down from what was loaded earlier.
        server.store.table("guards").remove(old); // the guard's post ends while the room is open
        com.cmcm.Finger.press(room.getView().findViewById(R.id.guardian_iv));
        GuardInfoDialog dialog = (GuardInfoDialog) ShadowDialog.getLatestDialog();
        TextView time = dialog.findViewById(R.id.guardian_time);
        String nobody = activity.getString(R.string.guard_content);
        waitFor(() -> nobody.contentEquals(time.getText()));
        // Three more seconds on the looper give a running countdown time to overwrite the text
        // before the final check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("no guard, so no time left", nobody, time.getText().toString());
    }

    @Test
    public void reportAUser() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "7503").put("nickname", "Rude"));
        CMVideoPlayerActivity activity = openRoom("7501", 0, "7502", 0);
        ChatFraBase room = activity.mCurrentFragment.chatFragment;
        // A chat line of the replay (its message file or the IM adds them), tapped: the user's card opens.
        room.chatListController.addMessage(new ChatMsgContent("Rude", "", "hello", "7503"));
        RecyclerView list = room.getView().findViewById(R.id.rlistview);
        int last = list.getAdapter().getItemCount() - 1;
        // Scrolling binds the last row; without it findViewHolderForAdapterPosition could return
        // null.
        list.scrollToPosition(last);
        com.cmcm.Finger.check(activity, R.id.chat_msg_blank_row); // the chat list's blank padding rows
        com.cmcm.Finger.press(list.findViewHolderForAdapterPosition(last).itemView);
        Dialog card = ShadowDialog.getLatestDialog();
        TextView name = card.findViewById(R.id.user_name);
        // The card fills the name from a server request, so the test waits for it to arrive.
        waitFor(() -> "Rude".contentEquals(name.getText()));
        assertEquals("the card shows the user from the server", "Rude", name.getText().toString());
        waitFor(() -> !card.findViewById(R.id.top_icon_layout).isShown()); // and his top fans: none
        com.cmcm.Finger.check(card);
        com.cmcm.Finger.press(card.findViewById(R.id.id_dialog_anchor_report));
        Dialog reasons = ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(reasons);
        TextView spam = reasons.findViewById(R.id.id_select_spam);
        com.cmcm.Finger.press(spam);
        // Choosing a reason sends the report; the row then records the reporter (from_uid), the
        // reported user (uid), the room's video id and the chosen reason's text as content.
        waitFor(() -> !server.store.table("video_messages").isEmpty());
        JSONObject report = server.store.table("video_messages").get(0);
        assertEquals("7501", report.optString("from_uid"));
        assertEquals("7503", report.optString("uid"));
        assertEquals("live7502", report.optString("vid"));
        assertEquals("a viewer, not the host", "1", report.optString("type"));
        assertEquals(spam.getText().toString(), report.optString("content"));
        waitFor(() -> activity.getString(R.string.report_submit).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(activity.getString(R.string.report_submit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEntrantShowsInTheChat() throws Exception {
        CMVideoPlayerActivity activity = openRoom("7801", 0, "7802", 0);
        ChatFraBase room = activity.mCurrentFragment.chatFragment;
        // Ada enters the room, and the IM passes her join on as a chat line.
        room.showMessage(new JoinChatroomMsgContent("Ada", "", "uidAda", "", 0, 0, 0));
        RecyclerView list = room.getView().findViewById(R.id.rlistview);
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        // Idling lets the scroll and the binding of the new row happen before its holder is read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView line = list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.message_content);
        assertTrue("the join is the chat's last line: " + line.getText(),
                line.getText().toString().contains("Ada " + activity.getString(R.string.guest_join)));
        com.cmcm.Finger.check(activity, R.id.chat_msg_blank_row); // the chat list's blank padding rows
    }

    @Test
    public void twoEntrantsFlashOneAfterTheOther() throws Exception {
        CMVideoPlayerActivity activity = openRoom("7701", 0, "7702", 0);
        ChatFraBase room = activity.mCurrentFragment.chatFragment;
        for (String name : new String[]{"Ada", "Ben"}) {
            JoinChatroomMsgContent join = new JoinChatroomMsgContent(name, "", "uid" + name, "", 0, 0, 0);
            join.getCommonData().userLevel = 30; // a level that earns an entrance flash
            // Both joins arrive back to back; the first shows at once, as the check below finds
            // without any idling, and the second has to wait for the first flash to finish.
            room.onJoinChatroomState(join, false);
        }
        assertTrue(room.joinText.getText().toString().startsWith("Ada"));
        // Four seconds of looper time cover the first flash, after which the second entrant's name
        // is expected in the same view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the first flash slides in, holds and fades
        assertTrue("the second entrant's flash follows", room.joinText.getText().toString().startsWith("Ben"));
    }
}

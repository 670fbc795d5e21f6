package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.privatemessage.activity.ChatActivity;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** Forwarding a video: the list offers the users the account follows, by name; picking one sends them the video, which
 * her chat then shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class ForwardListTest {
    /**
     * Shared by the class: started once in startServer and stopped in stopServer.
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

    @Test
    public void forwardListShowsTheFollowedUsers() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "901").put("token", "tok901").put("nickname", "Ola"));
        server.store.insert("accounts", new JSONObject().put("uid", "902").put("token", "t902").put("nickname", "Bea"));
        server.store.insert("accounts", new JSONObject().put("uid", "903").put("token", "t903").put("nickname", "Cid"));
        // Account 901 follows 902, while 903 follows 901, so the list for 901 should hold only
        // 902; a follower who is not followed back must not appear.
        server.store.insert("follows", new JSONObject().put("uid", "901").put("follow_uid", "902"));
        server.store.insert("follows", new JSONObject().put("uid", "903").put("follow_uid", "901"));
        AccountInfo account = new AccountInfo();
        account.uid = "901";
        account.loginType.value = 104;
        // Signs in as 901 locally, with the same token the server's account row for 901 holds.
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok901");

        // the share panel of a video (in the player's screen) opens it
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        // start only records an intent on the player; getNextStartedActivity pops that intent, so
        // the forward screen is built with the same extras: cover, video id and feed id.
        VideoForwardUserListActivity.start(player, "cover.jpg", "v1", "f1");
        VideoForwardUserListActivity forward = Robolectric.buildActivity(VideoForwardUserListActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        RecyclerView list = ((RefreshRecyclerView) forward.findViewById(R.id.list_recycler)).recyclerView;
        List<String> names = new ArrayList<>();
        // Polls up to 50 rounds, about 5 s of looper time, and stops after the first round that
        // finds any row with a name view; rows without that view are skipped.
        for (int i = 0; i < 50 && names.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                TextView name = row.findViewById(R.id.user_name);
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        assertEquals("only the followed user: " + names, 1, names.size());
        assertTrue(names.contains("Bea"));

        // picking her asks for her chat card, the dialog offers the video for free; send
        View bea = null;
        // Keeps the last row that has a name view; since exactly one such row was asserted above,
        // it is the followed user's row.
        for (int c = 0; c < list.getChildCount(); c++) {
            if (list.getChildAt(c).findViewById(R.id.user_name) != null) {
                bea = list.getChildAt(c);
            }
        }
        com.cmcm.Finger.check(forward);
        com.cmcm.Finger.press(bea);
        Dialog dialog = null;
        for (int i = 0; i < 50 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            dialog = ShadowDialog.getLatestDialog();
        }
        assertEquals("Bea", ((TextView) dialog.findViewById(R.id.nickname_text)).getText().toString());
        com.cmcm.Finger.check(dialog);
        com.cmcm.Finger.press(dialog.findViewById(R.id.btn_send));
        // Waits until any message row exists, then picks the one addressed to 902 instead of
        // assuming it is the first.
        for (int i = 0; i < 50 && server.store.table("im_messages").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        JSONObject sent = server.store.first("im_messages", m -> "902".equals(m.optString("to_uid")));
        assertEquals("901", sent.optString("uid"));
        assertEquals("4", sent.optString("msg_type"));
        // The content field is itself a JSON string carrying the three values passed to start: v1
        // as sid, f1 as feed_id and cover.jpg as capture_url.
        JSONObject video = new JSONObject(sent.optString("content"));
        assertEquals("v1", video.optString("sid"));
        assertEquals("f1", video.optString("feed_id"));
        assertEquals("cover.jpg", video.optString("capture_url"));
        // Waits at most 20 rounds, about 2 s, for any toast to appear.
        for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(forward.getString(R.string.share_vido_success), ShadowToast.getTextOfLatestToast());

        // her chat, opened afterwards, holds the video sent
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(forward, ChatActivity.class).putExtra("to_uid", "902")).setup().get();
        // The forwarded video's row is looked up by its tag, the feed id f1, inside the chat
        // opened for to_uid 902.
        View rows = chat.findViewById(R.id.recyclerview);
        for (int i = 0; i < 50 && rows.findViewWithTag("f1") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // isShown also requires every ancestor to be visible, not only the row itself.
        assertTrue(rows.findViewWithTag("f1").isShown());
        com.cmcm.Finger.check(chat);
    }
}

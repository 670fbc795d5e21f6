/*
 * Signs viewer 7101 in on the client and on the class's StandInServer, then opens
 * CMVideoPlayerActivity for a video with status 1 and an rtmp source. It checks that the player
 * fragment's chat fragment is a ChatFraWatchLive and that it is attached directly inside the input
 * container. It then taps the chat bar, types a line and sends it. After that it polls the chat's
 * RecyclerView until the recursive showing helper finds a text view holding the line. The server
 * is started before the class's first test and stopped after the last.
 */
package com.cmcm.cmlive.activity.fragment;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.activity.ChatFraWatchLive;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.server.StandInServer;

/** Watching a live room: the player page builds the room's chat fragment in its chat container. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the page blurs its cover bitmap
public class WatchLiveRoomTest {
    /**
     * One server is shared by every test in the class; it is created and started in startServer
     * and stopped in stopServer.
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
    public void liveVideoShowsTheChat() throws Exception {
        // The server's account row uses the same uid and token as the client account and session
        // set just below, so both sides name the same user.
        server.store.insert("accounts", new JSONObject().put("uid", "7101").put("token", "tok7101").put("nickname", "Nia"));
        AccountInfo account = new AccountInfo();
        account.uid = "7101";
        account.nickName = "Nia";
        account.loginType.value = 104; // a phone log-in
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok7101");

        VideoDataInfo video = new VideoDataInfo();
        video.videoId = "live7101";
        // The test requires status 1 together with the rtmp source to give a ChatFraWatchLive; the
        // assertion message prints whatever chat fragment was built instead.
        video.status = 1;
        video.userId = "7202";
        video.uname = "Host";
        video.videosrc = "rtmp://live.example/room/7202";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMVideoPlayerActivity.class)
                .putExtra("extra_video_info", video);
        // Both setup calls run before the activity is built, so the message types and the
        // connection exist when the page first sets up its chat.
        Robolectric.buildService(com.app.infoc.MainJobService.class).create(); // registers the IM message types
        com.cmcm.letter.util.ConnectionManager.getInstance().connect(); // as the log-in does
        CMVideoPlayerActivity activity = Robolectric.buildActivity(CMVideoPlayerActivity.class, intent).setup().get();
        // Two seconds of main-looper time let the player page attach its chat fragment and inflate
        // its view before the asserts read them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        CMVideoPlayerFragment player = activity.mCurrentFragment;
        assertTrue("a live video gets the live chat: " + player.chatFragment, player.chatFragment instanceof ChatFraWatchLive);
        assertTrue(player.chatFragment.isAdded());
        View chat = player.chatFragment.getView();
        assertNotNull(chat);
        ViewGroup container = player.getView().findViewById(R.id.input_view_container_layout);
        // assertSame demands that the chat fragment's root view is a direct child of the
        // container, not a deeper descendant.
        assertSame(container, chat.getParent());
        com.cmcm.Finger.check(activity, R.id.chat_msg_blank_row); // the chat list's blank padding rows

        // the chat bar opens the input; what the viewer writes shows in the room's chat
        com.cmcm.Finger.press(chat.findViewById(R.id.layout_chat));
        com.cmcm.Finger.check(activity, R.id.chat_msg_blank_row, R.id.trans_checkbox_click); // and the tap area over the translate switch
        ((android.widget.EditText) chat.findViewById(R.id.emoji_input_view)).setText("hello room");
        com.cmcm.Finger.press(chat.findViewById(R.id.send_button));
        android.support.v7.widget.RecyclerView list = chat.findViewById(R.id.rlistview);
        View line = null;
        // Runs at most 50 rounds of 100 ms of looper time, five seconds in all, and stops early
        // once the line is found; if it never shows, line stays null and the assertion below fails
        // with its message.
        for (int i = 0; i < 50 && line == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            line = showing(list, "hello room");
        }
        assertNotNull("the written line is in the room's chat", line);
    }

    /** The shown text view under the view whose text holds the words. */
    private static View showing(View view, String words) {
        // Searches depth first, children in index order, and returns the first TextView whose text
        // contains the words, so "hello room" also matches a longer line such as "Nia: hello
        // room"; it returns null when nothing matches.
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(words)) {
            return view;
        }
        // The instanceof test is part of the loop condition, so for a leaf view the loop ends at
        // once and the method falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = showing(((ViewGroup) view).getChildAt(i), words);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

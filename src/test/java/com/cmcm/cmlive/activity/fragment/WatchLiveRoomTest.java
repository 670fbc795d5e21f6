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
        server.store.insert("accounts", new JSONObject().put("uid", "7101").put("token", "tok7101").put("nickname", "Nia"));
        AccountInfo account = new AccountInfo();
        account.uid = "7101";
        account.nickName = "Nia";
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok7101");

        VideoDataInfo video = new VideoDataInfo();
        video.videoId = "live7101";
        video.status = 1;
        video.userId = "7202";
        video.uname = "Host";
        video.videosrc = "rtmp://live.example/room/7202";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMVideoPlayerActivity.class)
                .putExtra("extra_video_info", video);
        CMVideoPlayerActivity activity = Robolectric.buildActivity(CMVideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        CMVideoPlayerFragment player = activity.mCurrentFragment;
        assertTrue("a live video gets the live chat: " + player.chatFragment, player.chatFragment instanceof ChatFraWatchLive);
        assertTrue(player.chatFragment.isAdded());
        View chat = player.chatFragment.getView();
        assertNotNull(chat);
        ViewGroup container = player.getView().findViewById(R.id.input_view_container_layout);
        assertSame(container, chat.getParent());
        com.cmcm.Finger.check(activity);
    }
}

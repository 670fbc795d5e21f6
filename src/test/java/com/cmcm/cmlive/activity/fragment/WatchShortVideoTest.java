package com.cmcm.cmlive.activity.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import standin.server.StandInServer;

/**
 * A short video from the feed opens in the player on that video (the player SDK is a stand-in that plays nothing;
 * playing, comments and likes start after the chat fragment, which nothing creates yet). Native graphics: the player blurs a scaled cover, and Robolectric's
 * legacy bitmaps made through a matrix hold no pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchShortVideoTest {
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
    public void shortVideoFromTheFeedOpens() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "801").put("token", "tok801").put("nickname", "Ann"));
        server.store.insert("accounts", new JSONObject().put("uid", "802").put("token", "tok802").put("nickname", "Mia"));
        AccountInfo account = new AccountInfo();
        account.uid = "801";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok801");

        VideoDataInfo video = new VideoDataInfo();
        video.videoId = "v1";
        video.userId = "802";
        video.uname = "Mia";
        video.videosrc = "http://127.0.0.1/upload/file/v1.mp4";
        Intent intent = CMVideoPlayerFragment.buildShortIntent(RuntimeEnvironment.application,
                new Intent(RuntimeEnvironment.application, CMVideoPlayerActivity.class), video, 1, "home");
        CMVideoPlayerActivity player = Robolectric.buildActivity(CMVideoPlayerActivity.class, intent).create().start().resume().get();
        // not made visible, and only up to the fragment's delayed start (450 ms): that start needs the chat fragment,
        // which nothing creates yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(player.isFinishing());
        assertEquals("v1", player.mCurrentFragment.videoInfo.videoId);
        assertTrue(player.mCurrentFragment.isAdded());
        assertEquals(View.VISIBLE, player.mCurrentFragment.getView().findViewById(R.id.play_view_root_container).getVisibility());
    }
}

/*
 * Opens the live player activity for a live video whose id matches a seeded pass_games row, with
 * the account and token set before the activity is built. It lets the main looper run for two
 * seconds of looper time, then reads the chat fragment's private templetGame field by reflection
 * from the activity's current fragment. Once the game exists, it polls until the game reaches
 * PLAYING and checks the christmasDialogManager field the same way. Renaming either field makes
 * getDeclaredField throw and fails the test.
 */
package com.cmcm.cmlive.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.game.christmas.TempletGame;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.activity.ChatFraBase;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.server.StandInServer;

/** A live room's pass game (christmas): the room asks the server for its game and plays the one the operator set. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the page blurs its cover bitmap
public class RoomPassGameTest {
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
    public void theRoomsGameStarts() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "7301").put("token", "tok7301").put("nickname", "Ode"));
        // start_time is in seconds, five seconds before now; the other two values are passed to
        // the server as they stand.
        server.store.insert("pass_games", new JSONObject().put("vid", "live7301").put("start_time", System.currentTimeMillis() / 1000 - 5)
                .put("total_life", 3000).put("cur_life", 600));
        AccountInfo account = new AccountInfo();
        account.uid = "7301";
        account.nickName = "Ode";
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok7301");

        VideoDataInfo video = new VideoDataInfo();
        // Must equal the vid of the pass_games row above, or the server has no game for this room.
        video.videoId = "live7301";
        video.status = 1;
        video.userId = "7302";
        video.uname = "Host";
        video.videosrc = "rtmp://live.example/room/7302";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMVideoPlayerActivity.class)
                .putExtra("extra_video_info", video);
        CMVideoPlayerActivity activity = Robolectric.buildActivity(CMVideoPlayerActivity.class, intent).setup().get();
        // Advances the looper clock two seconds so the activity's delayed setup, including the
        // chat fragment and its game, has run before the fields are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        CMVideoPlayerFragment player = activity.mCurrentFragment;
        Field field = ChatFraBase.class.getDeclaredField("templetGame");
        // The field is private to ChatFraBase, so it has to be made accessible before it can be
        // read from the chat fragment.
        field.setAccessible(true);
        TempletGame game = (TempletGame) field.get(player.chatFragment);
        assertNotNull("the live room starts its pass game", game);
        // the worker asks /passgame/info; the answer (active, started 5 s ago) puts the game in play
        for (int i = 0; i < 100 && game.state != TempletGame.State.PLAYING; i++) {
            // Sleeping before each idle gives the background request time to post its answer, and
            // the idle then runs that posted work on the main thread.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Reached after about ten seconds at most, so a game that never starts fails here rather
        // than hanging the test.
        assertEquals(TempletGame.State.PLAYING, game.state);
        assertTrue(game.gameReady);
        // the chat list's padding rows (ChatMessageListController.addBlankItems) are blank on purpose
        com.cmcm.Finger.check(activity, com.cmcm.shorts.R.id.chat_msg_blank_row);
        // the room's reward dialogs (ChristmasDialogManager) are ready for the game's IM messages
        Field dialogs = ChatFraBase.class.getDeclaredField("christmasDialogManager");
        // Read the same way as templetGame: a null manager means the room set up no reward
        // dialogs.
        dialogs.setAccessible(true);
        assertNotNull(dialogs.get(player.chatFragment));
    }
}

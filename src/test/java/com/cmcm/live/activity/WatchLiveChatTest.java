package com.cmcm.live.activity;

import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.game.trivia.data.TriviaConfigureBo;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.live.bean.LiveInfo;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * A viewer opens a trivia live room and writes in its chat: the line shows in the room's chat list, and in that of a
 * second viewer in the same room.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchLiveChatTest {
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

    @Test
    public void typedLineReachesASecondViewer() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "5001").put("token", "tok5001").put("nickname", "Ola"));
        server.store.insert("accounts", new JSONObject().put("uid", "5003").put("token", "tok5003").put("nickname", "Pia"));

        // Pia watches the room: it joins the room's chat once her IM connects.
        signIn("5003", "Pia");
        CMWatchLiveActivity pia = openRoom();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // the player's retry, 4 s after its error, keeps the room
        waitFor(() -> server.store.select("chatroom_members", m -> m.optString("room").equals("v77")).size() == 1);

        // Ola, on her phone (here: the same app signed in to her account), opens the room and writes in its chat.
        ConnectionManager.getInstance().disconnect(RuntimeEnvironment.getApplication());
        signIn("5001", "Ola");
        CMWatchLiveActivity activity = openRoom();
        waitFor(() -> server.store.select("chatroom_members", m -> m.optString("room").equals("v77")).size() == 2);
        com.cmcm.Finger.check(activity);
        com.cmcm.Finger.press(activity.findViewById(R.id.layout_chat));
        Dialog input = ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(input);
        ((EditText) input.findViewById(R.id.bottom_comment)).setText("hello room");
        com.cmcm.Finger.press(input.findViewById(R.id.send_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(lastLine(activity).contains("hello room"));
        waitFor(() -> !server.store.select("im_pushes", m -> m.optString("uid").equals("5003")).isEmpty());

        // Pia's phone: her IM fetches what the room sent her, and her room's chat shows Ola's line.
        ConnectionManager.getInstance().disconnect(RuntimeEnvironment.getApplication());
        signIn("5003", "Pia");
        ConnectionManager.getInstance().connect();
        waitFor(() -> server.store.select("im_pushes", m -> m.optString("uid").equals("5003")).get(0).optBoolean("delivered"));
        // the pull's answer reaches the IM client's thread; the chat adds lines in batches
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return lastLine(pia).contains("hello room");
        });
    }

    private static void signIn(String uid, String nickname) {
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = nickname;
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    /**
     * The viewer leaves the room: the player, which failed on the stand-in's stream and waits 4 s to retry, retries no
     * more (a retry would build a new player and play the room behind the next screen).
     */
    @Test
    public void leavingTheRoomEndsThePlayersRetries() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "5004").put("token", "tok5004").put("nickname", "Kai"));
        signIn("5004", "Kai");
        ActivityController<CMWatchLiveActivity> room = room("v78");
        room.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        com.cmcm.Finger.press(ShadowDialog.getLatestDialog().findViewById(R.id.button1)); // quit the game's room
        assertTrue(room.get().isFinishing());
        room.pause().stop().destroy();
        ConnectionManager.getInstance().disconnect(RuntimeEnvironment.getApplication());
        ShadowToast.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ShadowToast.showedToast("Retrying..."));
    }

    private static CMWatchLiveActivity openRoom() {
        return room("v77").get();
    }

    private static ActivityController<CMWatchLiveActivity> room(String vid) {
        LiveInfo live = new LiveInfo();
        live.trivia = 1;
        live.vid = vid;
        live.hostUid = "5002";
        live.chatSystem = "1";
        TriviaConfigureBo game = new TriviaConfigureBo();
        game.vid = vid;
        game.uid = "5002";
        game.currentlife = 1;
        game.nexttime = System.currentTimeMillis() / 1000 + 600; // the game starts in ten minutes
        game.nextmoney = "1000";
        live.triviaConfigureBo = game;
        live.triviaLife = 1;
        live.videoPath = System.getProperty("shorts.server.url") + "/live/" + vid + ".flv";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CMWatchLiveActivity.class).putExtra("liveinfo", live);
        ActivityController<CMWatchLiveActivity> room = Robolectric.buildActivity(CMWatchLiveActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return room;
    }

    /** The text of the room chat's last line. */
    private static String lastLine(CMWatchLiveActivity activity) {
        RecyclerView chat = activity.findViewById(R.id.rlistview);
        chat.measure(0, 0);
        chat.layout(0, 0, 480, 800);
        if (chat.getAdapter().getItemCount() == 0) {
            return "";
        }
        View row = chat.getLayoutManager().findViewByPosition(chat.getAdapter().getItemCount() - 1);
        return row == null ? "" : textOf(row);
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((android.view.ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return text.toString();
    }
}

package com.cmcm.letter.view.chat;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.net.Uri;
import android.widget.GridView;

import com.app.infoc.MainJobService;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.letter.message.rong.MessageTools;
import com.cmcm.letter.util.AudioPlyerUtil;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;

import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import de.greenrobot.event.EventBus;

import standin.server.StandInServer;

/**
 * Image, voice and gift letters: the chat sends an image and a voice through the IM SDK (not the app's server) and a gift
 * through the app's server; all reach the receiver's chat by the IM, where a tap on the voice letter plays it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class LetterMediaTest {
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

    /** The chat's row of this type, once its send has ended (262 sent, else a failure). */
    private static LetterChatInfo row(LetterChatAct chat, int type) {
        for (LetterChatInfo row : chat.chatAdapter.messages) {
            if (row != null && row.type == type) {
                return row;
            }
        }
        return null;
    }

    @Test
    public void imageGiftAndVoiceLettersReachTheReceiver() throws Exception {
        String uidA = account(server, "Ann");
        String uidB = account(server, "Bob");
        server.store.first("accounts", r -> r.optString("uid").equals(uidA)).put("gold", 50);
        server.store.insert("chat_gifts", new JSONObject().put("id", "g1").put("name", "Rose").put("gold", "10")
                .put("sticker", ""));
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types

        // Ann is signed in (with the 50 gold her account holds) and connected to the IM, as after the log-in.
        signIn(uidA, "Ann");
        AccountManager.getInstance().getCurrentAccount().gold = 50;
        ConnectionManager.getInstance().connect();
        waitFor(() -> ConnectionManager.getInstance().isConnected());
        LetterChatAct chat = openChat(uidB, "Bob");
        com.cmcm.Finger.check(chat);

        // An image picked in the gallery and a recorded voice go by the IM (their files uploaded first); a gift picked in
        // the panel is paid by the server, which sends it on.
        File image = File.createTempFile("image", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        chat.sendImageUri(Uri.fromFile(image));
        File voice = File.createTempFile("recoder_", ".amr");
        Files.write(voice.toPath(), new byte[]{35, 33, 65, 77, 82, 10, 4, 5});
        chat.sendVoice(voice, 3);
        com.cmcm.Finger.press(chat.findViewById(R.id.iv_gift));
        waitFor(() -> chat.findViewById(R.id.gift_grid_view) != null
                && ((GridView) chat.findViewById(R.id.gift_grid_view)).getAdapter().getCount() == 1);
        Thread.sleep(1000); // the panel's pages are rebuilt once the server's gift list is in
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        GridView grid = chat.findViewById(R.id.gift_grid_view);
        com.cmcm.Finger.check(chat);
        com.cmcm.Finger.press(grid.getChildAt(0));
        waitFor(() -> row(chat, 5) != null && row(chat, 5).sendMsgStatus == 262
                && row(chat, 20) != null && row(chat, 20).sendMsgStatus == 262
                && row(chat, 24) != null && row(chat, 24).sendMsgStatus == 262);
        assertEquals(40, server.store.first("accounts", r -> r.optString("uid").equals(uidA)).optInt("gold"));
        // Bob does not follow Ann back: her media letters to him are reported as sent to a stranger.
        assertNotNull(server.store.first("stranger_reports",
                r -> r.optString("uid").equals(uidA) && r.optString("rid").equals(uidB)));
        Files.delete(voice.toPath()); // the recording is on Ann's phone, not on Bob's

        // Bob signs in and connects: the letters arrive in his chat with Ann, the image at the address it was uploaded to,
        // the voice as a file on his phone that holds the recording.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseIfIdle();
        signIn(uidB, "Bob");
        ConnectionManager.getInstance().disconnect(RuntimeEnvironment.getApplication());
        ConnectionManager.getInstance().connect();
        waitFor(() -> MsgContentManager.getInstance().queryMessages(uidA, -1, 10, 0).msgList.size() == 3);
        LetterChatAct received = openChat(uidA, "Ann");
        waitFor(() -> row(received, 5) != null && row(received, 20) != null && row(received, 24) != null);
        com.cmcm.Finger.check(received);
        String url = MessageTools.parseImgMsg(row(received, 5).extra1).remoteUri;
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3}, in.readAllBytes());
        }
        assertEquals("Rose", MessageTools.parseChatGiftMsg(row(received, 24).extra).giftInfo.name);
        MessageTools.VoiceMsg heard = MessageTools.parseVoiceMsg(row(received, 20).extra1);
        assertEquals(3, heard.duration);
        assertArrayEquals(new byte[]{35, 33, 65, 77, 82, 10, 4, 5},
                Files.readAllBytes(new File(Uri.parse(heard.path).getPath()).toPath()));

        // Bob taps the voice letter's row: the player plays the received file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(heard.path), new ShadowMediaPlayer.MediaInfo(3000, 0));
        RecyclerView list = received.findViewById(R.id.chat_listview);
        int voiceAt = -1;
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            voiceAt = list.getAdapter().getItemViewType(p) == 516 ? p : voiceAt; // a received voice letter's row
        }
        list.scrollToPosition(voiceAt); // the user scrolls to it
        com.cmcm.Finger.idle();
        LetterChatViewHolder voiceRow = (LetterChatViewHolder) list.findViewHolderForAdapterPosition(voiceAt);
        com.cmcm.Finger.press(voiceRow.audioBoxLayout);
        MediaPlayer player = AudioPlyerUtil.getInstance().mediaPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(DataSource.toDataSource(heard.path), shadowOf(player).getDataSource());
    }

    /** A gift the catalogue gives no price is free: Ann sends it from the panel like any other, and it ends sent. */
    @Test
    public void freeGiftIsSent() throws Exception {
        String uidA = account(server, "Ann");
        String uidB = account(server, "Bob");
        server.store.table("chat_gifts").clear(); // the catalogue holds just this gift
        server.store.insert("chat_gifts", new JSONObject().put("id", "g0").put("name", "Kiss").put("gold", "").put("sticker", ""));
        signIn(uidA, "Ann");
        LetterChatAct chat = openChat(uidB, "Bob");
        com.cmcm.Finger.press(chat.findViewById(R.id.iv_gift));
        waitFor(() -> chat.findViewById(R.id.gift_grid_view) != null
                && ((GridView) chat.findViewById(R.id.gift_grid_view)).getAdapter().getCount() == 1);
        Thread.sleep(1000); // the panel's pages are rebuilt once the server's gift list is in
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        com.cmcm.Finger.press(((GridView) chat.findViewById(R.id.gift_grid_view)).getChildAt(0));
        waitFor(() -> row(chat, 24) != null && row(chat, 24).sendMsgStatus == 262);
        server.store.table("chat_gifts").clear(); // the class's other test lists its own gift alone
    }

    private static LetterChatAct openChat(String uid, String nickname) {
        UserInfo peer = new UserInfo();
        peer.userId = uid;
        peer.userNickName = nickname;
        peer.userType = 1;
        return Robolectric.buildActivity(LetterChatAct.class, new Intent().putExtra("msg_user_info", peer)).setup().get();
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

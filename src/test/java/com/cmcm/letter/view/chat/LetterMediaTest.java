package com.cmcm.letter.view.chat;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.data.BaseMessage;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.data.database2.MsgContentManager;
import com.cmcm.shortvideo.presenter.LetterVidInfo;
import com.cmcm.shortvideo.presenter.VidInfo;
import com.cmcm.shorts.R;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.server.StandInServer;

/**
 * Voice, image and video letters: the chat sends them through the IM SDK (not the app's server), whose stand-in
 * refuses every send; the chat shows each one as failed and the message store keeps it so. A gift needs gold.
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

    private static boolean failed(int status) {
        return status == 258 || status == 259 || status == 261;
    }

    @Test
    public void mediaLettersFailAtTheImSend() throws Exception {
        String uidA = account(server, "Ann");
        String uidB = account(server, "Bob");
        signIn(uidA, "Ann");
        UserInfo peer = new UserInfo();
        peer.userId = uidB;
        peer.userNickName = "Bob";
        peer.userType = 1;
        LetterChatAct chat = Robolectric.buildActivity(LetterChatAct.class,
                new Intent().putExtra("msg_user_info", peer)).setup().get();

        // A recorded voice (the recorder, a device, is not run: its file and length as it hands them over), an image
        // picked in the gallery, a short video shared to the chat (already a feed: nothing to upload).
        File voice = File.createTempFile("voice", ".amr");
        Files.write(voice.toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        chat.sendVoice(voice, 3);
        File image = File.createTempFile("image", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        chat.sendImageUri(Uri.fromFile(image));
        LetterVidInfo video = new LetterVidInfo();
        video.type = VidInfo.TYPE_SHORT_VID;
        video.feedId = "feed1";
        video.vidUrl = "http://127.0.0.1/feed1.mp4";
        chat.onEventMainThread(video);

        waitFor(() -> row(chat, 20) != null && failed(row(chat, 20).sendMsgStatus)
                && row(chat, 5) != null && failed(row(chat, 5).sendMsgStatus)
                && row(chat, 14) != null && failed(row(chat, 14).sendMsgStatus));
        waitFor(() -> {
            List<BaseMessage> stored = MsgContentManager.getInstance().queryMessages(uidB, -1, 10, 0).msgList;
            return stored.size() == 3 && stored.stream().allMatch(m -> failed(m.sendStatus));
        });
        assertTrue(server.store.table("letters").isEmpty());

        // A gift: the panel lists the catalogue; Ann has no gold (only a purchase, billing, gives it), so picking a
        // gift is refused on the phone and nothing is sent.
        server.store.insert("chat_gifts", new JSONObject().put("id", "g1").put("name", "Rose").put("gold", "10")
                .put("sticker", ""));
        chat.findViewById(R.id.iv_gift).performClick();
        waitFor(() -> chat.findViewById(R.id.gift_grid_view) != null
                && ((GridView) chat.findViewById(R.id.gift_grid_view)).getAdapter().getCount() == 1);
        GridView grid = chat.findViewById(R.id.gift_grid_view);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertEquals(chat.getString(R.string.gift_no_souch_money), ShadowToast.getTextOfLatestToast());
        assertEquals(0, MsgContentManager.getInstance().queryMessages(uidB, -1, 10, 0).msgList.stream()
                .filter(m -> m.type == 24).count());
    }
}

package com.torrovex.cmvideo.chat.activity;

import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.RechargActivity;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.cmcm.dynamic.view.activity.NoticeActivity;
import com.cmcm.letter.MsgTestSupport;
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
 * A gift on a published short video: the gift icon opens the panel with the server's gifts, a coin gift sent with
 * enough coins is stored and debited, one sent with too few opens the recharge page; the owner finds the gift among the
 * gift notices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the page blurs its cover bitmap
public class ShortVideoGiftTest {
    /**
     * Shared by every test of the class: started once before them and stopped after, so rows
     * inserted into its store stay for the class's lifetime.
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
    public void sendGiftOnVideo() throws Exception {
        // The video's owner; its token t6101 is what the session is switched to before the notice
        // screen opens.
        server.store.insert("accounts", new JSONObject().put("uid", "6101").put("token", "t6101").put("nickname", "Uma"));
        // The viewer starts with 15 coins. The test keeps the returned row and reads the debit
        // from it later (5 after the first send, still 5 after the refused one), so the server's
        // update must reach this object.
        JSONObject viewer = server.store.insert("accounts", new JSONObject().put("uid", "6102").put("token", "tok6102")
                .put("nickname", "Vic").put("gold", 15));
        // Rose costs 10, so 15 coins pay for one send and leave 5, too few for a second. Its price
        // "10" is what the panel's price label is awaited to show.
        server.store.insert("short_gifts", new JSONObject().put("id", "301").put("name", "Rose").put("gold", "10")
                .put("img", "http://cdn.example/rose.png").put("type", "3"));
        // A second gift whose price of 1 is not the one the price label is expected to show.
        server.store.insert("short_gifts", new JSONObject().put("id", "302").put("name", "Star").put("gold", "1")
                .put("img", "http://cdn.example/star.png").put("type", "6"));
        // feed_id matches video.videoId below and uid is the owner, so the player page loads this
        // feed. add_time is in seconds.
        server.store.insert("videos", new JSONObject().put("feed_id", "61100").put("vid", "vid611").put("uid", "6101")
                .put("title", "Sunset dance").put("video_url", "http://cdn.example/vid611.mp4")
                .put("image_url", "http://cdn.example/vid611.jpg").put("width", 720).put("height", 1280)
                .put("duration", 9).put("privacy", "0").put("add_time", System.currentTimeMillis() / 1000));
        AccountInfo account = new AccountInfo();
        account.uid = "6102";
        account.nickName = "Vic";
        account.loginType.value = 104;
        // Logs the viewer in on the client; the token matches the viewer's row, so the server
        // records the sender as 6102.
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok6102");

        VideoDataInfo video = new VideoDataInfo();
        video.videoId = "61100";
        video.userId = "6101";
        video.uname = "Uma";
        video.videosrc = "http://cdn.example/vid611.mp4";
        Intent intent = CMVideoPlayerFragment.buildShortIntent(RuntimeEnvironment.getApplication(),
                new Intent(RuntimeEnvironment.getApplication(), CMVideoPlayerActivity.class), video, 3, "3");
        CMVideoPlayerActivity activity = Robolectric.buildActivity(CMVideoPlayerActivity.class, intent).setup().get();
        // Runs two seconds of the main looper's time so the fragment's start-up work has run
        // before its views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View page = activity.mCurrentFragment.chatFragment.getView();

        // the page has the video's feed and the gift list: the panel shows the coin gift's price
        TextView price = page.findViewById(R.id.short_gift_count);
        // Polls until the label shows the Rose's price, which proves the gift list has arrived
        // from the server.
        waitFor(() -> "10".contentEquals(price.getText()));
        View panel = page.findViewById(R.id.short_gift_panel);
        com.cmcm.Finger.check(activity);
        com.cmcm.Finger.press(page.findViewById(R.id.gift_icon));
        // The tap on the gift icon must have made the panel visible.
        assertEquals(View.VISIBLE, panel.getVisibility());
        com.cmcm.Finger.check(activity);

        // a rose with 15 coins: stored, 10 debited
        com.cmcm.Finger.press(panel.findViewById(R.id.short_gift_gold_iv));
        // The send is asynchronous, so the test waits for the server to store a row before reading
        // it.
        waitFor(() -> !server.store.table("short_gift_sends").isEmpty());
        JSONObject send = server.store.table("short_gift_sends").get(0);
        assertEquals("6102", send.optString("uid"));
        assertEquals("301", send.optString("gid"));
        // 15 − 10 = 5 on the server's row.
        assertEquals(5, viewer.optLong("gold"));
        // The client's own balance must follow the server's to 5.
        waitFor(() -> AccountManager.getInstance().getCurrentAccount().gold == 5);

        // another with 5 left: refused, nothing debited, the recharge page opens
        Thread.sleep(300); // the panel ignores taps within 200 ms of the last
        com.cmcm.Finger.press(panel.findViewById(R.id.short_gift_gold_iv));
        // With 5 coins against a price of 10, the client refuses the send and starts another
        // activity; the test waits until one is queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity also takes the intent off the queue.
        assertEquals(RechargActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Still one row, so the refused tap reached no send on the server.
        assertEquals(1, server.store.table("short_gift_sends").size());
        assertEquals(5, viewer.optLong("gold"));

        // the video's owner finds the rose among the gift notices, from Vic
        AccountInfo owner = new AccountInfo();
        owner.uid = "6101";
        owner.nickName = "Uma";
        owner.loginType.value = 104;
        // Switches the client to the owner; the following token must match the owner's row for the
        // notice request to be answered as Uma.
        AccountManager.getInstance().setAccountInfo(owner);
        SessionManager.getInstance().setToken("t6101");
        NoticeActivity notices = Robolectric.buildActivity(NoticeActivity.class, new Intent().putExtra("open_tab", 2)).setup().get();
        // Polls until the gift list shows the sender's nickname.
        waitFor(() -> MsgTestSupport.shows(notices.findViewById(R.id.gift_list), "Vic"));
        com.cmcm.Finger.check(notices);
    }
}

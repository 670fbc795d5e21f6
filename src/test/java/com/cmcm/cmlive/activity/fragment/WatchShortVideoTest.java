package com.cmcm.cmlive.activity.fragment;

import static com.cmcm.letter.MsgTestSupport.find;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.dynamic.view.widget.DynamicBottomLayout;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.activity.ChatFraShortVideo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * Watching a published short video (the player is the ijk stand-in and plays nothing): the uploader and counts show,
 * a like is stored and counted, the video's comments are listed and a comment written under it reaches the server and
 * is listed; a touch on the video reaches the video, and the share sheet's last target hands its address to other apps;
 * a share to WhatsApp or Message that cannot be made says so; a report reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the page blurs its cover bitmap
public class WatchShortVideoTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        server.start(0);
        server.store.insert("accounts", new JSONObject().put("uid", "6001").put("token", "t6001").put("nickname", "Uma"));
        server.store.insert("accounts", new JSONObject().put("uid", "6002").put("token", "tok6002").put("nickname", "Vic"));
        // what publishing left on the server
        server.store.insert("videos", new JSONObject().put("feed_id", "60100").put("vid", "vid601").put("uid", "6001")
                .put("title", "Sunset dance").put("video_url", "http://cdn.example/vid601.mp4")
                .put("image_url", "http://cdn.example/vid601.jpg").put("width", 720).put("height", 1280)
                .put("duration", 9).put("privacy", "0").put("add_time", System.currentTimeMillis() / 1000));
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

    /** The viewer (6002) opens the uploader's (6001) video from its card on the home feed. */
    private static CMVideoPlayerActivity open() throws Exception {
        AccountInfo account = new AccountInfo();
        account.uid = "6002";
        account.nickName = "Vic";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok6002");

        // the viewer finds it on the home feed and opens it from its card
        VideoShortActivity home = Robolectric.buildActivity(VideoShortActivity.class).setup().get();
        RecyclerView list = ((RefreshRecyclerView) home.findViewById(R.id.refresh_recycler_view)).recyclerView;
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return card(list) != null;
        });
        Thread.sleep(500); // ClickUtil drops a tap within 500 ms of the last, in real time: the last may be the previous test's
        com.cmcm.Finger.press(card(list));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(CMVideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        CMVideoPlayerActivity activity = Robolectric.buildActivity(CMVideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        CMVideoPlayerFragment player = activity.mCurrentFragment;
        assertTrue("a short video gets the short-video page: " + player.chatFragment, player.chatFragment instanceof ChatFraShortVideo);
        View page = player.chatFragment.getView();
        waitFor(() -> shows(page, "@Uma"));
        for (int i = 0; i < 10; i++) { // the page asks the server for the video's feed
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        com.cmcm.Finger.check(activity);
        return activity;
    }

    /** The home feed's video card on screen, or null. */
    private static View card(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.short_video_cover_img) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void watchLikeAndComment() throws Exception {
        CMVideoPlayerActivity activity = open();
        View page = activity.mCurrentFragment.chatFragment.getView();
        TextView likes = page.findViewById(R.id.like_count_tv);
        assertEquals("0", likes.getText().toString());

        // like
        com.cmcm.Finger.press(page.findViewById(R.id.like_btn));
        waitFor(() -> !server.store.table("likes").isEmpty());
        JSONObject like = server.store.table("likes").get(0);
        assertEquals("6002", like.optString("uid"));
        assertEquals("60100", like.optString("feed_id"));
        waitFor(() -> "1".contentEquals(likes.getText()));

        // the comments under the video: one another viewer left (as the comment route keeps it), then the viewer's own,
        // written in the panel's input
        server.store.insert("comments", new JSONObject().put("comment_id", "70001").put("feed_id", "60100")
                .put("uid", "6001").put("pid", "0").put("content", "Nice moves").put("pubtime", System.currentTimeMillis() / 1000));
        com.cmcm.Finger.press(page.findViewById(R.id.comment_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the panel opens 300 ms after the tap
        waitFor(() -> shows(page, "Nice moves"));
        com.cmcm.Finger.check(activity);
        DynamicBottomLayout input = page.findViewById(R.id.layout_bottom);
        input.inputView.setText("Great timing");
        com.cmcm.Finger.press(input.findViewById(R.id.tv_send_button));
        waitFor(() -> server.store.first("comments", c -> "Great timing".equals(c.optString("content"))) != null);
        JSONObject mine = server.store.first("comments", c -> "Great timing".equals(c.optString("content")));
        assertEquals("6002", mine.optString("uid"));
        assertEquals("60100", mine.optString("feed_id"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> shows(page, "Great timing"));
    }

    /** Opening a video shows no sheet; its report is picked from the more sheet and reaches the server. */
    @Test
    public void reportTheVideoFromTheMoreSheet() throws Exception {
        CMVideoPlayerActivity activity = open();
        assertNull("no sheet shows on open", ShadowDialog.getLatestDialog());
        com.cmcm.Finger.press(activity.mCurrentFragment.chatFragment.getView().findViewById(R.id.img_report));
        android.app.Dialog more = ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(more);
        com.cmcm.Finger.press(more.findViewById(R.id.more_report));
        android.app.Dialog report = ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(report);
        com.cmcm.Finger.press(report.findViewById(R.id.id_select_spam));
        waitFor(() -> server.store.select("video_messages", m -> "3".equals(m.optString("type"))).size() == 1);
        assertEquals("60100", server.store.select("video_messages", m -> true).get(0).getString("vid"));
        waitFor(() -> activity.getString(R.string.report_submit).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * A touch on the video reaches the video, with nothing over it that opens another page; the share sheet's last
     * target, More, scrolled into reach, hands the video's address from the server to the system's app chooser, and
     * that address answers a page naming the video.
     */
    @Test
    public void touchTheVideoAndShareToMore() throws Exception {
        CMVideoPlayerActivity activity = open();
        View page = activity.mCurrentFragment.chatFragment.getView();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the page opened as it started
        }
        com.cmcm.Finger.press(page.findViewById(R.id.chat_fra_content));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("a touch on the video opens no page", shadowOf(activity).getNextStartedActivity());

        com.cmcm.Finger.press(page.findViewById(R.id.share_btn));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the sheet opens as the button's bounce ends
        com.cmcm.Finger.check(activity);
        com.cmcm.Finger.press((View) find(page, activity.getString(R.string.share_more)).getParent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        String url = System.getProperty("shorts.server.url") + "/share/video?id=60100";
        assertTrue(text, text.contains(url));
        try (java.io.InputStream in = new java.net.URL(text.substring(text.indexOf(url)).split(" ")[0]).openStream()) {
            String html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(html, html.contains("Sunset dance") && html.contains("Uma"));
        }
    }

    /** WhatsApp (not on this phone) and Message (its video is saved first, which fails here) each end in "Sharing failed". */
    @Test
    public void shareToWhatsAppAndMessage() throws Exception {
        CMVideoPlayerActivity activity = open();
        View page = activity.mCurrentFragment.chatFragment.getView();
        for (int target : new int[] {R.string.whatsapp, R.string.message}) {
            ShadowToast.reset();
            com.cmcm.Finger.press(page.findViewById(R.id.share_btn));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            com.cmcm.Finger.press((View) find(page, activity.getString(target)).getParent());
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return activity.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast());
            });
            com.cmcm.Finger.press(page.findViewById(R.id.chat_fra_content)); // closes the share sheet
        }
    }
}

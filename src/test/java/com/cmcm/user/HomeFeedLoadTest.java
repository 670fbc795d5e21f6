/*
 * Drives the home screen under Robolectric against a server shared by the class. The first load
 * finds no videos, so the retry layout shows. Two videos are then stored, retry is pressed, and
 * the test polls HomePageDataMgr's home cards until both appear. Pausing and stopping the screen
 * must then put impressions into the tracer_events table, and destroying it must put an exposure
 * report naming both vids into video_reports. Every wait is a bounded loop of idle() rounds, so a
 * slow reply cannot hang the test.
 */
package com.cmcm.user;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import standin.server.StandInServer;

/** The home screen's first load: the list the server holds is what the home tab shows. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedLoadTest {

    /**
     * Created once for the whole class and stopped after its last test, so rows inserted into
     * server.store by one test stay visible to later ones.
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

    /**
     * Inserts one videos row owned by uid 501, with media URLs under the base URL read from the
     * shorts.server.url system property; feedId 9001, for example, gives vid v9001 and files
     * ending /upload/file/v9001.mp4 and .jpg. addTime is in seconds.
     */
    private static void storeVideo(String feedId, String title, long addTime) throws Exception {
        String base = System.getProperty("shorts.server.url");
        server.store.insert("videos", new JSONObject().put("feed_id", feedId).put("vid", "v" + feedId).put("uid", "501")
                .put("title", title).put("video_url", base + "/upload/file/v" + feedId + ".mp4")
                .put("image_url", base + "/upload/file/v" + feedId + ".jpg")
                .put("width", 720).put("height", 1280).put("duration", 5).put("privacy", "0").put("add_time", addTime));
    }

    @Test
    public void emptyListShowsRetryThenRetryShowsEveryStoredVideo() throws Exception {
        // The uploader's account row; the card's userName is later expected to equal this
        // nickname.
        server.store.insert("accounts", new JSONObject().put("uid", "501").put("token", "tok501").put("nickname", "Mia"));
        // setup() runs create, start and resume, so the first load begins here while the videos
        // table is still empty.
        ActivityController<VideoShortActivity> controller = Robolectric.buildActivity(VideoShortActivity.class).setup();
        VideoShortActivity home = controller.get();
        View noNet = home.findViewById(R.id.no_net_layout);
        // At most 50 idle rounds, about ten seconds, for the retry layout to show; the assert
        // below fails if it never does.
        for (int i = 0; i < 50 && noNet.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertEquals("an empty home list offers a retry", View.VISIBLE, noNet.getVisibility());
        Finger.check(home);

        // Seconds, matching add_time; the first video is stamped 60 s before the second.
        long now = System.currentTimeMillis() / 1000;
        storeVideo("9001", "sunset run", now - 60);
        storeVideo("9002", "city lights", now);
        // The videos are stored only after the empty load, so they can reach the list only through
        // this retry.
        Finger.press(home.findViewById(R.id.no_net_retry));

        FeedBO first = waitForFeed("sunset run");
        assertNotNull("the home list shows the first stored video", first);
        assertNotNull("and the second one", waitForFeed("city lights"));
        assertEquals("Mia", first.userName);
        assertEquals("v9001", first.resourceId);
        assertTrue("the retry hides once videos show", noNet.getVisibility() != View.VISIBLE);
        // publishTime is an age in seconds: the video was stamped 60 s ago, so it is at least 60,
        // and the bound of 120 leaves room for the time the test itself takes.
        assertTrue("its time is how long ago it was published", first.publishTime >= 60 && first.publishTime < 120);

        // the cards on screen are the feed tracer's impressions, reported when the home screen stops
        Finger.check(home);
        ((RefreshRecyclerView) home.findViewById(R.id.refresh_recycler_view)).recyclerView.scrollBy(0, 1);
        // Two seconds of main-thread time run after the scroll and before pause().stop(), which is
        // when the impressions are expected to be reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        controller.pause().stop();
        // Polls only until any tracer event exists; the assert then needs one whose act is "1" and
        // whose d is the first feed id.
        for (int i = 0; i < 50 && server.store.table("tracer_events").isEmpty(); i++) {
            idle();
        }
        assertTrue("the impressions are stored", !server.store.select("tracer_events",
                e -> "1".equals(e.optString("act")) && "9001".equals(e.optString("d"))).isEmpty());

        // leaving home, the cards it showed go to the server as the videos' exposure
        controller.destroy();
        // The same bounded wait, here for the report that destroy() triggers; one row's exposure
        // must name both v9001 and v9002.
        for (int i = 0; i < 50 && server.store.table("video_reports").isEmpty(); i++) {
            idle();
        }
        assertTrue("the shown videos are reported", !server.store.select("video_reports",
                r -> r.optString("exposure").contains("v9001") && r.optString("exposure").contains("v9002")).isEmpty());
    }

    /**
     * One polling round: runs 100 ms of Robolectric's main looper, then sleeps 100 ms of real time
     * so that work on other threads, such as HTTP replies, can post back before the next round.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    /**
     * Up to 100 idle rounds, about 20 seconds, scanning the HOME_PAGE cards under key "22" for a
     * FeedBO whose titleHint equals title. It returns the first match, or null if none appears,
     * and cards that carry other data are skipped.
     */
    static FeedBO waitForFeed(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22")) {
                if (card.data instanceof FeedBO && title.equals(((FeedBO) card.data).titleHint)) {
                    return (FeedBO) card.data;
                }
            }
        }
        return null;
    }
}

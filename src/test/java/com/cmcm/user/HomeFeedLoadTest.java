package com.cmcm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** The home screen's first load: the list the server holds is what the home tab shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.cmcm.BloodEyeApplication.class)
public class HomeFeedLoadTest {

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
    public void homeTabShowsTheStoredVideo() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "501").put("token", "tok501").put("nickname", "Mia"));
        server.store.insert("videos", new JSONObject().put("feed_id", "9001").put("vid", "8001").put("uid", "501")
                .put("title", "sunset run").put("video_url", System.getProperty("shorts.server.url") + "/upload/file/8001.mp4")
                .put("image_url", System.getProperty("shorts.server.url") + "/upload/file/8001.jpg")
                .put("width", 720).put("height", 1280).put("duration", 5).put("privacy", "0")
                .put("add_time", System.currentTimeMillis() / 1000));

        Robolectric.buildActivity(VideoShortActivity.class).setup();

        FeedBO shown = waitForFeed("sunset run");
        assertNotNull("the home list shows the stored video", shown);
        assertEquals("Mia", shown.userName);
        assertEquals("8001", shown.resourceId);
    }

    static FeedBO waitForFeed(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22")) {
                if (card.data instanceof FeedBO && title.equals(((FeedBO) card.data).titleHint)) {
                    return (FeedBO) card.data;
                }
            }
            Thread.sleep(100);
        }
        return null;
    }
}

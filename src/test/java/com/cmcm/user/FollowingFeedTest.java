package com.cmcm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The Following tab: log-in first; then the videos of the people I follow, and only theirs. */
@RunWith(RobolectricTestRunner.class)
public class FollowingFeedTest {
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
     * Up to 80 rounds of 100 ms main-looper time plus 100 ms real sleep, then one last check so a
     * timeout fails with the given message.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Collects titleHint from every FeedBO card in the order HomePageDataMgr holds them; cards
     * carrying other data are skipped.
     */
    private static List<String> followTitles() {
        List<String> titles = new ArrayList<>();
        for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "10")) {
            if (card.data instanceof FeedBO) {
                titles.add(((FeedBO) card.data).titleHint);
            }
        }
        return titles;
    }

    private static void storeVideo(String feedId, String uid, String title, long addTime) throws Exception {
        String base = System.getProperty("shorts.server.url");
        server.store.insert("videos", new JSONObject().put("feed_id", feedId).put("vid", "v" + feedId).put("uid", uid)
                .put("title", title).put("video_url", base + "/upload/file/v" + feedId + ".mp4")
                .put("image_url", base + "/upload/file/v" + feedId + ".jpg")
                .put("width", 720).put("height", 1280).put("duration", 5).put("privacy", "0").put("add_time", addTime));
    }

    @Test
    public void followingTabNeedsLogInThenListsOnlyFollowedUsers() throws Exception {
        // Seconds, the unit add_time is stored in below.
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "731").put("token", "tok731").put("nickname", "Ria"));
        server.store.insert("accounts", new JSONObject().put("uid", "732").put("token", "tok732").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "733").put("token", "tok733").put("nickname", "Zoe"));
        server.store.insert("follows", new JSONObject().put("uid", "731").put("follow_uid", "732"));
        // Account 732's two videos are 100 s apart, 9103 the newest; 9102 belongs to 733, whom 731
        // does not follow, even though it is newer than 9101.
        storeVideo("9101", "732", "beach day", now - 100);
        storeVideo("9102", "733", "city night", now - 50);
        storeVideo("9103", "732", "surf lesson", now);

        VideoShortActivity home = Robolectric.buildActivity(VideoShortActivity.class).setup().get();
        com.cmcm.Finger.press(home.findViewById(R.id.tab_follow));
        // The first activity the guest's press started must be log-in; getNextStartedActivity
        // takes it off the queue.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals("a guest is sent to log in", LoginMainActivity.class.getName(), next.getComponent().getClassName());

        AccountInfo me = new AccountInfo();
        me.uid = "731";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok731");
        com.cmcm.Finger.press(home.findViewById(R.id.tab_follow));
        // Waits for at least two cards; the exact assertion next then fails if 733's video also
        // showed up.
        waitFor("Leo's videos show", () -> followTitles().size() >= 2);
        // Newest first: "surf lesson" (add_time now) ahead of "beach day" (now - 100).
        assertEquals(List.of("surf lesson", "beach day"), followTitles());
        com.cmcm.Finger.check(home);
    }
}

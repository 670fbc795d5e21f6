/*
 * Opens AnchorAct for other users' uids against a server shared by the class. It checks the header
 * name, the follower count and the video list, following by a tap, a follow the server refuses, a
 * sideways swipe that must not follow, and a retry for an unknown uid. One test sets the
 * first-chat tip state from the "me" tab and then opens two profiles. Another builds
 * ShowImageActivity for photos the server lacks and checks that its spinner goes away. Each test
 * signs in by setting AccountManager's account and SessionManager's token, and the @After step
 * unregisters PrerogativeTimePresenter.INSTANCE from the default EventBus between tests.
 */
package com.cmcm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;

import de.greenrobot.event.EventBus;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Another user's profile page: the name, counts and videos the server keeps, and following them from it; profiles open
 * once the first-chat tip has been shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilePageTest {
    /**
     * Created once for the class, so every test's rows share one store; that is why each test uses
     * its own uids.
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // @After runs after every test, including failed ones, so the next test starts without the
        // earlier registration.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Polls done up to 80 times, with 100 ms of looper time and a 100 ms sleep each, about 16 s,
     * then asserts it with what as the message, so a timeout fails the test.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Collects the titleHint of each FeedBO card under key, in card order; cards that carry other
     * data are skipped.
     */
    private static List<String> titles(String key) {
        List<String> titles = new ArrayList<>();
        for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, key)) {
            if (card.data instanceof FeedBO) {
                titles.add(((FeedBO) card.data).titleHint);
            }
        }
        return titles;
    }

    /**
     * Reads the current text of the TextView with this id on the page.
     */
    private static String text(AnchorAct page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * The target uid travels as the "uid" extra, and setup() runs create, start and resume, so the
     * profile request is already under way when the page is returned.
     */
    private static AnchorAct open(String uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnchorAct.class).putExtra("uid", uid);
        return Robolectric.buildActivity(AnchorAct.class, intent).setup().get();
    }

    @Test
    public void profileShowsTheUserAndFollowCountsUp() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "801").put("token", "tok801").put("nickname", "Ria"));
        server.store.insert("accounts", new JSONObject().put("uid", "802").put("token", "tok802").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "803").put("token", "tok803").put("nickname", "Zoe"));
        // 803 already follows 802, so 802's page starts at one follower, and 801's follow must
        // raise the count to two.
        server.store.insert("follows", new JSONObject().put("uid", "803").put("follow_uid", "802"));
        // add_time is now minus the feed id in seconds: 9201 is stamped 9201 s ago and 9202 one
        // second older still, and the page must list first climb before second climb.
        for (String[] video : new String[][]{{"9201", "first climb"}, {"9202", "second climb"}}) {
            String file = System.getProperty("shorts.server.url") + "/upload/file/v" + video[0];
            server.store.insert("videos", new JSONObject().put("feed_id", video[0]).put("vid", "v" + video[0])
                    .put("uid", "802").put("title", video[1]).put("video_url", file + ".mp4").put("image_url", file + ".jpg")
                    .put("width", 720).put("height", 1280).put("duration", 5).put("privacy", "0")
                    .put("add_time", System.currentTimeMillis() / 1000 - Integer.parseInt(video[0])));
        }
        AccountInfo me = new AccountInfo();
        me.uid = "801";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok801");

        AnchorAct page = open("802");
        waitFor("the profile shows Leo", () -> "Leo".equals(text(page, R.id.anchor_header_name)));
        assertEquals("1", text(page, R.id.anchor_header_fans_num));
        // The key is built from the uid and this page's hashCode, so each opened page has its own
        // card list in HomePageDataMgr.
        String videosKey = HomePageDataMgr.getAnchorPageDataKey("802", page.hashCode());
        waitFor("his videos are listed", () -> titles(videosKey).size() == 2);
        assertEquals(List.of("first climb", "second climb"), titles(videosKey));
        com.cmcm.Finger.check(page);
        // a first visit to someone's profile fades in the first-chat tip over it; a tap puts it away
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        com.cmcm.Finger.press(page.findViewById(R.id.first_chat_layout));

        com.cmcm.Finger.press(page.findViewById(R.id.anchor_header_follow));
        // The follow must reach the server as a follows row from 801 to 802 before the count and
        // the button's selected state are checked.
        waitFor("the follow is stored", () -> !server.store.select("follows",
                f -> f.optString("uid").equals("801") && f.optString("follow_uid").equals("802")).isEmpty());
        waitFor("the follower count goes up", () -> "2".equals(text(page, R.id.anchor_header_fans_num)));
        assertTrue(page.findViewById(R.id.anchor_header_follow).isSelected());

        // a user the server doesn't know: the page offers a retry
        AnchorAct missing = open("899");
        waitFor("retry shown", () -> missing.findViewById(R.id.no_net_layout).getVisibility() == View.VISIBLE);
        com.cmcm.Finger.check(missing);
    }

    @Test
    public void profilesOpenOnceTheFirstChatTipWasShown() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "811").put("token", "tok811").put("nickname", "Una"));
        server.store.insert("accounts", new JSONObject().put("uid", "812").put("token", "tok812").put("nickname", "Ivo"));
        server.store.insert("accounts", new JSONObject().put("uid", "813").put("token", "tok813").put("nickname", "Mae"));
        AccountInfo me = new AccountInfo();
        me.uid = "811";
        me.nickName = "Una";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok811");

        // my own "me" tab, then another screen covers home: the first-chat tip counts as shown from now on
        ActivityController<VideoShortActivity> home = Robolectric.buildActivity(VideoShortActivity.class).setup();
        com.cmcm.Finger.press(home.get().findViewById(R.id.tab_me));
        waitFor("my profile shows", () -> home.get().findViewById(R.id.user_info_setting) != null
                && home.get().findViewById(R.id.user_info_setting).isShown());
        com.cmcm.Finger.check(home.get());
        // The pause and stop stand for another screen covering home; the assert then requires
        // isChatFirstShow() to be true.
        home.pause().stop();
        assertTrue(ConfigManager.getInstance().isChatFirstShow());

        AnchorAct ivo = open("812");
        waitFor("Ivo's profile shows", () -> "Ivo".equals(text(ivo, R.id.anchor_header_name)));
        // With the tip already counted as shown, a second profile opened in a row must also load,
        // and its chat button must be visible.
        AnchorAct mae = open("813");
        waitFor("Mae's profile shows", () -> "Mae".equals(text(mae, R.id.anchor_header_name)));
        assertTrue(mae.findViewById(R.id.anchor_header_chat).isShown());
        com.cmcm.Finger.check(mae);
    }

    @Test
    public void swipingLeftFromTheFollowButtonDoesNotFollow() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "821").put("token", "tok821").put("nickname", "Una"));
        server.store.insert("accounts", new JSONObject().put("uid", "822").put("token", "tok822").put("nickname", "Ada"));
        AccountInfo me = new AccountInfo();
        me.uid = "821";
        me.nickName = "Una";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok821");
        AnchorAct page = open("822");
        waitFor("the profile shows Ada", () -> "Ada".equals(text(page, R.id.anchor_header_name)));
        // The same three seconds for the tip as above; here it is tapped only if it is present and
        // showing, because this test is about the follow button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View tip = page.findViewById(R.id.first_chat_layout);
        if (tip != null && tip.isShown()) {
            com.cmcm.Finger.press(tip);
        }

        // the finger lands on the follow button and swipes 300 px to the left
        View follow = page.findViewById(R.id.anchor_header_follow);
        Rect at = new Rect();
        // getGlobalVisibleRect fills at and returns true only if some of the button is visible,
        // and the touches are aimed at its center.
        assertTrue(follow.getGlobalVisibleRect(at));
        long now = SystemClock.uptimeMillis();
        // The events go to the root view, so parent views get the chance to intercept the move, as
        // they do for a real finger.
        View root = follow.getRootView();
        // Down at the center, a move 300 px to the left 50 ms later, and up at that point at 100
        // ms, all with the same downTime.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.exactCenterX(), at.exactCenterY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, at.exactCenterX() - 300, at.exactCenterY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, at.exactCenterX() - 300, at.exactCenterY(), 0));
        // About two seconds of looper and real time for any follow request to reach the server
        // before the asserts check that none did.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("no follow is sent", server.store.select("follows", f -> f.optString("uid").equals("821")).isEmpty());
        // The swipe must also clear the button's pressed state.
        assertFalse("the button is not left pressed", follow.isPressed());
    }

    @Test
    public void aFollowThatFailsPutsItsSpinnerAwayAndStaysUnfollowed() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "831").put("token", "tok831").put("nickname", "Una"));
        server.store.insert("accounts", new JSONObject().put("uid", "832").put("token", "tok832").put("nickname", "Bo"));
        AccountInfo me = new AccountInfo();
        me.uid = "831";
        me.nickName = "Una";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok831");
        AnchorAct page = open("832");
        waitFor("the profile shows Bo", () -> "Bo".equals(text(page, R.id.anchor_header_name)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View tip = page.findViewById(R.id.first_chat_layout);
        if (tip != null && tip.isShown()) {
            com.cmcm.Finger.press(tip);
        }

        // Bo closes his account meanwhile, so the server refuses the follow
        server.store.table("accounts").removeIf(a -> a.optString("uid").equals("832"));
        View follow = page.findViewById(R.id.anchor_header_follow);
        com.cmcm.Finger.press(follow);
        // getLatestDialog is the spinner the follow press opened; after the refusal it must stop
        // showing, and the button must stay unselected.
        waitFor("the spinner goes", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse("the button is not left followed", follow.isSelected());
        com.cmcm.Finger.check(page);
    }

    @Test
    public void aPhotoThatFailsToLoadDropsItsSpinner() throws Exception {
        String file = System.getProperty("shorts.server.url") + "/upload/file/";
        // A plain Activity launches the viewer, so that getNextStartedActivity can capture the
        // intent that ShowImageActivity.start builds and use it to set up the real screen.
        android.app.Activity profile = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Two photo URLs under /upload/file/ that no test has stored, opened at index 0.
        ShowImageActivity.start(profile, new ArrayList<>(List.of(file + "p1.jpg", file + "p2.jpg")), 0);
        ShowImageActivity photos = Robolectric.buildActivity(ShowImageActivity.class, shadowOf(profile).getNextStartedActivity())
                .setup().get();
        View spinner = photos.findViewById(R.id.bar_load_image);
        waitFor("the first photo fails and its spinner goes", () -> !spinner.isShown());
        // the user swipes to the second photo, which the server lacks too
        ((android.support.v4.view.ViewPager) photos.findViewById(R.id.viewpager_img_detail)).setCurrentItem(1);
        assertTrue(spinner.isShown());
        waitFor("its spinner goes", () -> !spinner.isShown());
    }
}

package com.cmcm.dynamic.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.Supplier;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;

/**
 * A moment's detail page: it loads the video by its ids; a comment typed there and a like are stored; the owner sees them
 * counted and listed, and among the notices. A video that names a user is among that user's @ notices. A notice shows
 * its sender's age when he keeps a birthday, and none when he keeps none.
 */
@RunWith(RobolectricTestRunner.class)
public class MomentCommentTest {
    /**
     * Started once for the class, so store rows persist from test to test; each test uses its own
     * uids and feed ids (901/902 with 5001, 921/922 with 5201, 931/932 with 5301) so that the
     * lookups filtered by id cannot see another test's rows.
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
     * Every call inserts a new accounts row, so signing in the same uid again (901 in the first
     * test) leaves two rows for it. The server row and the app session get the same token "tok"
     * plus the uid.
     */
    private static void signIn(String uid, String name) throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid).put("nickname", name));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = name;
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        // The account and the token are set on the app side only here; switching users is just
        // another call, with no log-out step.
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    @Test
    public void commentAndLikeAreStoredAndListed() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        signIn("901", "Ola");
        // Ola's published video, as the publish request stores it
        server.store.insert("videos", new JSONObject().put("feed_id", "5001").put("vid", "v5001").put("uid", "901")
                .put("title", "sunset run").put("video_url", "http://127.0.0.1/v.mp4").put("image_url", "http://127.0.0.1/v.jpg")
                .put("width", 720).put("height", 1280).put("duration", 5).put("privacy", "0").put("add_time", 1700000000L));
        signIn("902", "Pia");

        // The page is told the owner's uid (901) while Pia is signed in, so it shows someone
        // else's moment; the same intent is reused when the owner opens it later.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DynamicDetailActivity.class)
                .putExtra("param_feed_id", "5001").putExtra("param_user_id", "901").putExtra("param_resource_id", "v5001")
                .putExtra("param_resource_type", FeedBO.FeedType.SHORT_VIDEO.ordinal());
        DynamicDetailActivity page = Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
        TextView desc = page.findViewById(R.id.txt_short_vid_desc);
        // The supplier returns the view only once its text holds the stored title, so waitFor
        // keeps polling until the video has loaded from the server.
        assertNotNull(waitFor(() -> desc.getText().toString().contains("sunset run") ? desc : null));
        assertNotNull("the comments open", waitFor(() -> page.getSupportFragmentManager().findFragmentById(R.id.layout_comment_like)));
        // The page is only a non-null marker here, returned once the empty-comments layout is
        // shown.
        assertNotNull("no comment yet", waitFor(() -> page.findViewById(R.id.layout_be_first_comment).isShown() ? page : null));
        com.cmcm.Finger.check(page);

        ((EditText) page.findViewById(R.id.tv_input)).setText("lovely colours");
        com.cmcm.Finger.press(page.findViewById(R.id.tv_send_button));
        // The filter accepts any row, so the assertions that follow are what tie it to Pia, this
        // feed and the typed text.
        JSONObject row = waitFor(() -> server.store.first("comments", c -> true));
        // The latest toast goes into the failure message so that a refused send shows the app's
        // own reason.
        assertNotNull("the comment reaches the server (last toast: " + ShadowToast.getTextOfLatestToast() + ")", row);
        assertEquals("5001", row.getString("feed_id"));
        assertEquals("902", row.getString("uid"));
        assertEquals("lovely colours", row.getString("content"));
        com.cmcm.Finger.press(page.findViewById(R.id.iv_praise));
        JSONObject like = waitFor(() -> server.store.first("likes", l -> true));
        assertNotNull("the like reaches the server", like);
        assertEquals("5001", like.getString("feed_id"));
        assertEquals("902", like.getString("uid"));

        // the owner opens the moment: its comment tab counts the comment the server lists
        signIn("901", "Ola");
        Activity again = Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
        // The tab label is the comments string, a space, then the count, so one stored comment
        // gives the comments string followed by " 1"; findText needs this exact whole text.
        String counted = again.getString(R.string.comments) + " 1";
        View shown = waitFor(() -> findText(again.getWindow().getDecorView(), counted));
        assertNotNull("the comment is counted", shown);
        // findText ignores visibility, so a matching but hidden label would still be found; this
        // checks that the label is actually on screen.
        assertTrue(shown.isShown());
        assertNotNull("the like is counted", waitFor(() -> findText(again.getWindow().getDecorView(), again.getString(R.string.likes) + " 1")));
        ListView likers = again.findViewById(R.id.list_likes); // its first row is the load-more header
        // The row is built straight from the adapter at position 1, so the check does not depend
        // on the list having laid its rows out.
        assertNotNull("the liker is listed", findText(likers.getAdapter().getView(1, null, likers), "Pia"));
        com.cmcm.Finger.check(again);

        // and finds it among the comment notices
        Intent notices = new Intent(RuntimeEnvironment.getApplication(), NoticeListActivity.class)
                .putExtra("type", VideoShortActivity.TAG.MESSAGE_COMMENT.toString());
        Activity list = Robolectric.buildActivity(NoticeListActivity.class, notices).setup().get();
        assertNotNull("the notice lists the comment", waitFor(() -> findText(list.getWindow().getDecorView(), "lovely colours")));
        // Run without waiting because the comment row has already appeared by now; it looks for
        // the age label as it would read when formatted with "0".
        assertNull("Pia keeps no birthday: no age", findText(list.getWindow().getDecorView(), list.getString(R.string.notice_tag_type_0_age, "0")));
        com.cmcm.Finger.check(list);
        // Copies the comment-notice intent and replaces only its type extra.
        Activity likes = Robolectric.buildActivity(NoticeListActivity.class, new Intent(notices)
                .putExtra("type", VideoShortActivity.TAG.MESSAGE_LIKES.toString())).setup().get();
        assertNotNull("the like notice names the liker", waitFor(() -> findText(likes.getWindow().getDecorView(), "Pia")));
        com.cmcm.Finger.check(likes);

        // the notices page opens on the comments, with the likes counted on their tab until it is opened
        Intent box = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class)
                .putExtra("unread_comment_count", 1L).putExtra("unread_like_count", 1L);
        NoticeActivity tabs = Robolectric.buildActivity(NoticeActivity.class, box).setup().get();
        assertNotNull("the comment is listed", waitFor(() -> findText(tabs.getWindow().getDecorView(), "lovely colours")));
        com.cmcm.Finger.check(tabs);
        TextView likeBadge = tabs.findViewById(R.id.like_unread_num);
        assertEquals(View.VISIBLE, likeBadge.getVisibility());
        assertEquals("1", likeBadge.getText().toString());
        com.cmcm.Finger.press(tabs.findViewById(R.id.like_layout));
        // Gives the tab press a second of main-looper time to switch pages before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Item 1 is the second page, the likes, since the page opened on the comments.
        assertEquals(1, ((android.support.v4.view.ViewPager) tabs.findViewById(R.id.notice_viewpager)).getCurrentItem());
        assertEquals(View.GONE, likeBadge.getVisibility());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.like_line).getVisibility());
    }

    @Test
    public void aLikeTheServerRefusesIsTakenBack() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        signIn("921", "Uma");
        server.store.insert("videos", new JSONObject().put("feed_id", "5201").put("vid", "v5201").put("uid", "921")
                .put("title", "hill run").put("video_url", "http://127.0.0.1/h.mp4").put("image_url", "http://127.0.0.1/h.jpg")
                .put("width", 720).put("height", 1280).put("duration", 5).put("privacy", "0").put("add_time", 1700000000L));
        signIn("922", "Vic");
        // The token no longer matches the "tok922" that signIn stored for this account, so the
        // server refuses the like.
        SessionManager.getInstance().setToken("expired922"); // the session ran out on the server
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DynamicDetailActivity.class)
                .putExtra("param_feed_id", "5201").putExtra("param_user_id", "921").putExtra("param_resource_id", "v5201")
                .putExtra("param_resource_type", FeedBO.FeedType.SHORT_VIDEO.ordinal());
        DynamicDetailActivity page = Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
        assertNotNull(waitFor(() -> page.getSupportFragmentManager().findFragmentById(R.id.layout_comment_like)));
        com.cmcm.Finger.press(page.findViewById(R.id.iv_praise));
        String failed = page.getString(R.string.connect_failure);
        // Passes once the latest toast equals the connection-failure string.
        assertNotNull("the like is taken back with a toast", waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()) ? failed : null));
        // Scoped to feed 5201, so likes stored by other tests do not count against this one.
        assertTrue(server.store.select("likes", l -> "5201".equals(l.optString("feed_id"))).isEmpty());
    }

    @Test
    public void aMentionIsAmongTheNamedUsersNotices() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        signIn("931", "Ria");
        signIn("932", "Sam");
        // The birthday is added to the row that first returns, and the age check at the end
        // expects the server to report it.
        server.store.first("accounts", a -> "932".equals(a.optString("uid"))).put("birthday", "2000-01-01"); // as his profile keeps it
        // Sam's video names Ria, as the publish request sends and stores it (at_user: [{uid, name}])
        server.store.insert("videos", new JSONObject().put("feed_id", "5301").put("vid", "v5301").put("uid", "932")
                .put("title", "with @Ria at the pier").put("video_url", "http://127.0.0.1/p.mp4").put("image_url", "http://127.0.0.1/p.jpg")
                .put("privacy", "0").put("add_time", 1700000000L)
                .put("at_user", new org.json.JSONArray().put(new JSONObject().put("uid", "931").put("name", "Ria")).toString()));
        Intent at = new Intent(RuntimeEnvironment.getApplication(), NoticeListActivity.class)
                .putExtra("type", VideoShortActivity.TAG.MESSAGE_AT.toString());
        // Sam signed in last, so this list is the author's own mention notices.
        Activity own = Robolectric.buildActivity(NoticeListActivity.class, at).setup().get();
        // With 10 tries this waits roughly two seconds (100 ms of looper time and 100 ms of sleep
        // per try) and then returns null, which is the expected outcome here.
        assertNull("not in the author's own notices", waitFor(() -> findText(own.getWindow().getDecorView(), "Sam"), 10));
        signIn("931", "Ria");
        Activity list = Robolectric.buildActivity(NoticeListActivity.class, at).setup().get();
        assertNotNull("the notice names the author", waitFor(() -> findText(list.getWindow().getDecorView(), "Sam")));
        assertNotNull(findText(list.getWindow().getDecorView(), "with @Ria at the pier"));
        // Whole years from the stored birthday to today, e.g. 24 on 2024-06-15; the label is
        // formatted with this number as text.
        String age = String.valueOf(java.time.Period.between(java.time.LocalDate.of(2000, 1, 1), java.time.LocalDate.now()).getYears());
        assertNotNull("Sam's age", findText(list.getWindow().getDecorView(), list.getString(R.string.notice_tag_type_0_age, age)));
        com.cmcm.Finger.check(list);
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // Removing it here lets the next test's start register it again without it already being
        // on the bus.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Searches depth first and returns the first TextView whose whole text equals the given text,
     * or null if there is none. EditTexts are skipped so that typed input never counts as shown
     * text. Visibility is not checked.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls up to 100 times, which is about 20 seconds in the worst case.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        return waitFor(value, 100);
    }

    /**
     * Each try first advances the main looper by 100 ms so that posted work and layout run, then
     * asks the supplier. The loop stops at the first non-null value. If all tries give null, null
     * is returned, and callers use assertNull or assertNotNull on that result.
     */
    static <T> T waitFor(Supplier<T> value, int tries) throws InterruptedException {
        T result = null;
        for (int i = 0; i < tries && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets lists lay out (a frame)
            result = value.get();
            if (result == null) {
                // The real sleep happens only after a miss and gives the server's threads time to
                // answer, which looper time alone does not.
                Thread.sleep(100);
            }
        }
        return result;
    }
}

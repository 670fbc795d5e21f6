package com.cmcm.dynamic.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/** A moment's detail page: it loads the video by its ids; a comment typed there is stored, counted for the owner and listed among the owner's notices; a like is stored and the owner sees who liked. */
@RunWith(RobolectricTestRunner.class)
public class MomentCommentTest {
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

    private static void signIn(String uid, String name) throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid).put("nickname", name));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = name;
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    @Test
    public void commentIsStoredAndListed() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        signIn("901", "Ola");
        // Ola's published video, as the publish request stores it
        server.store.insert("videos", new JSONObject().put("feed_id", "5001").put("vid", "v5001").put("uid", "901")
                .put("title", "sunset run").put("video_url", "http://127.0.0.1/v.mp4").put("image_url", "http://127.0.0.1/v.jpg")
                .put("width", 720).put("height", 1280).put("duration", 5).put("privacy", "0").put("add_time", 1700000000L));
        signIn("902", "Pia");

        Intent open = new Intent(RuntimeEnvironment.getApplication(), DynamicDetailActivity.class)
                .putExtra("param_feed_id", "5001").putExtra("param_user_id", "901").putExtra("param_resource_id", "v5001")
                .putExtra("param_resource_type", FeedBO.FeedType.SHORT_VIDEO.ordinal());
        DynamicDetailActivity page = Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
        TextView desc = page.findViewById(R.id.txt_short_vid_desc);
        assertNotNull(waitFor(() -> desc.getText().toString().contains("sunset run") ? desc : null));
        assertNotNull("the comments open", waitFor(() -> page.getSupportFragmentManager().findFragmentById(R.id.layout_comment_like)));

        ((EditText) page.findViewById(R.id.tv_input)).setText("lovely colours");
        page.findViewById(R.id.tv_send_button).performClick();
        JSONObject row = waitFor(() -> server.store.first("comments", c -> true));
        assertNotNull("the comment reaches the server (last toast: " + ShadowToast.getTextOfLatestToast() + ")", row);
        assertEquals("5001", row.getString("feed_id"));
        assertEquals("902", row.getString("uid"));
        assertEquals("lovely colours", row.getString("content"));

        // the owner opens the moment: its comment tab counts the comment the server lists
        signIn("901", "Ola");
        Activity again = Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
        String counted = again.getString(R.string.comments) + " 1";
        View shown = waitFor(() -> findText(again.getWindow().getDecorView(), counted));
        assertNotNull("the comment is counted", shown);
        assertTrue(shown.isShown());

        // and finds it among the comment notices
        Intent notices = new Intent(RuntimeEnvironment.getApplication(), NoticeListActivity.class)
                .putExtra("type", VideoShortActivity.TAG.MESSAGE_COMMENT.toString());
        Activity list = Robolectric.buildActivity(NoticeListActivity.class, notices).setup().get();
        assertNotNull("the notice lists the comment", waitFor(() -> findText(list.getWindow().getDecorView(), "lovely colours")));
    }

    @Test
    public void likeIsStoredAndTheOwnerSeesIt() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        signIn("911", "Ona");
        server.store.insert("videos", new JSONObject().put("feed_id", "5101").put("vid", "v5101").put("uid", "911")
                .put("title", "street jump").put("video_url", "http://127.0.0.1/w.mp4").put("image_url", "http://127.0.0.1/w.jpg")
                .put("width", 720).put("height", 1280).put("duration", 5).put("privacy", "0").put("add_time", 1700000000L));
        signIn("912", "Tao");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DynamicDetailActivity.class)
                .putExtra("param_feed_id", "5101").putExtra("param_user_id", "911").putExtra("param_resource_id", "v5101")
                .putExtra("param_resource_type", FeedBO.FeedType.SHORT_VIDEO.ordinal());
        DynamicDetailActivity page = Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
        assertNotNull(waitFor(() -> page.getSupportFragmentManager().findFragmentById(R.id.layout_comment_like)));
        page.findViewById(R.id.iv_praise).performClick();
        JSONObject like = waitFor(() -> server.store.first("likes", l -> true));
        assertNotNull("the like reaches the server (last toast: " + ShadowToast.getTextOfLatestToast() + ")", like);
        assertEquals("5101", like.getString("feed_id"));
        assertEquals("912", like.getString("uid"));
        ((EditText) page.findViewById(R.id.tv_input)).setText("great jump");
        page.findViewById(R.id.tv_send_button).performClick();
        assertNotNull(waitFor(() -> server.store.first("comments", c -> "5101".equals(c.optString("feed_id")))));

        // the owner's moment lists who liked it
        signIn("911", "Ona");
        Activity again = Robolectric.buildActivity(DynamicDetailActivity.class, open).setup().get();
        assertNotNull("the liker is listed", waitFor(() -> findText(again.getWindow().getDecorView(), "Tao")));

        // the owner's notices open on the comments, with the likes counted on their tab until it is opened
        Intent notices = new Intent(RuntimeEnvironment.getApplication(), NoticeActivity.class)
                .putExtra("unread_comment_count", 1L).putExtra("unread_like_count", 1L);
        NoticeActivity box = Robolectric.buildActivity(NoticeActivity.class, notices).setup().get();
        assertNotNull("the comment notice is listed", waitFor(() -> findText(box.getWindow().getDecorView(), "great jump")));
        TextView likeBadge = box.findViewById(R.id.like_unread_num);
        assertEquals(View.VISIBLE, likeBadge.getVisibility());
        assertEquals("1", likeBadge.getText().toString());
        box.findViewById(R.id.like_layout).performClick();
        waitFor(() -> likeBadge.getVisibility() == View.GONE ? likeBadge : null);
        assertEquals(1, ((android.support.v4.view.ViewPager) box.findViewById(R.id.notice_viewpager)).getCurrentItem());
        assertEquals(View.GONE, likeBadge.getVisibility());
        assertEquals(View.VISIBLE, box.findViewById(R.id.like_line).getVisibility());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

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

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets lists lay out (a frame)
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

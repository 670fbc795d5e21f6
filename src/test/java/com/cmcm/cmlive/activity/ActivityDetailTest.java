/*
 * Seeds a topic "7" made by user 802 with a count of 2, plus three videos of which only the first
 * two belong to that topic, then signs in user 801 and opens ActivityDetailActivity for it. The
 * test polls the page's own fields until the creator's info has arrived and loading has stopped.
 * It then checks the header texts and the cards stored in HomePageDataMgr under the page's key,
 * which must hold only the topic's two videos. Last, the record button must open a
 * LiveChoiceDialog.
 */
package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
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

import java.time.Duration;
import java.util.ArrayList;

import standin.server.StandInServer;

/** A topic's page: its title, creator and video count in the header, and the topic's videos (not others) listed. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDetailTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        // Port 0 lets the system pick a free port.
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void topicPageShowsItsCreatorAndItsVideos() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "801").put("token", "tok801").put("nickname", "Ann"));
        server.store.insert("accounts", new JSONObject().put("uid", "802").put("token", "tok802").put("nickname", "Mia"));
        // "num" is the count the header shows as joined, and "uid" names the creator shown as Mia.
        server.store.insert("activities", new JSONObject().put("id", "7").put("title", "sunset run").put("desc", "run at dusk")
                .put("num", 2).put("uid", "802"));
        // Videos 1 and 2 get activity "7" and video 3 gets "8", so two cards are expected.
        for (int i = 1; i <= 3; i++) {
            server.store.insert("videos", new JSONObject().put("feed_id", "f" + i).put("vid", "v" + i).put("uid", "802")
                    .put("title", "clip " + i).put("video_url", "http://127.0.0.1/upload/file/v" + i + ".mp4")
                    .put("image_url", "").put("add_time", i).put("activity", i < 3 ? "7" : "8"));
        }
        AccountInfo account = new AccountInfo();
        account.uid = "801";
        // 104 is the same login type the block list test sets for a phone log-in.
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok801");

        Intent intent = new Intent(RuntimeEnvironment.application, ActivityDetailActivity.class).putExtra("community_id", "7");
        ActivityDetailActivity page = Robolectric.buildActivity(ActivityDetailActivity.class, intent).setup().get();
        // Waits up to fifty rounds of 100 ms, until the creator is loaded and no page of videos is
        // still loading.
        for (int i = 0; i < 50 && (page.userInfo == null || page.loadingMore); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Runs what the last response posted before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sunset run", ((TextView) page.findViewById(R.id.txt_name)).getText().toString());
        assertEquals(page.getString(R.string.activity_create_by, "Mia"), page.headerLayout.createNameText.getText().toString());
        assertEquals(page.getString(R.string.activity_join, "2"), page.headerLayout.joinText.getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.no_network).getVisibility());
        // Cards are kept in the shared data manager under this page's own key, not in the view.
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, page.pageKey);
        assertNotNull(cards);
        // Two, not three: the video of topic 8 must be left out.
        assertEquals(2, cards.size());
        assertFalse(page.loadingMore);
        com.cmcm.Finger.check(page);

        // its record button offers to shoot a video for the topic
        com.cmcm.Finger.press(page.findViewById(R.id.video_tag_record));
        android.app.Dialog choice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // On failure, the message names whatever dialog did show.
        assertTrue(String.valueOf(choice), choice instanceof com.cmcm.cmlive.activity.dialog.LiveChoiceDialog);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the choices show 200 ms after the sheet
        com.cmcm.Finger.check(choice);
    }
}

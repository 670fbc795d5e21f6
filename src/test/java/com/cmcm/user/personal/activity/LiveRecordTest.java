/*
 * Opens a host's live record page with page type 2 and an AccountInfo extra, after seeding two
 * lives for the host and one for another user through LiveListsTest.storeLive. The test checks
 * which titles are listed. It then taps the replay, answers the mobile-data dialog, and opens the
 * player with that video. Inside the player it shares to a package registered as installed and
 * checks the sent text. A user with no lives finally gets the no-record view with its progress
 * hidden.
 */
package com.cmcm.user.personal.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.fragment.CMVideoPlayerActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cmcm.shorts.R;
import com.cmcm.user.LiveListsTest;
import com.cmcm.user.account.AccountInfo;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.server.StandInServer;

/**
 * A host's live records (the replay list a profile opens): on air and ended, a tap opens the player after the mobile-data
 * question, and the room's share hands the live's address to other apps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the room blurs its cover bitmap
public class LiveRecordTest {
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
    public void recordsListedAndATapOpensThePlayer() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "7701").put("nickname", "Lia"));
        server.store.insert("accounts", new JSONObject().put("uid", "7702").put("nickname", "Oz"));
        // R1 and R2 belong to host 7701 and R3 to 7702, so the list should hold exactly R1 and R2.
        LiveListsTest.storeLive(server, "R1", "7701", "sunday replay", 2, 40, now - 86400, "India", 28.6, 77.2);
        LiveListsTest.storeLive(server, "R2", "7701", "on air now", 1, 3, now - 60, "India", 28.6, 77.2);
        LiveListsTest.storeLive(server, "R3", "7702", "someone else", 2, 9, now - 60, "India", 28.6, 77.2);

        AccountInfo host = new AccountInfo();
        host.uid = "7701";
        host.nickName = "Lia";
        // as the profile header's "replays" does (LiveRecordActivity.start)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveRecordActivity.class)
                .putExtra("key_page_type", 2).putExtra("key_account", host);
        LiveRecordActivity page = Robolectric.buildActivity(LiveRecordActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) page.findViewById(R.id.list_live_record)).getRefreshableView();
        // The adapter count includes header and footer views, so those are added to the two
        // expected rows.
        LiveListsTest.waitFor("Lia's two records show", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 2
                + list.getHeaderViewsCount() + list.getFooterViewsCount());
        java.util.List<String> titles = new java.util.ArrayList<>();
        // Walks only the data positions between headers and footers, building each row with a null
        // convertView so titles are read whether or not the row is laid out.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_title)).getText().toString());
        }
        // Sorting makes the check independent of list order, and R3's title must be absent.
        assertEquals(java.util.List.of("on air now", "sunday replay"), titles.stream().sorted().toList());

        // a tap on the replay opens the player on it (the video itself plays in the native player)
        Finger.check(page);
        android.view.View rowView = null;
        // Scans the rows on screen, so this relies on the replay row being laid out; rowView ends
        // as the last child whose title matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.txt_title);
            rowView = title != null && "sunday replay".equals(title.getText().toString()) ? list.getChildAt(i) : rowView;
        }
        Finger.press(rowView.findViewById(R.id.layout_item_live_record));
        // on mobile data the page asks first; the user chooses to watch
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.Dialog ask = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        Finger.check(ask);
        Finger.press(ask.findViewById(R.id.txt_watch));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(CMVideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        // The player intent carries a VideoDataInfo whose videoId must be R1, the tapped replay.
        assertEquals("R1", ((VideoDataInfo) next.getParcelableExtra("extra_video_info")).videoId);
        assertEquals("sunday replay", ((TextView) rowView.findViewById(R.id.txt_title)).getText().toString());

        // in its room, the share to LINE (on this phone) hands it the live's address from the server
        CMVideoPlayerActivity player = Robolectric.buildActivity(CMVideoPlayerActivity.class, next).setup().get();
        android.content.pm.PackageInfo line = new android.content.pm.PackageInfo();
        line.packageName = "jp.naver.line.android";
        // Registering the package as installed lets the share panel offer it.
        shadowOf(player.getPackageManager()).installPackage(line);
        // Two seconds of looper time let the room's start-up work run before its views are used.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        android.view.View room = player.mCurrentFragment.chatFragment.getView();
        LiveListsTest.waitFor("the replay's feed, which the share sends", () -> player.mCurrentFragment.chatFragment.feed != null);
        Finger.press(room.findViewById(R.id.chat_share_command));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Finger.check(player, R.id.chat_msg_blank_row);
        // The label string is found in the room's views, and its parent is pressed as the share
        // option.
        Finger.press((android.view.View) com.cmcm.letter.MsgTestSupport.find(room, player.getString(R.string.line)).getParent());
        Intent send = shadowOf(player).getNextStartedActivity();
        // Activities the room started earlier are queued first, so they are drained until the
        // ACTION_SEND intent appears.
        while (!Intent.ACTION_SEND.equals(send.getAction())) {
            send = shadowOf(player).getNextStartedActivity(); // what the room opened as it started
        }
        // The send intent is aimed at the registered package only.
        assertEquals("jp.naver.line.android", send.getPackage());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must hold the server's live-share address for R1.
        assertTrue(text, text.contains(System.getProperty("shorts.server.url") + "/share/live?id=R1"));

        // someone who never went live: the page says so
        AccountInfo newcomer = new AccountInfo();
        // No lives were stored for uid 7703, so its list loads empty.
        newcomer.uid = "7703";
        LiveRecordActivity empty = Robolectric.buildActivity(LiveRecordActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                LiveRecordActivity.class).putExtra("key_page_type", 2).putExtra("key_account", newcomer)).setup().get();
        LiveListsTest.waitFor("the no-record view", () -> empty.findViewById(R.id.layout_no_record).getVisibility() == android.view.View.VISIBLE);
        Finger.check(empty);
        // Once the load ends, the progress view must be gone and not merely hidden.
        assertEquals(android.view.View.GONE, empty.findViewById(R.id.progress_live_record).getVisibility());
    }
}

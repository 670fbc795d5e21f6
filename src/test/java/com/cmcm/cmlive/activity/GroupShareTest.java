package com.cmcm.cmlive.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.app.infoc.MainJobService;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.data.database2.GroupMsgManager;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.shorts.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import standin.server.StandInServer;

/**
 * Sharing a video into a group: the user's groups are listed; picking one uploads the video and sends it as a group
 * message through the IM SDK; the other member finds it in the group's chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class GroupShareTest {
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

    private static String write(File file) throws Exception {
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
        return file.getPath();
    }

    @Test
    public void pickAGroupAndShare() throws Exception {
        String ivo = account(server, "Ivo");
        String jan = account(server, "Jan");
        signIn(ivo, "Ivo");
        int[] created = new int[1];
        GroupPresenter.createGroup(Collections.singletonList(jan), (code, obj) -> created[0] = code);
        waitFor(() -> created[0] != 0);
        String name = server.store.table("groups").get(0).getString("name");
        String gid = server.store.table("groups").get(0).getString("gid");
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types
        ConnectionManager.getInstance().connect(); // as the log-in does
        waitFor(() -> ConnectionManager.getInstance().isConnected());

        VideoDataInfo video = new VideoDataInfo();
        video.videoId = "v77";
        video.captureUrl = "http://cdn.example/v77.jpg";
        // the video on the phone (type 9 shares the file at shareUrl) and its cover
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        video.shareUrl = write(new File(dir, "v77.mp4"));
        video.coverPath = write(new File(dir, "v77.jpg"));
        // what the device's media player reads from the video: 9 s long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.shareUrl), new ShadowMediaPlayer.MediaInfo(9000, 0));
        // nothing in the app starts this screen (the player shows the same fragment in place): started by its intent
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        GroupShareSelectActivity.start(player, video, 9, 0);
        GroupShareSelectActivity share = Robolectric.buildActivity(GroupShareSelectActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        ListView groups = share.findViewById(R.id.select_fam_list);
        waitFor(() -> shows(groups, name));

        com.cmcm.Finger.check(share);
        com.cmcm.Finger.press(groups.getChildAt(0));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(share.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
        assertEquals("the video went up before the IM send", 1,
                server.store.select("uploads", u -> u.optString("path").endsWith(".mp4")).size());
        assertTrue(share.isFinishing());

        // Jan signs in and connects: the shared video is in the group's chat (its stored messages, which the chat lists).
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseIfIdle();
        signIn(jan, "Jan");
        ConnectionManager.getInstance().disconnect(RuntimeEnvironment.getApplication());
        ConnectionManager.getInstance().connect();
        waitFor(() -> GroupMsgManager.getInstance().queryMessages(gid, -1, 10, 0).msgList.stream()
                .anyMatch(m -> m.type == 1048593 && m.sendOrReceive == 2));
    }
}

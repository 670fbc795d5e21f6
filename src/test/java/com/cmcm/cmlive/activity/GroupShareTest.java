package com.cmcm.cmlive.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.shorts.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.server.StandInServer;

/**
 * Sharing a video into a group: the user's groups are listed; picking one sends the video as a group message through
 * the IM SDK, whose stand-in refuses every send, so the app reports the failure and stays on the list.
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

    @Test
    public void pickAGroupAndShare() throws Exception {
        String ivo = account(server, "Ivo");
        String jan = account(server, "Jan");
        signIn(ivo, "Ivo");
        int[] created = new int[1];
        GroupPresenter.createGroup(Collections.singletonList(jan), (code, obj) -> created[0] = code);
        waitFor(() -> created[0] != 0);
        String name = server.store.table("groups").get(0).getString("name");

        VideoDataInfo video = new VideoDataInfo();
        video.videoId = "v77";
        video.captureUrl = "http://cdn.example/v77.jpg";
        video.shareUrl = "http://cdn.example/v77.mp4";
        // nothing in the app starts this screen (the player shows the same fragment in place): started by its intent
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        GroupShareSelectActivity.start(player, video, 9, 0);
        GroupShareSelectActivity share = Robolectric.buildActivity(GroupShareSelectActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        ListView groups = share.findViewById(R.id.select_fam_list);
        waitFor(() -> shows(groups, name));

        groups.getChildAt(0).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(share.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
        assertFalse("stays on the list to try again", share.isFinishing());
    }
}

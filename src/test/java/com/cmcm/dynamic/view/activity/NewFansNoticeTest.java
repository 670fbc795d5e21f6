package com.cmcm.dynamic.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.app.infoc.MainJobService;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.dialog.FollowCommonManager;


import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/** A follow reaches the followed user's app as a greeting, and the follower shows in that user's new-fans list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class NewFansNoticeTest {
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
    public void aNewFollowerIsInTheNewFansList() throws Exception {
        String uma = account(server, "Uma");
        String vic = account(server, "Vic");
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types

        // Uma follows Vic
        signIn(uma, "Uma");
        FollowCommonManager.follow(vic, true, null);
        waitFor(() -> !server.store.select("follows", f -> f.optString("uid").equals(uma)).isEmpty());

        // Vic signs in, connects to the IM as the log-in does, and opens the new fans
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).releaseIfIdle(); // Uma's log-out does
        signIn(vic, "Vic");
        ConnectionManager.getInstance().connect();
        waitFor(() -> server.store.select("letters", r -> !r.optBoolean("delivered")).isEmpty());
        Intent intent = new Intent().putExtra("type", VideoShortActivity.TAG.MESSAGE_FANS.toString());
        NoticeListActivity fans = Robolectric.buildActivity(NoticeListActivity.class, intent).setup().get();
        waitFor(() -> shows(fans.findViewById(R.id.like_list), "Uma"));
        assertFalse("no empty note above the fans", shows(fans.getWindow().getDecorView(), fans.getString(R.string.notice_no_new_fans)));
        com.cmcm.Finger.check(fans);
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

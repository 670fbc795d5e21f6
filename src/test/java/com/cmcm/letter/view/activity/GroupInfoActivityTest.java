package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;

import android.content.Intent;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import standin.server.StandInServer;

/** A group's info page, opened by someone not in it, shows the group the server holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class GroupInfoActivityTest {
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
    public void infoPageShowsGroup() throws Exception {
        String ada = account(server, "Ada");
        String bo = account(server, "Bo");
        String cy = account(server, "Cy");
        signIn(ada, "Ada");
        int[] result = new int[1];
        GroupPresenter.createGroup(Collections.singletonList(bo), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        JSONObject group = server.store.table("groups").get(0);

        signIn(cy, "Cy");
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(RuntimeEnvironment.application, GroupInfoActivity.class).putExtra("gid", group.getString("gid")))
                .setup().get();
        waitFor(() -> shows(info.findViewById(R.id.group_info_list), group.optString("name")));
    }
}

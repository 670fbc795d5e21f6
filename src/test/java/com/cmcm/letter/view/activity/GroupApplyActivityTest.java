package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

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

/** Applying to join a group: the page shows the group, and the typed message is stored for its owner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class GroupApplyActivityTest {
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
    public void strangerAppliesToGroup() throws Exception {
        String ada = account(server, "Ada");
        String bo = account(server, "Bo");
        String cy = account(server, "Cy");
        signIn(ada, "Ada");
        int[] result = new int[1];
        GroupPresenter.createGroup(Collections.singletonList(bo), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        JSONObject group = server.store.table("groups").get(0);

        signIn(cy, "Cy");
        GroupApplyActivity apply = Robolectric.buildActivity(GroupApplyActivity.class,
                new Intent(RuntimeEnvironment.application, GroupApplyActivity.class).putExtra("gid", group.getString("gid")))
                .setup().get();
        waitFor(() -> shows(apply.findViewById(R.id.apply_group_name), group.optString("name")));
        ((EditText) apply.findViewById(R.id.apply_group_edit)).setText("let me in\nplease ");
        apply.findViewById(R.id.apply_group_submit).performClick();
        waitFor(() -> server.store.table("group_applies").size() == 1);
        JSONObject row = server.store.table("group_applies").get(0);
        assertEquals(cy, row.getString("uidtoadd"));
        assertEquals("let me in please", row.getString("comment"));
    }
}

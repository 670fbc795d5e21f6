package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.find;
import static com.cmcm.letter.MsgTestSupport.logIn;
import static com.cmcm.letter.MsgTestSupport.noticesOf;
import static com.cmcm.letter.MsgTestSupport.pressQuitOrDismiss;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.app.infoc.MainJobService;
import com.cmcm.Finger;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import de.greenrobot.event.EventBus;
import org.junit.After;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.database2.GroupNoticeManager;
import com.cmcm.letter.util.ConnectionManager;
import com.cmcm.shorts.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
import java.util.stream.IntStream;

import standin.server.StandInServer;

/**
 * Applying to join a group: the page shows the group, the typed message is stored for its owner and reaches her by the
 * IM as a group notice, and the owner's agreeing in the group notices makes the applicant a member.
 */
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
    public void strangerAppliesOwnerAgrees() throws Exception {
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
        com.cmcm.Finger.check(apply);
        ((EditText) apply.findViewById(R.id.apply_group_edit)).setText("let me in\nplease ");
        com.cmcm.Finger.press(apply.findViewById(R.id.apply_group_submit));
        waitFor(() -> server.store.table("group_applies").size() == 1);
        JSONObject row = server.store.table("group_applies").get(0);
        assertEquals(cy, row.getString("uidtoadd"));
        assertEquals("let me in please", row.getString("comment"));

        // The owner signs in and connects to the IM, as the log-in does: the application arrives as a group notice, shown
        // in the group notices screen, where she agrees: Cy becomes a member.
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types
        MyFamNoticeActivity notices = noticesOf(ada, "Ada", 3);
        View list = notices.findViewById(R.id.list_group_notice);
        waitFor(() -> shows(list, "Cy wants to join " + group.optString("name") + ": let me in please"));
        waitFor(() -> list.findViewById(R.id.txt_request_agree) != null && list.findViewById(R.id.txt_request_agree).isShown());
        com.cmcm.Finger.check(notices);
        com.cmcm.Finger.press(list.findViewById(R.id.txt_request_agree));
        waitFor(() -> server.store.table("group_applies").isEmpty());
        assertTrue(group.getJSONArray("members").toString().contains(cy));
        waitFor(() -> list.findViewById(R.id.txt_admin_agreed) != null && list.findViewById(R.id.txt_admin_agreed).isShown());
    }

    /** The owner refuses an application in her group notices: the applicant finds the answer in his. */
    @Test
    public void applicantSeesTheAnswer() throws Exception {
        String eve = account(server, "Eve");
        String fay = account(server, "Fay");
        String gus = account(server, "Gus");
        signIn(eve, "Eve");
        int[] result = new int[1];
        GroupPresenter.createGroup(Collections.singletonList(fay), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        JSONObject group = server.store.select("groups", g -> g.optString("uidowner").equals(eve)).get(0);
        String name = group.getString("name");

        signIn(gus, "Gus");
        GroupApplyActivity apply = Robolectric.buildActivity(GroupApplyActivity.class,
                new Intent(RuntimeEnvironment.application, GroupApplyActivity.class).putExtra("gid", group.getString("gid")))
                .setup().get();
        waitFor(() -> shows(apply.findViewById(R.id.apply_group_name), name));
        ((EditText) apply.findViewById(R.id.apply_group_edit)).setText("hi");
        Finger.press(apply.findViewById(R.id.apply_group_submit));
        waitFor(() -> server.store.first("group_applies", r -> r.optString("uidtoadd").equals(gus)) != null);

        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types
        MyFamNoticeActivity notices = noticesOf(eve, "Eve", 3);
        View list = notices.findViewById(R.id.list_group_notice);
        waitFor(() -> list.findViewById(R.id.txt_request_refuse) != null && list.findViewById(R.id.txt_request_refuse).isShown());
        Finger.press(list.findViewById(R.id.txt_request_refuse));
        waitFor(() -> server.store.first("group_applies", r -> r.optString("uidtoadd").equals(gus)) == null);

        MyFamNoticeActivity gusNotices = noticesOf(gus, "Gus", 5);
        String refused = gusNotices.getString(R.string.you_are_refused_become_group_member, name);
        waitFor(() -> shows(gusNotices.findViewById(R.id.list_group_notice), refused));
        Finger.check(gusNotices);
        // the answer is stored once and shown once
        assertEquals(1, GroupNoticeManager.getInstance().getNotices(20, 0).msgList.stream().filter(m -> m.type == 5).count());
        ListView rows = ((PullToRefreshListView) gusNotices.findViewById(R.id.list_group_notice)).getRefreshableView();
        assertEquals(1, IntStream.range(0, rows.getChildCount()).filter(i -> find(rows.getChildAt(i), refused) != null).count());
        // logged in again at once, the IM connects twice with his one token: one connection stays fetching
        logIn(gus, "Gus");
        logIn(gus, "Gus");
        waitFor(() -> ConnectionManager.getInstance().isConnected());
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("rong-im")).count() == 1);

        // the owner dismisses the group from its info page: it is gone (the class's other test finds only its own)
        signIn(eve, "Eve");
        pressQuitOrDismiss(Robolectric.buildActivity(GroupInfoActivity.class, new Intent(RuntimeEnvironment.application,
                GroupInfoActivity.class).putExtra("gid", group.getString("gid"))).setup().get());
        waitFor(() -> server.store.table("groups").stream().noneMatch(g -> g.optString("uidowner").equals(eve)));
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

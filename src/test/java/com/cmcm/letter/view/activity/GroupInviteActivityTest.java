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
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.infoc.MainJobService;
import com.cmcm.Finger;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.util.ConnectionManager;

import static org.robolectric.Shadows.shadowOf;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.data.database2.GroupNoticeManager;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import de.greenrobot.event.EventBus;
import org.junit.After;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/** A new group from the invite page: the users followed, picked on the following tab, and a follower picked on the followers tab become members. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class GroupInviteActivityTest {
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
    public void pickedFollowedUsersAndFollowerJoinNewGroup() throws Exception {
        String ada = account(server, "Ada");
        String dee = account(server, "Dee");
        String bo = account(server, "Bo");
        String cy = account(server, "Cy");
        // what /follow stores: Dee follows Ada, Ada follows Bo and Cy
        server.store.insert("follows", new JSONObject().put("uid", dee).put("follow_uid", ada));
        for (String followed : new String[]{bo, cy}) {
            server.store.insert("follows", new JSONObject().put("uid", ada).put("follow_uid", followed));
        }
        signIn(ada, "Ada");
        GroupDetailBo group = new GroupDetailBo(); // what MyFamAct's create button hands over
        group.maxNumber = 100;
        GroupInviteActivity invite = Robolectric.buildActivity(GroupInviteActivity.class,
                new Intent(RuntimeEnvironment.application, GroupInviteActivity.class).putExtra("group", group)).setup().get();
        View root = invite.findViewById(R.id.group_invite_viewpager);
        com.cmcm.Finger.press(invite.findViewById(R.id.group_left_layout));
        waitFor(() -> shows(root, "Bo") && shows(root, "Cy"));
        com.cmcm.Finger.check(invite);
        for (String name : new String[]{"Bo", "Cy"}) {
            com.cmcm.Finger.press(((View) find(root, name).getParent()).findViewById(R.id.member_check_in));
        }
        com.cmcm.Finger.press(invite.findViewById(R.id.group_right_layout));
        for (int i = 0; i < 50; i++) { // the page slides in frame by frame: the host draws no frames, so step each one
            root.computeScroll();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
        }
        waitFor(() -> shows(root, "Dee"));
        com.cmcm.Finger.press(((View) find(root, "Dee").getParent()).findViewById(R.id.member_check_in));
        com.cmcm.Finger.press(invite.findViewById(R.id.group_invite_btn));
        waitFor(() -> server.store.table("groups").size() == 1);
        JSONArray members = server.store.table("groups").get(0).getJSONArray("members");
        assertEquals(new JSONArray().put(ada).put(bo).put(cy).put(dee).toString(), members.toString());
    }

    /**
     * A member invites a user she follows from the group's info page: the invitation reaches him as a notice, he accepts it
     * there and is a member, and the invitation shows only its result; the inviter finds his answer in her notices.
     */
    @Test
    public void invitedUserAcceptsFromTheNotice() throws Exception {
        String eve = account(server, "Eve");
        String fay = account(server, "Fay");
        String gus = account(server, "Gus");
        server.store.insert("follows", new JSONObject().put("uid", eve).put("follow_uid", gus)); // what /follow stores
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types
        logIn(eve, "Eve");
        int[] result = new int[1];
        com.cmcm.letter.Presenter.GroupPresenter.createGroup(java.util.Collections.singletonList(fay), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        JSONObject group = server.store.select("groups", g -> g.optString("uidowner").equals(eve)).get(0);
        String name = group.getString("name");

        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(RuntimeEnvironment.application, GroupInfoActivity.class).putExtra("gid", group.getString("gid"))).setup().get();
        android.widget.ListView rows = info.findViewById(R.id.group_info_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 2);
        rows.setSelection(2); // scrolled down to the invite row, under the cover and the members
        Finger.idle();
        Finger.press(info.findViewById(R.id.layout_info_invite));
        GroupInviteActivity invite = Robolectric.buildActivity(GroupInviteActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        View root = invite.findViewById(R.id.group_invite_viewpager);
        Finger.press(invite.findViewById(R.id.group_left_layout));
        waitFor(() -> shows(root, "Gus"));
        Finger.press(((View) find(root, "Gus").getParent()).findViewById(R.id.member_check_in));
        Finger.check(invite);
        Finger.press(invite.findViewById(R.id.group_invite_btn));
        waitFor(() -> server.store.first("group_applies", r -> r.optString("uidtoadd").equals(gus)) != null);

        // Gus signs in and connects to the IM, as the log-in does: he accepts in his group notices
        MyFamNoticeActivity notices = noticesOf(gus, "Gus", 6);
        View list = notices.findViewById(R.id.list_group_notice);
        waitFor(() -> shows(list, notices.getString(R.string.someone_invite_you_join_group, "Eve", name)));
        Finger.check(notices);
        Finger.press(list.findViewById(R.id.txt_invite_agree));
        waitFor(() -> {
            synchronized (server.store) { // the server adds him under this lock
                return group.optJSONArray("members").toString().contains(gus);
            }
        });
        // the invitation has turned into its result, there and when he opens his notices again: no Agree / Refuse left
        waitFor(() -> list.findViewById(R.id.txt_myself_agreed) != null && list.findViewById(R.id.txt_myself_agreed).isShown());
        View again = noticesOf(gus, "Gus", 7).findViewById(R.id.list_group_notice);
        waitFor(() -> shows(again, notices.getString(R.string.someone_invite_someone_success, "Eve", notices.getString(R.string.chat_you), name)));
        assertNull(list.findViewById(R.id.txt_invite_agree));
        assertNull(again.findViewById(R.id.txt_invite_agree));

        MyFamNoticeActivity evesNotices = noticesOf(eve, "Eve", 7);
        waitFor(() -> shows(evesNotices.findViewById(R.id.list_group_notice),
                evesNotices.getString(R.string.you_invite_someone_success, "Gus", name)));

        // the owner dismisses the group from its info page: it is gone (the class's other test finds only its own)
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

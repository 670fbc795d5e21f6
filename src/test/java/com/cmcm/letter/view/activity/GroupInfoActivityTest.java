package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.find;
import static com.cmcm.letter.MsgTestSupport.logIn;
import static com.cmcm.letter.MsgTestSupport.noticesOf;
import static com.cmcm.letter.MsgTestSupport.pressQuitOrDismiss;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;

import android.content.Intent;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.app.infoc.MainJobService;
import com.cmcm.Finger;
import com.cmcm.letter.data.DatabaseHelper;
import com.cmcm.letter.data.database2.GroupMsgManager;
import com.cmcm.letter.util.ConnectionManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.view.View;
import android.widget.ListView;

import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.data.database2.GroupNoticeManager;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.After;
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
import de.greenrobot.event.EventBus;

/**
 * A group's info page, opened by someone not in it, shows the group the server holds; a member's "do not disturb" is kept
 * by the server and read back when the page opens again.
 */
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
        com.cmcm.Finger.check(info);
    }

    @Test
    public void memberMutesTheGroupAndFindsItMutedAgain() throws Exception {
        String eve = account(server, "Eve");
        String fox = account(server, "Fox");
        signIn(eve, "Eve");
        int[] result = new int[1];
        GroupPresenter.createGroup(Collections.singletonList(fox), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        String gid = server.store.select("groups", g -> g.optString("uidowner").equals(eve)).get(0).getString("gid");
        Long.parseLong(gid); // the app reads group ids as numbers

        signIn(fox, "Fox");
        Intent open = new Intent(RuntimeEnvironment.application, GroupInfoActivity.class).putExtra("gid", gid);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
        waitFor(() -> muteSwitch(info) != null && Integer.valueOf(0).equals(muteSwitch(info).getTag()));
        com.cmcm.Finger.check(info);
        com.cmcm.Finger.press(muteSwitch(info));
        waitFor(() -> server.store.first("group_prefs", p -> p.optString("uid").equals(fox) && p.optInt("notifymode") == 1) != null);

        GroupInfoActivity again = Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
        waitFor(() -> muteSwitch(again) != null && Integer.valueOf(1).equals(muteSwitch(again).getTag()));
    }

    /**
     * Bo leaves from the group's info page and the owner removes Cy from the member list: neither is listed any more and
     * each finds the notice of it; the owner renames the group and Dee, still a member, sees the new name in its chat.
     */
    @Test
    public void memberLeavesOwnerRemovesAnotherAndRenames() throws Exception {
        String ada = account(server, "Ada");
        String bo = account(server, "Bo");
        String cy = account(server, "Cy");
        String dee = account(server, "Dee");
        signIn(ada, "Ada");
        int[] result = new int[1];
        GroupPresenter.createGroup(java.util.Arrays.asList(bo, cy, dee), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        JSONObject group = server.store.select("groups", g -> g.optString("uidowner").equals(ada)).get(0);
        String gid = group.getString("gid");
        String name = group.getString("name");
        Intent open = new Intent(RuntimeEnvironment.application, GroupInfoActivity.class).putExtra("gid", gid);

        // Bo quits at the foot of the info page
        signIn(bo, "Bo");
        GroupInfoActivity bosPage = Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
        pressQuitOrDismiss(bosPage);
        waitFor(() -> !group.optJSONArray("members").toString().contains(bo));

        // Ada opens the members from her info page and removes Cy
        signIn(ada, "Ada");
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class, open).setup().get();
        waitFor(() -> info.findViewById(R.id.layout_info_member) != null);
        Finger.check(info);
        Finger.press(info.findViewById(R.id.layout_info_member));
        GroupMemeberListActivity members = Robolectric.buildActivity(GroupMemeberListActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        View list = members.findViewById(R.id.group_momber_listview);
        waitFor(() -> shows(list, "Cy") && shows(list, "Dee"));
        assertFalse(shows(list, "Bo"));
        Finger.check(members);
        Finger.press(((View) find(list, "Cy").getParent()).findViewById(R.id.img_member_user_set));
        Dialog manage = ShadowDialog.getLatestDialog();
        Finger.check(manage);
        Finger.press(manage.findViewById(R.id.manage_delete));
        waitFor(() -> !shows(list, "Cy"));
        assertFalse(group.getJSONArray("members").toString().contains(cy));
        assertTrue(shows(list, "Dee"));

        // Ada renames the group from the edit button of her info page
        Finger.press(info.findViewById(R.id.group_info_edit));
        GroupInfoEditActivity edit = Robolectric.buildActivity(GroupInfoEditActivity.class,
                shadowOf(info).getNextStartedActivity()).setup().get();
        EditText nameInput = edit.findViewById(R.id.edit_group_name);
        waitFor(() -> name.contentEquals(nameInput.getText()));
        nameInput.setText("Night owls");
        Finger.check(edit);
        Finger.press(edit.findViewById(R.id.group_edit_save));
        waitFor(() -> "Night owls".equals(group.optString("name")));

        // each connects to the IM, as the log-in does: Bo and Cy find their notices, Dee the line with the new name in the
        // group's chat (the messages the chat lists)
        Robolectric.buildService(MainJobService.class).create(); // registers the IM message types
        MyFamNoticeActivity bosNotices = noticesOf(bo, "Bo", 9);
        waitFor(() -> shows(bosNotices.findViewById(R.id.list_group_notice),
                bosNotices.getString(R.string.leave_group_active_myself, name)));
        Finger.check(bosNotices);
        MyFamNoticeActivity cysNotices = noticesOf(cy, "Cy", 9);
        waitFor(() -> shows(cysNotices.findViewById(R.id.list_group_notice),
                cysNotices.getString(R.string.leave_group_not_active_myself, name)));
        logIn(dee, "Dee");
        String renamed = info.getString(R.string.change_grp_name, "Ada", "Night owls");
        waitFor(() -> GroupMsgManager.getInstance().queryMessages(gid, -1, 10, 0).msgList.stream()
                .anyMatch(m -> renamed.equals(m.msgText)));
    }

    /** The owner opens the tags from her info page and picks one of those /group/tagList sends: the group keeps it. */
    @Test
    public void ownerPicksATagForTheGroup() throws Exception {
        server.store.insert("group_tags", new JSONObject().put("tagid", 7).put("tagname", "Games").put("parent", 0));
        server.store.insert("group_tags", new JSONObject().put("tagid", 71).put("tagname", "Board games").put("parent", 7));
        String gil = account(server, "Gil");
        String hal = account(server, "Hal");
        signIn(gil, "Gil");
        int[] result = new int[1];
        GroupPresenter.createGroup(Collections.singletonList(hal), (code, obj) -> result[0] = code);
        waitFor(() -> result[0] != 0);
        JSONObject group = server.store.select("groups", g -> g.optString("uidowner").equals(gil)).get(0);
        GroupInfoActivity info = Robolectric.buildActivity(GroupInfoActivity.class,
                new Intent(RuntimeEnvironment.application, GroupInfoActivity.class).putExtra("gid", group.getString("gid")))
                .setup().get();
        ListView rows = info.findViewById(R.id.group_info_list);
        waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 3);
        rows.setSelection(2); // the user scrolls down to the tags, the owner's third row (after the members and the invite)
        Finger.idle();
        Finger.press(info.findViewById(R.id.layout_info_tag));
        GroupTagAct tags = Robolectric.buildActivity(GroupTagAct.class, shadowOf(info).getNextStartedActivity()).setup().get();
        View list = tags.findViewById(R.id.group_tag_list);
        waitFor(() -> shows(list, "Games"));
        Finger.check(tags);
        Finger.press(find(list, "Games"));
        waitFor(() -> shows(list, "Board games"));
        Finger.check(tags);
        Finger.press((View) find(list, "Board games").getParent());
        waitFor(() -> "[71]".equals(String.valueOf(group.optJSONArray("tags"))));
        waitFor(tags::isFinishing);
    }

    /** The "do not disturb" switch among the info page's rows. */
    private static View muteSwitch(GroupInfoActivity info) {
        ListView list = info.findViewById(R.id.group_info_list);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list).findViewById(R.id.img_info_notifi);
            if (row != null && row.getTag() instanceof Integer) { // the settings row's switch holds the setting
                list.setSelection(i); // the user scrolls down to it
                com.cmcm.Finger.idle();
                View shown = list.getChildAt(i - list.getFirstVisiblePosition());
                return shown == null ? null : shown.findViewById(R.id.img_info_notifi);
            }
        }
        return null;
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

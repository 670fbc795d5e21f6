package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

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

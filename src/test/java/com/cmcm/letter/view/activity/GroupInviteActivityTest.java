package com.cmcm.letter.view.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

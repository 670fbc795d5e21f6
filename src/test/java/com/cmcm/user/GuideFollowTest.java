package com.cmcm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.notification.NotificationCommonAct;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.PermissionUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import standin.server.StandInServer;

/** Who to follow (GuideFollowList), as a "people to follow" push opens it: the server's suggestions, following one. */
@RunWith(RobolectricTestRunner.class)
public class GuideFollowTest {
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
    public void pushOpensSuggestionsAndDoneFollowsTheChecked() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "7801").put("token", "tok7801").put("nickname", "Eli"));
        server.store.insert("accounts", new JSONObject().put("uid", "7802").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "7803").put("nickname", "Zoe"));
        server.store.insert("follows", new JSONObject().put("uid", "7803").put("follow_uid", "7802"));
        AccountInfo me = new AccountInfo();
        me.uid = "7801";
        me.nickName = "Eli";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok7801");

        // a tap on a "people to follow" push (page type 10): no push type builds one here (NotificationCommon shows
        // no type 10), so the notification page gets the click's extras as the system hands them over
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionUtil.storagePermissions);
        Intent tap = new Intent(app, NotificationCommonAct.class).putExtra("noti_key_type", 0).putExtra("gcm_key_type", 10)
                .putExtra("gcm_key_push_id", "p-10");
        NotificationCommonAct act = Robolectric.buildActivity(NotificationCommonAct.class, tap).setup().get();
        Intent page = null;
        for (Intent i = shadowOf(act).getNextStartedActivity(); i != null && page == null; i = shadowOf(act).getNextStartedActivity()) {
            page = GuideFollowList.class.getName().equals(i.getComponent().getClassName()) ? i : null;
        }
        assertNotNull("the push opens the suggestions", page);

        GuideFollowList list = Robolectric.buildActivity(GuideFollowList.class, page).setup().get();
        ListView rows = list.findViewById(R.id.guide_follow_list);
        LiveListsTest.waitFor("the suggestions show", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("the most followed first", "Leo", ((TextView) first.findViewById(R.id.guide_follow_name)).getText().toString());
        assertEquals("Zoe", ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.guide_follow_name)).getText().toString());

        first.findViewById(R.id.follow_area).performClick();
        list.findViewById(R.id.done).performClick();
        LiveListsTest.waitFor("Leo is followed", () -> !server.store.select("follows",
                f -> f.optString("uid").equals("7801") && f.optString("follow_uid").equals("7802")).isEmpty());
        assertEquals("only the checked one", 1, server.store.select("follows", f -> f.optString("uid").equals("7801")).size());
    }
}

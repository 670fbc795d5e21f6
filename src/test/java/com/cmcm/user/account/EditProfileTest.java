package com.cmcm.user.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.shorts.R;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/**
 * Editing my profile: the page shows my name, Save does nothing until something changed, and interests are picked
 * from those the server offers. Saving a change is blocked before any request by the word check (see
 * /work/notes/jobs-j-pages.md), so it is not tested here.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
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
    public void showsMyNameSaveWaitsForAChangeAndInterestsArePicked() throws Exception {
        JSONObject row = server.store.insert("accounts", new JSONObject().put("uid", "611").put("token", "tok611").put("nickname", "Ria"));
        server.store.insert("accounts", new JSONObject().put("uid", "612").put("nickname", "Leo").put("interest", "travel,music"));
        server.store.insert("accounts", new JSONObject().put("uid", "613").put("nickname", "Zoe").put("interest", "dance"));
        AccountInfo me = new AccountInfo();
        me.uid = "611";
        me.nickName = "Ria";
        me.loginType.value = 104;
        me.mInterestsList.add("music");
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok611");

        EditAttribActivity page = Robolectric.buildActivity(EditAttribActivity.class).setup().get();
        assertEquals("Ria", ((EditText) page.findViewById(R.id.edit_user_name)).getText().toString());
        page.findViewById(R.id.toolbar_tv_second).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("nothing to save: no check, no message", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertEquals("Ria", row.getString("nickname"));

        // my interests: the ones others saved are offered, less mine; picking one adds it to what Save hands back
        page.findViewById(R.id.edit_interest_add).performClick();
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        EditInterestActivity interests = Robolectric.buildActivity(EditInterestActivity.class, pick).setup().get();
        ViewGroup offered = interests.findViewById(R.id.edit_recommed_layout);
        for (int i = 0; i < 50 && offered.getChildCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals(List.of("travel", "dance"), tags(offered));
        offered.getChildAt(0).findViewById(R.id.tag_txt).performClick();
        assertEquals("2", ((TextView) interests.findViewById(R.id.edit_selected_num)).getText().toString());
        interests.findViewById(R.id.header_right_btn).performClick();
        assertEquals(List.of("music", "travel"),
                shadowOf(interests).getResultIntent().getStringArrayListExtra("list"));
    }

    private static List<String> tags(ViewGroup layout) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            tags.add(((TextView) layout.getChildAt(i).findViewById(R.id.tag_txt)).getText().toString());
        }
        return tags;
    }
}

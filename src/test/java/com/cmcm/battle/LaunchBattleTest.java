package com.cmcm.battle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import standin.server.StandInServer;

/** Launching a battle: the user writes a question and two answers, posts, and opens the battle's page. */
@RunWith(RobolectricTestRunner.class)
public class LaunchBattleTest {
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
    public void postedBattleOpensWithItsQuestion() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "701").put("token", "tok701").put("nickname", "Mia"));
        AccountInfo account = new AccountInfo();
        account.uid = "701";
        account.nickName = "Mia";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok701");

        LaunchBattleAct launch = Robolectric.buildActivity(LaunchBattleAct.class).setup().get();
        TextView post = launch.findViewById(R.id.launch_battle_post);
        ((EditText) launch.findViewById(R.id.launch_battle_que)).setText("Cats or dogs");
        ((EditText) launch.findViewById(R.id.launch_battle_asw_one)).setText("Cats");
        assertFalse("posting waits for both answers", post.isEnabled());
        ((EditText) launch.findViewById(R.id.launch_battle_asw_two)).setText("Dogs");
        assertTrue(post.isEnabled());
        post.performClick();

        Intent created = waitFor(() -> shadowOf(launch).getNextStartedActivity());
        assertEquals(BattleCreatedAct.class.getName(), created.getComponent().getClassName());
        JSONObject row = server.store.table("battles").get(0);
        assertEquals("the question is sent with its mark", "Cats or dogs?", row.getString("title"));
        assertEquals("701", row.getString("uid"));

        BattleCreatedAct done = Robolectric.buildActivity(BattleCreatedAct.class, created).setup().get();
        done.findViewById(R.id.battle_publish_btn).performClick();
        Intent detail = shadowOf(done).getNextStartedActivity();
        assertEquals(BattleDetailActivity.class.getName(), detail.getComponent().getClassName());
        BattleDetailActivity page = Robolectric.buildActivity(BattleDetailActivity.class, detail).setup().get();
        TextView title = page.findViewById(R.id.battle_toolbar_full);
        waitFor(() -> title.getText().length() > 0 ? title : null);
        assertEquals("Cats or dogs?", title.getText().toString());
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

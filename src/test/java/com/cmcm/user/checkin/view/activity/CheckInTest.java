package com.cmcm.user.checkin.view.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.infoc.MainService;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.LevelActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.Supplier;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/**
 * Daily check-in: the screen shows the days in a row the server counts, and checking in adds today; the check-in
 * broadcast starts the reminder service.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckInTest {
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
    public void checkingInAddsTodayToTheRun() throws Exception {
        // A fresh uid from the store, so this account's rows do not collide with others.
        String uid = server.store.nextId();
        // The account holds 350 experience at level 16, whose range runs from 200 to 500.
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "t-1").put("nickname", "Cy")
                .put("level", 16).put("cur_exp", 350).put("level_start_exp", 200).put("next_exp", 500));
        server.store.insert("levels", new JSONObject().put("level", 16).put("exp", 200));
        server.store.insert("levels", new JSONObject().put("level", 17).put("exp", 500));
        for (int day = 1; day <= 7; day++) {
            // Day n rewards n times 10, so checking in on day 3 of a run adds 30.
            server.store.insert("check_in_rewards", new JSONObject().put("day", day).put("exp", day * 10));
        }
        // Today as a count of whole UTC days since the epoch, which matches the day field of the
        // check-in rows.
        long today = System.currentTimeMillis() / 86400000L;
        // Yesterday and the day before carry counts 1 and 2, so the run stands at 2 and today
        // would make it 3.
        server.store.insert("check_ins", new JSONObject().put("uid", uid).put("day", today - 2).put("count", 1));
        server.store.insert("check_ins", new JSONObject().put("uid", uid).put("day", today - 1).put("count", 2));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = "Cy";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("t-1");

        CheckInActivity screen = Robolectric.buildActivity(CheckInActivity.class).setup().get();
        View checkIn = screen.findViewById(R.id.check_in);
        TextView days = screen.findViewById(R.id.sign_day_txt);
        // The probe returns the view once the text reads day 2, and null until then.
        waitFor(() -> screen.getString(R.string.check_in_day, "2").contentEquals(days.getText()) ? days : null);
        assertEquals(View.VISIBLE, checkIn.getVisibility());
        Finger.check(screen);

        Finger.press(checkIn);
        View done = screen.findViewById(R.id.has_check_in);
        waitFor(() -> screen.getString(R.string.check_in_day, "3").contentEquals(days.getText()) ? days : null);
        assertEquals(View.VISIBLE, done.getVisibility());
        // Today's stored check-in row carries the run count 3.
        assertEquals(3, server.store.first("check_ins", c -> c.optLong("day") == today).getInt("count"));

        // the day's reward (30) is experience: the level page shows it
        LevelActivity levels = Robolectric.buildActivity(LevelActivity.class).setup().get();
        TextView exp = levels.findViewById(R.id.expInfo);
        // 350 + 30 = 380 experience, so 380 − 200 = 180 into the level, out of 500 − 200 = 300
        // needed.
        String raised = levels.getString(R.string.level_exp_detail, 180L, 300L);
        waitFor(() -> raised.equals(exp.getText().toString()) ? exp : null);
        Finger.check(levels);
    }

    @Test
    public void checkInBroadcastStartsTheReminderService() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cmcm.shorts.receiver.checkin"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        assertEquals("action_check_in", service.getAction());
        // The reminder days arrive as string extras in this order.
        assertEquals(Arrays.asList("1", "3", "7"), service.getStringArrayListExtra("params_notification_days"));
    }

    /** Runs the main looper while the app's request threads work, until the probe gives something (10 s at most). */
    private static <T> T waitFor(Supplier<T> probe) throws Exception {
        // 200 rounds with 50 ms sleeps give about 10 s. idle runs only tasks already due and does
        // not move the clock forward.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

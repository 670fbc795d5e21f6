package com.cmcm.cmlive.activity;

import com.cmcm.Finger;
import static com.cmcm.letter.MsgTestSupport.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.ImageView;

import com.cmcm.notification.NotificationManagerAct;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * Settings, opened from my profile: the privacy switches, close friends and the chat price are set on the server, a
 * refused confirmation turns the switch back, a price outside the range is refused, a whole price is shown whole (and
 * Settings opens again with it), log-out opens log-in; the notifications page keeps each followed user's push switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    @Test
    public void privacySwitchesAndLogOut() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "701").put("token", "tok701").put("nickname", "Ada"));
        AccountInfo account = new AccountInfo();
        account.uid = "701";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok701");
        // the price range the operators allow
        server.store.insert("im_price_range", new JSONObject().put("min", "0.10").put("max", "9.00"));
        // opened from my profile, which hands over the chat price and range it loaded (/url/getPrivacy)
        ActivityController<VideoShortActivity> homeScreen = Robolectric.buildActivity(VideoShortActivity.class).setup();
        VideoShortActivity home = homeScreen.get();
        Finger.press(home.findViewById(R.id.tab_me));
        waitFor(() -> false);
        Finger.check(home);
        Finger.press(home.findViewById(R.id.user_info_setting));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("9.00", intent.getStringExtra("extra_coc_max"));
        assertEquals("0.10", intent.getStringExtra("extra_coc_min"));
        SettingAct settings = Robolectric.buildActivity(SettingAct.class, intent).setup().get();
        waitFor(() -> ((android.widget.ImageView) settings.findViewById(R.id.img_twitter)).getDrawable() != null); // the links, from the server
        assertEquals("the Twitter link shows the Twitter icon", R.drawable.ic_sns_twitter_disconnected,
                shadowOf(((android.widget.ImageView) settings.findViewById(R.id.img_twitter)).getDrawable()).getCreatedFromResId());
        Finger.check(settings);
        assertTrue(shows(settings.findViewById(R.id.setting_coc_price), settings.getString(R.string.chat_detail_coc_price, "0")));

        // privacy on: the server stores it, the app keeps it
        SwitchCompat privacy = settings.findViewById(R.id.item_privacy_switch);
        Finger.press(privacy);
        waitFor(() -> !server.store.table("privacy").isEmpty());
        waitFor(() -> ConfigManager.getInstance().getBoolean("setting_privacy_config", false));
        JSONObject row = server.store.table("privacy").get(0);
        assertEquals("701", row.getString("uid"));
        assertEquals("1", row.getString("type"));
        assertTrue(row.getBoolean("on"));
        assertTrue(privacy.isChecked());

        // a private account asks first; cancelling sends nothing and turns the switch back off
        SwitchCompat privateAccount = settings.findViewById(R.id.item_privacy_user_switch);
        Finger.press(privateAccount);
        Dialog confirm = ShadowDialog.getLatestDialog();
        Finger.check(confirm);
        Finger.press(confirm.findViewById(R.id.button2));
        waitFor(() -> false);
        assertFalse(privateAccount.isChecked());
        assertEquals(1, server.store.table("privacy").size());

        // only close friends may write: kept by the server and the app
        Finger.press(settings.findViewById(R.id.only_close_friends_switch));
        waitFor(() -> ConfigManager.getInstance().getBoolean("setting_close_friends_config", false));
        JSONObject closeFriends = server.store.first("im_disturb", r -> r.optString("uid").equals("701"));
        assertEquals("1", closeFriends.getString("type"));
        assertTrue(closeFriends.getBoolean("on"));

        // the chat price: one outside the range is refused, one inside is kept (the price of a paid letter to 701)
        Finger.press(settings.findViewById(R.id.setting_coc_layout));
        Dialog coc = ShadowDialog.getLatestDialog();
        Finger.check(coc);
        ((EditText) coc.findViewById(R.id.coc_dialog_input)).setText("20");
        Finger.press(coc.findViewById(R.id.coc_dialog_confirm));
        waitFor(() -> settings.getString(R.string.setting_coc_error_two).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.store.table("im_prices").isEmpty());
        ((EditText) coc.findViewById(R.id.coc_dialog_input)).setText("0.5");
        Finger.press(coc.findViewById(R.id.coc_dialog_confirm));
        waitFor(() -> !coc.isShowing());
        assertEquals(0.5, server.store.first("im_prices", r -> r.optString("uid").equals("701")).getDouble("coc"), 0);
        assertTrue(shows(settings.findViewById(R.id.setting_coc_price), settings.getString(R.string.chat_detail_coc_price, "0.5")));

        // a whole price is shown as it is, and Settings opened again from my profile (which loads it anew) shows it
        Finger.press(settings.findViewById(R.id.setting_coc_layout));
        Dialog whole = ShadowDialog.getLatestDialog();
        ((EditText) whole.findViewById(R.id.coc_dialog_input)).setText("5");
        Finger.press(whole.findViewById(R.id.coc_dialog_confirm));
        waitFor(() -> !whole.isShowing());
        assertEquals("5", server.store.first("im_prices", r -> r.optString("uid").equals("701")).getString("coc"));
        assertTrue(shows(settings.findViewById(R.id.setting_coc_price), settings.getString(R.string.chat_detail_coc_price, "5")));
        homeScreen.pause().resume();
        Intent[] again = new Intent[1];
        waitFor(() -> {
            Finger.press(home.findViewById(R.id.user_info_setting));
            again[0] = shadowOf(home).getNextStartedActivity();
            return "5".equals(again[0].getStringExtra("extra_coc_value"));
        });
        SettingAct reopened = Robolectric.buildActivity(SettingAct.class, again[0]).setup().get();
        Finger.check(reopened);
        assertTrue(shows(reopened.findViewById(R.id.setting_coc_price), settings.getString(R.string.chat_detail_coc_price, "5")));

        // log-out: confirmed, the log-in screen opens and settings closes
        Finger.press(settings.findViewById(R.id.item_logout));
        Finger.check(ShadowDialog.getLatestDialog());
        Finger.press(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginMainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    /** Notifications: turning one followed user's pushes back on keeps another whose uid ends with the same digits off. */
    @Test
    public void pushSwitchOnKeepsOtherUsersOff() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "702").put("token", "tok702").put("nickname", "Bo"));
        for (String uid : new String[]{"12", "112"}) {
            server.store.insert("accounts", new JSONObject().put("uid", uid).put("nickname", "User " + uid));
            server.store.insert("follows", new JSONObject().put("uid", "702").put("follow_uid", uid));
        }
        AccountInfo account = new AccountInfo();
        account.uid = "702";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok702");
        // as my profile opens it, with the chat price it loaded
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SettingAct.class)
                .putExtra("extra_coc_value", "0").putExtra("extra_coc_max", "9.00").putExtra("extra_coc_min", "0.10");
        SettingAct settings = Robolectric.buildActivity(SettingAct.class, open).setup().get();
        Finger.press(settings.findViewById(R.id.item_notications));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(NotificationManagerAct.class.getName(), intent.getComponent().getClassName());

        NotificationManagerAct screen = Robolectric.buildActivity(NotificationManagerAct.class, intent).setup().get();
        waitFor(() -> screen.getWindow().getDecorView().findViewWithTag("112") != null);
        Finger.press(pushSwitch(screen, "112"));
        Finger.press(pushSwitch(screen, "12"));
        Finger.press(pushSwitch(screen, "12"));
        screen.finish();

        NotificationManagerAct again = Robolectric.buildActivity(NotificationManagerAct.class, intent).setup().get();
        waitFor(() -> again.getWindow().getDecorView().findViewWithTag("112") != null);
        assertEquals(R.drawable.check_off, shadowOf(pushSwitch(again, "112").getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.check_on, shadowOf(pushSwitch(again, "12").getDrawable()).getCreatedFromResId());
    }

    private static ImageView pushSwitch(NotificationManagerAct screen, String uid) {
        ImageView found = null;
        for (android.view.View v : screen.getWindow().getDecorView().findViewById(R.id.followers_list).getTouchables()) {
            if (v.getId() == R.id.notifi_switch && uid.equals(v.getTag())) {
                found = (ImageView) v;
            }
        }
        return found;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}

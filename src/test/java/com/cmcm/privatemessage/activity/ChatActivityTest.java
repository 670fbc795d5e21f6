package com.cmcm.privatemessage.activity;

import static com.cmcm.letter.MsgTestSupport.account;
import static com.cmcm.letter.MsgTestSupport.find;
import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.signIn;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.cmcm.cmlive.activity.SettingAct;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.privatemessage.view.SendMsgConfirmDialog;
import com.cmcm.shorts.R;
import com.cmcm.user.config.ConfigManager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * Private messages: to a user who asks nothing the message is sent and stored; to one who set a price in her settings,
 * the first send asks to confirm the price and then stops at the balance (coins come only from a purchase: billing stays
 * unpaid); with coins the message costs her price, which its row shows. Reopened, the chats show the letters sent.
 * A user who blocked the sender refuses the message. The chat's details show the user and the price, and lead to its
 * report page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class ChatActivityTest {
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

    private static ChatActivity open(String uid, String nickname) throws InterruptedException {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("to_uid", uid)).setup().get();
        waitFor(() -> shows(chat.findViewById(R.id.tv_username), nickname));
        return chat;
    }

    /** The price confirmation showing this title, if one shows. */
    private static Dialog confirmDialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof SendMsgConfirmDialog && dialog.isShowing() && shows(dialog.findViewById(R.id.confirm_title), title)) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void freeMessageIsSentPaidOneStopsAtTheBalance() throws Exception {
        String ada = account(server, "Ada");
        String bo = account(server, "Bo");
        String dee = account(server, "Dee");
        // Dee asks 0.5 coins a message: set in her settings (opened from her profile, which hands over her price and range).
        signIn(dee, "Dee");
        SettingAct settings = Robolectric.buildActivity(SettingAct.class, new Intent(RuntimeEnvironment.getApplication(), SettingAct.class)
                .putExtra("extra_coc_value", "0").putExtra("extra_coc_max", "").putExtra("extra_coc_min", "")).setup().get();
        com.cmcm.Finger.press(settings.findViewById(R.id.setting_coc_layout));
        Dialog coc = ShadowDialog.getLatestDialog();
        com.cmcm.Finger.check(coc);
        ((EditText) coc.findViewById(R.id.coc_dialog_input)).setText("0.5");
        com.cmcm.Finger.press(coc.findViewById(R.id.coc_dialog_confirm));
        waitFor(() -> !coc.isShowing());
        signIn(ada, "Ada");

        ChatActivity free = open(bo, "Bo");
        com.cmcm.Finger.check(free);
        ((EditText) free.findViewById(R.id.im_edit_text)).setText("hi Bo");
        com.cmcm.Finger.press(free.findViewById(R.id.im_send));
        waitFor(() -> !server.store.select("im_messages", m -> m.optString("to_uid").equals(bo)).isEmpty());
        JSONObject sent = server.store.select("im_messages", m -> m.optString("to_uid").equals(bo)).get(0);
        assertEquals(ada, sent.getString("uid"));
        assertEquals("hi Bo", sent.getString("content"));

        // Once Bo has blocked Ada (the row /block/user stores), her next message is refused and the chat says so.
        server.store.insert("blocks", new JSONObject().put("uid", bo).put("blackuid", ada));
        Thread.sleep(600); // the send button takes one tap in 500 ms
        ((EditText) free.findViewById(R.id.im_edit_text)).setText("still there?");
        // after a send the button slides out until the keyboard shows again, which the test host never raises
        free.findViewById(R.id.im_send).performClick();
        waitFor(() -> free.getString(R.string.chat_send_blacked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.store.select("im_messages", m -> m.optString("to_uid").equals(bo)).size());
        View letters = free.findViewById(R.id.recyclerview); // both sent letters lie in the first screen
        assertTrue(MsgTestSupport.onScreen(find(letters, "hi Bo")) && MsgTestSupport.onScreen(find(letters, "still there?")));
        com.cmcm.Finger.check(letters);

        ChatActivity paid = open(dee, "Dee");
        waitFor(() -> { // the chat's header, laid out in a frame: her price
            com.cmcm.Finger.idle();
            return shows(paid.getWindow().getDecorView(), "Dee asks 0.5 coins for each message");
        });
        com.cmcm.Finger.check(paid);
        ((EditText) paid.findViewById(R.id.im_edit_text)).setText("hi Dee");
        com.cmcm.Finger.press(paid.findViewById(R.id.im_send));
        String welcome = paid.getString(R.string.send_msg_first_welcome);
        waitFor(() -> confirmDialog(welcome) != null);
        com.cmcm.Finger.check(confirmDialog(welcome));
        com.cmcm.Finger.press(confirmDialog(welcome).findViewById(R.id.go_btn));
        waitFor(() -> confirmDialog(paid.getString(R.string.send_msg_not_enouth_title)) != null);
        com.cmcm.Finger.check(confirmDialog(paid.getString(R.string.send_msg_not_enouth_title)));
        assertTrue(server.store.select("im_messages", m -> m.optString("to_uid").equals(dee)).isEmpty());

        // With coins (as a purchase would add), the paid message is sent and costs Dee's price.
        server.store.first("accounts", a -> a.optString("uid").equals(ada)).put("coc", 2);
        confirmDialog(paid.getString(R.string.send_msg_not_enouth_title)).dismiss();
        Thread.sleep(600);
        ((EditText) paid.findViewById(R.id.im_edit_text)).setText("hi Dee");
        paid.findViewById(R.id.im_send).performClick(); // slid out after the last try, as above
        waitFor(() -> {
            if (confirmDialog(welcome) != null) {
                com.cmcm.Finger.press(confirmDialog(welcome).findViewById(R.id.go_btn));
            }
            return !server.store.select("im_messages", m -> m.optString("to_uid").equals(dee)).isEmpty();
        });
        assertEquals(0.5, server.store.select("im_messages", m -> m.optString("to_uid").equals(dee)).get(0).getDouble("coc"), 0);
        assertEquals(1.5, server.store.first("accounts", a -> a.optString("uid").equals(ada)).getDouble("coc"), 0);
        // Its row shows what it cost. Reopened, each chat shows the letters sent there; a free one shows no cost.
        waitFor(() -> shows(paid.findViewById(R.id.recyclerview), "0.5"));
        ChatActivity paidAgain = open(dee, "Dee");
        View paidRows = paidAgain.findViewById(R.id.recyclerview);
        waitFor(() -> shows(paidRows, "0.5"));
        assertTrue(shows((View) find(paidRows, "0.5").getParent().getParent(), "hi Dee"));
        com.cmcm.Finger.check(paidAgain);
        ChatActivity freeAgain = open(bo, "Bo");
        View freeRows = freeAgain.findViewById(R.id.recyclerview);
        waitFor(() -> shows(freeRows, "hi Bo") && shows(freeRows, "still there?"));
        assertTrue(!((View) find(freeRows, "hi Bo").getParent()).findViewById(R.id.tv_coc_spent).isShown());
        com.cmcm.Finger.check(freeAgain);

        // The chat's title opens the chat details: Dee's name and price.
        com.cmcm.Finger.press(paid.findViewById(R.id.ll_userName));
        Intent detailIntent = shadowOf(paid).getNextStartedActivity();
        ChatDetailActivity detail = Robolectric.buildActivity(ChatDetailActivity.class, detailIntent).setup().get();
        waitFor(() -> shows(detail.findViewById(R.id.chat_detail_user_name), "Dee"));
        assertTrue(shows(detail.findViewById(R.id.chat_detail_coc_price), detail.getString(R.string.chat_detail_coc_price, "0.5")));
        com.cmcm.Finger.check(detail);

        // Muting the chat there is kept by the server: the details show it muted next time.
        com.cmcm.Finger.press(detail.findViewById(R.id.chat_detail_message_switch));
        waitFor(() -> server.store.first("im_disturb", r -> r.optString("uid").equals(ada) && r.optString("to_uid").equals(dee)) != null);
        ChatDetailActivity again = Robolectric.buildActivity(ChatDetailActivity.class, detailIntent).setup().get();
        waitFor(() -> ((CompoundButton) again.findViewById(R.id.chat_detail_message_switch)).isChecked());
    }

    /** A message the server refused (the receiver had blocked the sender) is marked failed; pressing the mark sends it again. */
    @Test
    public void failedMessageIsResentFromItsMark() throws Exception {
        String cal = account(server, "Cal");
        String eli = account(server, "Eli");
        server.store.insert("blocks", new JSONObject().put("uid", eli).put("blackuid", cal));
        signIn(cal, "Cal");
        ChatActivity chat = open(eli, "Eli");
        ((EditText) chat.findViewById(R.id.im_edit_text)).setText("are you there?");
        com.cmcm.Finger.press(chat.findViewById(R.id.im_send));
        waitFor(() -> chat.findViewById(R.id.iv_send_failed) != null && chat.findViewById(R.id.iv_send_failed).isShown());
        com.cmcm.Finger.check(chat.findViewById(R.id.recyclerview)); // the send button has slid out, as above

        server.store.table("blocks").removeIf(b -> b.optString("uid").equals(eli));
        com.cmcm.Finger.press(chat.findViewById(R.id.iv_send_failed));
        waitFor(() -> !server.store.select("im_messages", m -> m.optString("to_uid").equals(eli)).isEmpty());
        assertEquals("are you there?", server.store.select("im_messages", m -> m.optString("to_uid").equals(eli)).get(0).getString("content"));
    }

    /** The chat's details open its report page: it lists the reasons, a tapped one reaches the server, its back closes it. */
    @Test
    public void reportFromTheChatDetails() throws Exception {
        String fox = account(server, "Fox");
        String gil = account(server, "Gil");
        signIn(fox, "Fox");
        ChatActivity chat = open(gil, "Gil");
        com.cmcm.Finger.press(chat.findViewById(R.id.ll_userName));
        ChatDetailActivity detail = Robolectric.buildActivity(ChatDetailActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        com.cmcm.Finger.press(detail.findViewById(R.id.chat_detail_report_layout));
        ChatDetailReportActivity report = Robolectric.buildActivity(ChatDetailReportActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        View reasons = report.findViewById(R.id.report_recyclerview);
        waitFor(() -> shows(reasons, report.getString(R.string.chat_report_threats)) && shows(reasons, report.getString(R.string.chat_report_other)));
        com.cmcm.Finger.check(report);
        com.cmcm.Finger.press((View) find(reasons, report.getString(R.string.chat_report_spam)).getParent());
        waitFor(() -> report.getString(R.string.chat_detail_report_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject row = server.store.first("chat_reports", r -> r.optString("uid").equals(fox));
        assertEquals(gil, row.getString("to_uid"));
        assertEquals("3", row.getString("reason"));
        com.cmcm.Finger.press(report.findViewById(R.id.left_area));
        assertTrue(report.isFinishing());
    }

    /** Muting one chat in its details leaves the settings' "only close friends may write" switch as it was. */
    @Test
    public void mutingAChatLeavesThePrivacySetting() throws Exception {
        String hal = account(server, "Hal");
        String ivy = account(server, "Ivy");
        signIn(hal, "Hal");
        ChatDetailActivity detail = Robolectric.buildActivity(ChatDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatDetailActivity.class).putExtra("extra_uid", ivy)).setup().get();
        waitFor(() -> shows(detail.findViewById(R.id.chat_detail_user_name), "Ivy"));
        com.cmcm.Finger.press(detail.findViewById(R.id.chat_detail_message_switch));
        waitFor(() -> ConfigManager.getInstance().isChatDetailSwitchOn(ivy)
                || ConfigManager.getInstance().getBoolean("setting_close_friends_config", false));
        SettingAct settings = Robolectric.buildActivity(SettingAct.class, new Intent(RuntimeEnvironment.getApplication(), SettingAct.class)
                .putExtra("extra_coc_value", "0").putExtra("extra_coc_max", "").putExtra("extra_coc_min", "")).setup().get();
        assertFalse(((CompoundButton) settings.findViewById(R.id.only_close_friends_switch)).isChecked());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

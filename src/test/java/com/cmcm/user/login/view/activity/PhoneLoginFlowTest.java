/*
 * Drives the app's log-in screens end to end under Robolectric against StandInServer. Each test
 * seeds server tables (sdk_accounts, accounts, bans), opens the app with openLogIn, and builds
 * each next screen from the intent the previous one started. SMS codes and mailed links are then
 * read from the server's store (sms_codes, mail_codes) and typed or opened as a user would.
 * waitFor is the shared loop: it idles the main looper, then polls a probe with short sleeps so
 * the app's request threads can finish. waitForStarted, waitForDialogWith and the assert helpers
 * build on it. After each test the account is switched to guest and the bus presenter
 * unregistered, so every test starts signed out.
 */
package com.cmcm.user.login.view.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.account.social.presenter.phone.PhoneBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.account.social.view.activity.EmailBindActivity;
import com.cmcm.user.account.social.view.activity.PhoneBindActivity;
import com.cmcm.user.account.social.view.activity.SnsConnectActivity;
import com.cmcm.user.lib_zxing.activity.QRCodeActivity;
import com.cmcm.user.login.view.adapter.SelectCountryAdapter;
import com.cmcm.user.login.view.ui.EmailAccountPasswordLayout;
import com.cmcm.user.login.view.ui.PhoneAccountLayout;
import com.cmcm.user.login.view.ui.PhoneAccountPasswordLayout;
import com.cmcm.user.login.view.ui.RegisterInvalidTipView;
import com.cmcm.util.PermissionUtil;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.Supplier;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/**
 * Log-in against the stand-in server: by SMS code from the phone screen LoginMainActivity opens, and by
 * password; each passes the slider, ends with the account stored in the app, and opens the home screen. By e-mail:
 * sign-up, the mailed activation link, log-in; reset by the mailed link. A social log-in, whose sign-in kit refuses,
 * leaves the user on the log-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.cmcm.BloodEyeApplication.class)
public class PhoneLoginFlowTest {

    /**
     * Shared by every test in the class; its store is both what tests seed and what they inspect
     * after the app has talked to it.
     */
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

    /** Logs the account out, as the settings screen does, so the next test starts signed out. */
    @After
    public void logOut() {
        AccountManager.getInstance().switchToGuest();
    }

    /** The app as the user starts it: the splash (storage allowed), then the log-in screen with the terms accepted. */
    private static LoginMainActivity openLogIn() throws Exception {
        // Granted before the splash is built, so the splash sets up with storage already allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Finger.check(splash);
        // Five seconds of looper time let the splash's timed work run before its started intents
        // are searched for the log-in screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = waitForStarted(splash, LoginMainActivity.class);
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class, next).setup().get();
        Finger.check(login);
        // Pressing this row accepts the terms; callers press log-in buttons on the returned screen
        // straight away.
        Finger.press(login.findViewById(R.id.select_privacy_layout));
        return login;
    }

    @Test
    public void pickedCountryGoesToTheNumberScreen() throws Exception {
        LoginMainActivity login = openLogIn();
        Finger.press(login.findViewById(R.id.layout_login_first));
        PhoneRegisterActivity numberScreen = Robolectric.buildActivity(PhoneRegisterActivity.class,
                waitForStarted(login, PhoneRegisterActivity.class)).setup().get();
        Finger.check(numberScreen);
        Finger.press(numberScreen.findViewById(R.id.txt_country_code));
        // The pick intent is kept because receiveResult below must be given the intent that
        // started the picker.
        Intent pickIntent = waitForStarted(numberScreen, RegisterSelectCountryActivity.class);
        RegisterSelectCountryActivity picker = Robolectric.buildActivity(RegisterSelectCountryActivity.class, pickIntent).setup().get();
        Finger.check(picker);
        ListView list = picker.findViewById(R.id.select_country_lv);
        // Searches the adapter's data rather than the child views, since the list only has views
        // for rows on screen; the loop assumes Indonesia is among the countries.
        int row = 0;
        while (!"Indonesia".equals(((SelectCountryAdapter) list.getAdapter()).countries.get(row).name)) {
            row++;
        }
        // setSelection brings the row into view; after idling, its child index is its adapter
        // position minus the first visible position, e.g. row 40 with 35 first visible is child 5.
        list.setSelection(row);
        Finger.idle();
        Finger.press(list.getChildAt(row - list.getFirstVisiblePosition()));
        // Tapping a country closes the picker.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are handed to the number screen by hand through its
        // shadow, paired with the intent that started the picker.
        shadowOf(numberScreen).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The code field shows the country's name with its dialling code.
        assertEquals("Indonesia(+62)", ((TextView) numberScreen.findViewById(R.id.txt_country_code)).getText().toString());
    }

    @Test
    public void newNumberLogsInByCode() throws Exception {
        LoginMainActivity login = openLogIn();
        Finger.press(login.findViewById(R.id.layout_login_first));
        Intent numberIntent = waitForStarted(login, PhoneRegisterActivity.class);
        PhoneRegisterActivity numberScreen = Robolectric.buildActivity(PhoneRegisterActivity.class, numberIntent).setup().get();
        Finger.check(numberScreen);
        ((PhoneAccountLayout) numberScreen.findViewById(R.id.layout_phone_account_password)).setCountry("US", "1");
        ((EditText) numberScreen.findViewById(R.id.edit_phone_account_input)).setText("2015550123");
        // Submits US +1 with 2015550123; the server records its code under the joined number
        // 12015550123, which is how the lookup below finds it.
        Finger.press(numberScreen.findViewById(R.id.btn_bottom));

        Intent codeIntent = waitForStarted(numberScreen, SmsVerificationCodeActivity.class);
        SmsVerificationCodeActivity codeScreen = Robolectric.buildActivity(SmsVerificationCodeActivity.class, codeIntent).setup().get();
        Finger.check(codeScreen);
        // the code the server "texted" to the number
        JSONObject sms = waitFor(() -> server.store.first("sms_codes", c -> c.optString("phone").equals("12015550123")));
        ((TextView) codeScreen.findViewById(R.id.edit_sms_verification_code)).setText(sms.getString("code"));
        // Submits the code read from the server's store.
        Finger.press(codeScreen.findViewById(R.id.btn_bottom));

        // A correct code leads to the slider before the home screen; passSlider must complete it
        // or no home intent is started.
        passSlider(codeScreen);
        Intent homeIntent = waitForStarted(codeScreen, VideoShortActivity.class);
        // Looks the account up by the joined number; the app must hold that row's uid and token,
        // and the server must have a phone bind for it.
        assertStoredAccount("12015550123");

        // the home screen opens and loads the feed the server holds
        String base = System.getProperty("shorts.server.url");
        // The feed's owner and video are stored after log-in but before the home screen is built,
        // so the screen's first feed load finds them.
        server.store.insert("accounts", new JSONObject().put("uid", "777").put("token", "tok777").put("nickname", "Mia"));
        // Media URLs point at the server itself, built from the base read from shorts.server.url.
        server.store.insert("videos", new JSONObject().put("feed_id", "9101").put("vid", "v9101").put("uid", "777")
                .put("title", "harbour at dawn").put("video_url", base + "/upload/file/v9101.mp4")
                .put("image_url", base + "/upload/file/v9101.jpg").put("width", 720).put("height", 1280)
                .put("duration", 5).put("privacy", "0").put("add_time", System.currentTimeMillis() / 1000));
        Robolectric.buildActivity(VideoShortActivity.class, homeIntent).setup();
        // Up to 100 rounds, each advancing looper time 100 ms and sleeping 100 ms, about 10 s in
        // all; the assert after it reports whether the video showed.
        for (int i = 0; i < 100 && !feedShows("harbour at dawn"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("the home feed shows the stored video", feedShows("harbour at dawn"));

        // the linked-accounts screen lists the phone the log-in bound
        SnsConnectActivity links = Robolectric.buildActivity(SnsConnectActivity.class).setup().get();
        ListView list = links.findViewById(R.id.list_sns);
        String phone = links.getString(R.string.sns_connect_phone);
        // Waits until the phone row shows a non-empty account id, i.e. the binding has loaded; the
        // id view is returned only as the non-null signal waitFor stops on.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView name = list.getChildAt(i).findViewById(R.id.txt_sns);
                TextView id = list.getChildAt(i).findViewById(R.id.txt_account_id);
                if (phone.equals(name.getText().toString()) && id.getText().length() > 0) {
                    return id;
                }
            }
            return null;
        });
        Finger.check(links);
        // linking Twitter: the kit refuses, the screen says so; linking an e-mail opens its screen
        Finger.press(rowNamed(list, SocialConst.SnsName.Twitter.name));
        // waitFor stops only on non-null, so a matching toast returns the screen itself.
        waitFor(() -> links.getString(R.string.connect_failure).equals(ShadowToast.getTextOfLatestToast()) ? links : null);
        Finger.press(rowNamed(list, SocialConst.SnsName.Email.name));
        EmailBindActivity mail = Robolectric.buildActivity(EmailBindActivity.class, waitForStarted(links, EmailBindActivity.class)).setup().get();
        Finger.check(mail);
        ((EditText) mail.findViewById(R.id.edit_email_account_input)).setText("mia@example.com");
        Finger.press(mail.findViewById(R.id.email_bind_input_botton_btn));
        // the server mails a code; typed on the code page, it links the address to the account
        JSONObject code = waitFor(() -> server.store.first("mail_codes", c -> c.optString("account").equals("mia@example.com")));
        // The code field exists only once the address has been sent and the screen has moved on,
        // so its view is waited for rather than looked up once.
        EditText codeInput = waitFor(() -> mail.findViewById(R.id.email_verifi_editer));
        codeInput.setText(code.getString("code"));
        Finger.press(mail.findViewById(R.id.email_verifi_botton_btn));
        // The address's bind row must carry the same uid as the mail code row, i.e. the address
        // was linked to the logged-in account.
        JSONObject bind = waitFor(() -> server.store.first("binds", b -> b.optString("bind_uid").equals("mia@example.com")));
        assertEquals(code.getString("uid"), bind.getString("uid"));
        // The bind screen closes once the link succeeds.
        waitFor(() -> mail.isFinishing() ? mail : null);
    }

    /**
     * Searches only the list's current child views, so the row must be on screen; throws
     * AssertionError rather than returning null when no row shows that name.
     */
    private static View rowNamed(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.txt_sns)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void knownNumberLogsInByPassword() throws Exception {
        // sdk_accounts holds the credentials the password check uses and accounts the profile the
        // app loads; both use the number joined with its country code.
        server.store.insert("sdk_accounts", new JSONObject().put("account", "12015550124").put("password", "secret88"));
        // nextId gives a uid no other seeded row uses.
        server.store.insert("accounts", new JSONObject().put("uid", server.store.nextId()).put("phone", "12015550124")
                .put("mobile", "2015550124").put("nickname", "Ria").put("reg_type", "104").put("time", System.currentTimeMillis() / 1000));

        // The returned log-in screen is not needed here: the password screen is started directly
        // from the application.
        openLogIn();
        PhoneLoginActivity passwordScreen = openPasswordScreen("2015550124");
        ((PhoneAccountPasswordLayout) passwordScreen.findViewById(R.id.layout_phone_account_password)).setPassword("secret88");
        Finger.press(passwordScreen.findViewById(R.id.btn_bottom));

        passSlider(passwordScreen);
        assertNotNull("the home screen opens", waitForStarted(passwordScreen, VideoShortActivity.class));
        AccountInfo account = assertStoredAccount("12015550124");
        assertEquals("Ria", account.nickName);
        // mPhone must hold the number without its country code, as stored in the row's mobile
        // column.
        assertEquals("2015550124", account.mPhone);
        // my QR card shows my id
        QRCodeActivity card = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // Idling lets the card bind the signed-in account before its id text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ID: " + account.uid, ((TextView) card.findViewById(R.id.user_id)).getText().toString());
    }

    @Test
    public void forgottenPasswordIsResetBySmsCode() throws Exception {
        server.store.insert("sdk_accounts", new JSONObject().put("account", "12015550125").put("password", "old12345"));
        server.store.insert("accounts", new JSONObject().put("uid", server.store.nextId()).put("phone", "12015550125")
                .put("mobile", "2015550125").put("nickname", "Ode").put("reg_type", "104").put("time", System.currentTimeMillis() / 1000));
        openLogIn();
        PhoneLoginActivity passwordScreen = openPasswordScreen("2015550125");
        Finger.press(passwordScreen.findViewById(R.id.txt_forget_password));

        PhoneNumActivity numberScreen = Robolectric.buildActivity(PhoneNumActivity.class,
                waitForStarted(passwordScreen, PhoneNumActivity.class)).setup().get();
        Finger.check(numberScreen);
        PhoneAccountPasswordLayout number = numberScreen.findViewById(R.id.layout_phone_account_password);
        // The reset path takes the country code and number separately; joined they give
        // 12015550125, the key of the SMS lookup below.
        number.setCountryCode("1");
        number.setAccount("2015550125");
        Finger.press(numberScreen.findViewById(R.id.btn_bottom));

        SmsVerificationCodeActivity codeScreen = Robolectric.buildActivity(SmsVerificationCodeActivity.class,
                waitForStarted(numberScreen, SmsVerificationCodeActivity.class)).setup().get();
        Finger.check(codeScreen);
        JSONObject sms = waitFor(() -> server.store.first("sms_codes", c -> c.optString("phone").equals("12015550125")));
        ((TextView) codeScreen.findViewById(R.id.edit_sms_verification_code)).setText(sms.getString("code"));
        Finger.press(codeScreen.findViewById(R.id.btn_bottom));

        PhoneResetPasswordActivity resetScreen = Robolectric.buildActivity(PhoneResetPasswordActivity.class,
                waitForStarted(codeScreen, PhoneResetPasswordActivity.class)).setup().get();
        Finger.check(resetScreen);
        ((PhoneAccountPasswordLayout) resetScreen.findViewById(R.id.layout_new_password)).setPassword("new67890");
        ((PhoneAccountPasswordLayout) resetScreen.findViewById(R.id.layout_repeat_new_password)).setPassword("new67890");
        Finger.press(resetScreen.findViewById(R.id.btn_bottom));

        // The server row must carry the new password before the slider is passed, proving the
        // reset reached the server.
        waitFor(() -> server.store.first("sdk_accounts", a -> a.optString("account").equals("12015550125")
                && a.optString("password").equals("new67890")));
        passSlider(resetScreen);
        assertNotNull("the home screen opens", waitForStarted(resetScreen, VideoShortActivity.class));
        assertStoredAccount("12015550125");
    }

    @Test
    public void wrongPasswordAndWrongCodeKeepTheUserOnTheScreen() throws Exception {
        LoginMainActivity login = openLogIn();
        Finger.press(login.findViewById(R.id.layout_login_first));
        PhoneRegisterActivity numberScreen = Robolectric.buildActivity(PhoneRegisterActivity.class,
                waitForStarted(login, PhoneRegisterActivity.class)).setup().get();
        Finger.check(numberScreen);
        ((PhoneAccountLayout) numberScreen.findViewById(R.id.layout_phone_account_password)).setCountry("US", "1");
        ((EditText) numberScreen.findViewById(R.id.edit_phone_account_input)).setText("2015550127");
        Finger.press(numberScreen.findViewById(R.id.btn_bottom));
        SmsVerificationCodeActivity codeScreen = Robolectric.buildActivity(SmsVerificationCodeActivity.class,
                waitForStarted(numberScreen, SmsVerificationCodeActivity.class)).setup().get();
        Finger.check(codeScreen);
        JSONObject sms = waitFor(() -> server.store.first("sms_codes", c -> c.optString("phone").equals("12015550127")));
        // Picks a code sure to differ from the real one: 111111, or 222222 when 111111 is the real
        // code.
        String wrongCode = sms.getString("code").equals("111111") ? "222222" : "111111";
        ((TextView) codeScreen.findViewById(R.id.edit_sms_verification_code)).setText(wrongCode);
        Finger.press(codeScreen.findViewById(R.id.btn_bottom));
        String codeError = codeScreen.getString(R.string.verify_identifying_code_error);
        // The screen's error toast must match verify_identifying_code_error.
        waitFor(() -> codeError.equals(ShadowToast.getTextOfLatestToast()) ? codeError : null);
        assertFalse(AccountManager.getInstance().isLoggedIn());
        // A wrong code must create no account row for the number.
        assertNull(server.store.first("accounts", a -> a.optString("phone").equals("12015550127")));

        // This number has credentials only, with no accounts row.
        server.store.insert("sdk_accounts", new JSONObject().put("account", "12015550126").put("password", "right1234"));
        // The same test continues on a fresh password screen started from the application, without
        // going back through log-in.
        PhoneLoginActivity passwordScreen = openPasswordScreen("2015550126");
        ((PhoneAccountPasswordLayout) passwordScreen.findViewById(R.id.layout_phone_account_password)).setPassword("wrong1234");
        Finger.press(passwordScreen.findViewById(R.id.btn_bottom));
        TextView tip = ((RegisterInvalidTipView) passwordScreen.findViewById(R.id.view_invalid_tip)).getTipTv();
        String wrongPassword = passwordScreen.getString(R.string.phone_login_pwd_error_tip);
        // The password error is shown in the screen's tip view, not as a toast.
        waitFor(() -> wrongPassword.equals(tip.getText().toString()) ? tip : null);
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void refusedSocialLogInShowsTheFailureAndStaysOnLogIn() throws Exception {
        LoginMainActivity login = openLogIn();
        // Twitter (its sign-in kit refuses), then Instagram (its sign-in service refuses)
        for (int button : new int[]{R.id.layout_login_fourth, R.id.layout_login_third}) {
            // The latest popup before the press is remembered, so the wait accepts only a new one,
            // told apart by reference.
            PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            Finger.press(login.findViewById(button));
            PopupWindow failure = waitFor(() -> {
                PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
                return latest != before ? latest : null;
            });
            String text = ((TextView) failure.getContentView().findViewById(R.id.content)).getText().toString();
            // The popup's message must end with log_failed; the full text is the assertion's
            // message if it does not.
            assertTrue(text, text.endsWith(login.getString(R.string.log_failed)));
            // The log-in screen stays open after each refusal.
            assertFalse(login.isFinishing());
            assertFalse(AccountManager.getInstance().isLoggedIn());
        }
    }

    @Test
    public void bannedAccountSeesTheBanAndAppeals() throws Exception {
        // The uid is taken first so the accounts and bans rows can share it.
        String uid = server.store.nextId();
        server.store.insert("sdk_accounts", new JSONObject().put("account", "12015550128").put("password", "secret88"));
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("phone", "12015550128")
                .put("mobile", "2015550128").put("nickname", "Bo").put("reg_type", "104").put("time", System.currentTimeMillis() / 1000));
        server.store.insert("bans", new JSONObject().put("uid", uid).put("type", 1).put("desctype", 1).put("lasttime", 90000));
        openLogIn();
        PhoneLoginActivity passwordScreen = openPasswordScreen("2015550128");
        ((PhoneAccountPasswordLayout) passwordScreen.findViewById(R.id.layout_phone_account_password)).setPassword("secret88");
        Finger.press(passwordScreen.findViewById(R.id.btn_bottom));

        // the log-in screen opens again, telling the ban: by whom, why and for how long (90000 s: 2 days)
        LoginMainActivity login = Robolectric.buildActivity(LoginMainActivity.class,
                waitForStarted(passwordScreen, LoginMainActivity.class)).setup().get();
        Finger.check(login);
        // The ban dialog may follow a loading dialog, hence the wait for the dialog that holds the
        // reason view.
        Dialog ban = waitForDialogWith(R.id.appeal_forbid_reason);
        Finger.check(ban);
        String reason = ((TextView) ban.findViewById(R.id.appeal_forbid_reason)).getText().toString();
        // The reason must equal admin_forbid_hint_sex filled with nickname, uid and the duration
        // text.
        assertEquals(login.getString(R.string.admin_forbid_hint_sex, "Bo", uid, "2 days"), reason);
        assertFalse(AccountManager.getInstance().isLoggedIn());

        Finger.press(ban.findViewById(R.id.appeal_link));
        UserAppealActivity appeal = Robolectric.buildActivity(UserAppealActivity.class,
                waitForStarted(login, UserAppealActivity.class)).setup().get();
        Finger.check(appeal);
        ((TextView) appeal.findViewById(R.id.edit_email_account_input)).setText("bo@mail.example");
        ((TextView) appeal.findViewById(R.id.edit_user_appeal_dis)).setText("I posted nothing of the kind");
        Finger.press(appeal.findViewById(R.id.appeal_ok_button));
        // The appeal row must carry the typed address and, as looktext, the exact reason the
        // dialog showed.
        JSONObject row = waitFor(() -> server.store.first("appeals", a -> a.optString("uid").equals(uid)));
        assertEquals("bo@mail.example", row.getString("email"));
        assertEquals(reason, row.getString("looktext"));
        // The appeal screen closes once the server has the appeal.
        waitFor(() -> appeal.isFinishing() ? appeal : null);
    }

    @Test
    public void unknownEmailAddressIsToldItIsNotRegistered() throws Exception {
        LoginMainActivity login = openLogIn();
        // Starts the e-mail log-in screen with the log-in screen as its starter; its intent is
        // then found among that screen's started intents.
        EmailLoginActivity.launch(login, 1);
        EmailLoginActivity emailScreen = Robolectric.buildActivity(EmailLoginActivity.class,
                waitForStarted(login, EmailLoginActivity.class)).setup().get();
        Finger.check(emailScreen);
        EmailAccountPasswordLayout fields = emailScreen.findViewById(R.id.layout_email_account_password);
        fields.setAccount("nobody@mail.example");
        fields.setPassword("secret88");
        Finger.press(emailScreen.findViewById(R.id.btn_register_bottom));
        String notRegistered = emailScreen.getString(R.string.account_is_not_registered_hint);
        // An unknown address ends in the account_is_not_registered_hint toast, and nobody is
        // logged in.
        waitFor(() -> notRegistered.equals(ShadowToast.getTextOfLatestToast()) ? notRegistered : null);
        assertFalse(AccountManager.getInstance().isLoggedIn());
    }

    @Test
    public void newEmailAddressRegistersIsVerifiedByItsMailAndLogsIn() throws Exception {
        LoginMainActivity login = openLogIn();
        // nothing in the app starts the e-mail sign-up screen: started by its intent
        EmailRegisterActivity signUp = Robolectric.buildActivity(EmailRegisterActivity.class,
                new Intent(login, EmailRegisterActivity.class)).setup().get();
        Finger.check(signUp);
        ((EmailAccountPasswordLayout) signUp.findViewById(R.id.layout_email_account_password)).setAccount("neo@mail.example");
        Finger.press(signUp.findViewById(R.id.btn_register_bottom));
        EmailCreatePasswordActivity passwordScreen = Robolectric.buildActivity(EmailCreatePasswordActivity.class,
                waitForStarted(signUp, EmailCreatePasswordActivity.class)).setup().get();
        Finger.check(passwordScreen);
        ((EmailAccountPasswordLayout) passwordScreen.findViewById(R.id.layout_email_account_password)).setPassword("secret88");
        // Signing up sends the address and password; the server then mails the activation code
        // read below.
        Finger.press(passwordScreen.findViewById(R.id.btn_sign_up));

        // the address is to be verified: the verify screen opens and the server mailed the activation link
        ActivityController<EmailVerifyActivity> verify = Robolectric.buildActivity(EmailVerifyActivity.class,
                waitForStarted(passwordScreen, EmailVerifyActivity.class)).setup();
        JSONObject mail = waitFor(() -> server.store.first("mail_codes", c -> c.optString("account").equals("neo@mail.example")));
        // the address waiting for its verification is kept on the device, its password is not
        ServiceConfigManager prefs = ServiceConfigManager.getInstance(login);
        assertEquals("neo@mail.example", prefs.getStringPref("email_active_address", ""));
        assertEquals("", prefs.getStringPref("email_active_password", ""));
        String notVerified = verify.get().getString(R.string.email_not_verified);
        // Pressing verify before the link is opened must only toast that the address is not
        // verified.
        Finger.press(verify.get().findViewById(R.id.btn_verify));
        waitFor(() -> notVerified.equals(ShadowToast.getTextOfLatestToast()) ? notVerified : null);
        assertFalse(AccountManager.getInstance().isLoggedIn());

        // the user opens the link in the mail and comes back to the app: it logs in and opens the home screen
        assertEquals(1, new JSONObject(openLink("/account-sdk/mailLink?code=" + mail.getString("code"))).getInt("ret"));
        // Pausing, stopping, restarting and resuming replays the user leaving for the mail and
        // coming back, the moment the screen is expected to check again and log in.
        verify.pause().stop().restart().resume();
        assertNotNull(waitForStarted(verify.get(), VideoShortActivity.class));
        assertStoredEmailAccount("neo@mail.example");

        // linking a phone to the account opens its number screen (as the linked-accounts row's presenter does)
        new PhoneBindPresenter(login, null).start4();
        PhoneBindActivity bind = Robolectric.buildActivity(PhoneBindActivity.class, waitForStarted(login, PhoneBindActivity.class)).setup().get();
        Finger.check(bind);
        assertFalse(bind.findViewById(R.id.txt_phone_password_tips).isShown()); // it asks no password
    }

    @Test
    public void forgottenEmailPasswordIsResetByTheMailedLink() throws Exception {
        server.store.insert("sdk_accounts", new JSONObject().put("account", "em@mail.example").put("password", "secret88"));
        // The address is kept in the accounts row's phone column, the column
        // assertStoredEmailAccount searches.
        server.store.insert("accounts", new JSONObject().put("uid", server.store.nextId()).put("phone", "em@mail.example")
                .put("nickname", "Em").put("reg_type", "108").put("time", System.currentTimeMillis() / 1000));
        LoginMainActivity login = openLogIn();
        EmailLoginActivity.launch(login, 1);
        EmailLoginActivity emailScreen = Robolectric.buildActivity(EmailLoginActivity.class,
                waitForStarted(login, EmailLoginActivity.class)).setup().get();
        Finger.check(emailScreen);
        // a wrong password: the screen says so, nobody is logged in
        EmailAccountPasswordLayout fields = emailScreen.findViewById(R.id.layout_email_account_password);
        fields.setAccount("em@mail.example");
        fields.setPassword("guess1234");
        Finger.press(emailScreen.findViewById(R.id.btn_register_bottom));
        TextView tip = ((RegisterInvalidTipView) emailScreen.findViewById(R.id.view_invalid_tip)).getTipTv();
        String wrongPassword = emailScreen.getString(R.string.login_password_error);
        // The wrong password is shown in the tip view as login_password_error.
        waitFor(() -> wrongPassword.equals(tip.getText().toString()) ? tip : null);
        assertFalse(AccountManager.getInstance().isLoggedIn());

        Finger.press(emailScreen.findViewById(R.id.txt_forget_password));
        EmailResetPasswordActivity resetScreen = Robolectric.buildActivity(EmailResetPasswordActivity.class,
                waitForStarted(emailScreen, EmailResetPasswordActivity.class)).setup().get();
        Finger.check(resetScreen);
        ((EmailAccountPasswordLayout) resetScreen.findViewById(R.id.layout_email_reset_password)).setAccount("em@mail.example");
        Finger.press(resetScreen.findViewById(R.id.button_email_reset_password_register));
        // the screen says the mail is sent; the server mailed the reset link
        Dialog sent = waitForDialogWith(R.id.txt_email_reset_password_hint);
        Finger.check(sent);
        assertEquals(resetScreen.getString(R.string.reset_password_act_tips_success),
                ((TextView) sent.findViewById(R.id.txt_email_reset_password_hint)).getText().toString());
        // Read once without waiting, since the dialog has already said the mail was sent.
        JSONObject mail = server.store.first("mail_codes", c -> c.optString("account").equals("em@mail.example"));
        // The mail row must be stored with type "3".
        assertEquals("3", mail.getString("type"));

        // the user sets a new password on the link's page, then logs in with it
        assertEquals(1, new JSONObject(openLink("/account-sdk/mailLink?code=" + mail.getString("code") + "&password=new67890")).getInt("ret"));
        // the link works once
        assertEquals(12015, new JSONObject(openLink("/account-sdk/mailLink?code=" + mail.getString("code") + "&password=other999")).getInt("ret"));
        // The e-mail screen stays built behind the reset screen, so its fields take the new
        // password and the same log-in button is pressed again.
        fields.setPassword("new67890");
        Finger.press(emailScreen.findViewById(R.id.btn_register_bottom));
        assertNotNull(waitForStarted(emailScreen, VideoShortActivity.class));
        // The stored account must carry the nickname seeded for the address.
        assertEquals("Em", assertStoredEmailAccount("em@mail.example").nickName);
    }

    /** Opens a page of the server as the user's mail or browser would, and gives its text. */
    private static String openLink(String path) throws Exception {
        // The base URL comes from shorts.server.url; try-with-resources closes the stream once its
        // bytes are read.
        try (InputStream in = new URL(System.getProperty("shorts.server.url") + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The app holds the address's account as the server stored it, and the session token the server handed out. */
    private static AccountInfo assertStoredEmailAccount(String address) throws Exception {
        // Finds the row by address in the phone column, then waits until the app is logged in as
        // that row's uid before comparing tokens.
        JSONObject row = waitFor(() -> server.store.first("accounts", a -> a.optString("phone").equals(address)));
        AccountInfo current = waitFor(() -> AccountManager.getInstance().isLoggedIn()
                && AccountManager.getInstance().getUid().equals(row.optString("uid")) ? AccountManager.getInstance().getCurrentAccount() : null);
        // The app's session token must be the one the server stored for the row.
        assertEquals(row.getString("token"), SessionManager.getInstance().getToken());
        return current;
    }

    /** The password screen for a number, as PhoneRegisterActivity would start it. */
    private static PhoneLoginActivity openPasswordScreen(String phone) throws Exception {
        // The bundle carries country code 1, the number and the abbreviation US.
        Bundle number = new Bundle();
        number.putString("key_country_code", "1");
        number.putString("key_account", phone);
        number.putString("key_country_abbr", "US");
        // Started from the application rather than an activity, so its intent is read from the
        // application's shadow.
        PhoneLoginActivity.start(RuntimeEnvironment.getApplication(), number, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PhoneLoginActivity screen = Robolectric.buildActivity(PhoneLoginActivity.class, started).setup().get();
        // this screen hides the password's show toggle (PhoneLoginActivity), leaving its tap area blank
        Finger.check(screen, R.id.layout_eye);
        return screen;
    }

    /** The slider the phone log-in opens: waits for its picture, slides the piece and lets go. */
    private static void passSlider(Activity from) throws Exception {
        Intent slideIntent = waitForStarted(from, SlidingBlockVerifyActivity.class);
        SlidingBlockVerifyActivity slider = Robolectric.buildActivity(SlidingBlockVerifyActivity.class, slideIntent).setup().get();
        // The slider's root turns visible only once its picture has loaded.
        waitFor(() -> slider.findViewById(R.id.rl_rootView).getVisibility() == View.VISIBLE ? slider : null);
        Finger.check(slider);
        View piece = slider.findViewById(R.id.iv_sliding_block);
        // A down and an up at (0,0), 100 ms apart, with no move between; the wait after them
        // passes only if the slider then finishes.
        long now = SystemClock.uptimeMillis();
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> slider.isFinishing() ? slider : null);
    }

    /** The app holds the number's account as the server stored it, and the session token the server handed out. */
    private static AccountInfo assertStoredAccount(String phone) throws Exception {
        // The row is found by the joined number; the app must be logged in as its uid before the
        // token is compared.
        JSONObject row = waitFor(() -> server.store.first("accounts", a -> a.optString("phone").equals(phone)));
        AccountInfo current = waitFor(() -> AccountManager.getInstance().isLoggedIn()
                && AccountManager.getInstance().getUid().equals(row.optString("uid")) ? AccountManager.getInstance().getCurrentAccount() : null);
        assertEquals(row.getString("token"), SessionManager.getInstance().getToken());
        // the log-in's end reports the number as the account's phone binding
        JSONObject bind = waitFor(() -> server.store.first("binds", b -> b.optString("uid").equals(row.optString("uid"))));
        // bind_type must be "104".
        assertEquals("104", bind.getString("bind_type"));
        return current;
    }

    private static boolean feedShows(String title) {
        // Scans the HOME_PAGE cards under "22" for a FeedBO with the title; returns false while
        // the feed has not loaded.
        for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22")) {
            if (card.data instanceof FeedBO && title.equals(((FeedBO) card.data).titleHint)) {
                return true;
            }
        }
        return false;
    }

    private static Intent waitForStarted(Activity from, Class<?> screen) throws Exception {
        // Drains the activity's started intents in order, skipping those with no component or for
        // other screens, and returns the first for the wanted class; skipped intents are consumed,
        // so a later call cannot find them.
        return waitFor(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            return null;
        });
    }

    /** The dialog that holds the given view, once it shows (a loading dialog may show before it). */
    private static Dialog waitForDialogWith(int viewId) throws Exception {
        // Checks only the latest dialog; an earlier one holding the view no longer counts once
        // another has shown.
        return waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(viewId) != null ? dialog : null;
        });
    }

    /** Runs the main looper while the app's request threads work, until the probe gives something (10 s at most). */
    private static <T> T waitFor(Supplier<T> probe) throws Exception {
        // 200 rounds with a 50 ms sleep give the 10 s bound; the looper is idled before each probe
        // so callbacks posted by request threads run first.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        // A probe that stays null throughout fails the test here.
        throw new AssertionError("timed out");
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

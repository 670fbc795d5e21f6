/*
 * Drives the invite-code screens under Robolectric against a StandInServer that each test seeds
 * through server.store and then reads back to check what the app sent. signIn writes an account
 * row and token on the server and puts the same uid and token in the app's account singletons.
 * Opening InviteCodeActivity makes the page request the signed-in user's own code, which lands in
 * the invite_codes table, and a later user then enters that code through submit. Results are seen
 * through started intents, toasts and new rows, all polled with waitFor, which alternates running
 * the main looper with real sleeps. The server, InviteCodeActivity's source type and the EventBus
 * outlive each test, so each test sets what it needs and uses its own uids.
 */
package com.cmcm.pullnew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.Finger;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.view.activity.PhoneLoginActivity;
import com.cmcm.user.login.view.activity.SlidingBlockVerifyActivity;
import com.cmcm.user.login.view.ui.PhoneAccountPasswordLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Supplier;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/**
 * Entering an invite code: a friend's code opens the home screen with the inviter and pays the running campaign's
 * amount; one's own or an unknown code is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteCodeTest {
    /**
     * One server serves every test in the class. Rows a test inserts are not removed here, which
     * is why every lookup filters by uids used only in that test.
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

    /**
     * Signs a user in on both sides: the server gets an accounts row with the token "tok"+uid, and
     * the app's AccountManager and SessionManager get the same uid and token, so the app's
     * requests match that row. For example, signIn("801", "Ana") stores the token "tok801".
     * Calling it again switches the signed-in user, since it only overwrites.
     */
    private static void signIn(String uid, String name) throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", uid).put("token", "tok" + uid).put("nickname", name));
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = name;
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok" + uid);
    }

    /** Opens the page (which fetches the user's own code), types a code and taps submit. */
    private static InviteCodeActivity submit(String code) throws Exception {
        InviteCodeActivity page = Robolectric.buildActivity(InviteCodeActivity.class).setup().get();
        // Waits for the page's own-code request to reach the server, keyed on the current uid. The
        // returned row is dropped; only the wait matters.
        waitFor(() -> server.store.first("invite_codes",
                r -> r.optString("uid").equals(AccountManager.getInstance().getUid())));
        ((EditText) page.findViewById(R.id.invite_code_input)).setText(code);
        Thread.sleep(600); // taps closer than 0.5 s apart count as one
        TextView submit = page.findViewById(R.id.invite_code_submit);
        com.cmcm.Finger.check(page);
        // The button must show its submit label before the press, so a page in the wrong state
        // fails here rather than later as a missing result.
        assertEquals(page.getString(R.string.invite_code_submit_button), submit.getText().toString());
        com.cmcm.Finger.press(page.findViewById(R.id.invite_code_submit));
        return page;
    }

    @Test
    public void friendsCodeOpensHomeWithTheInviter() throws Exception {
        // The source type is static on InviteCodeActivity's companion and outlives a test, so each
        // test that opens the page directly sets MODE_FIRST first.
        InviteCodeActivity.Companion.setSourceType(InviteCodeActivity.Companion.getMODE_FIRST());
        signIn("801", "Ana");
        // Opening the page as Ana is what creates her code on the server; the activity itself is
        // not kept.
        Robolectric.buildActivity(InviteCodeActivity.class).setup();
        JSONObject anaCode = waitFor(() -> server.store.first("invite_codes", r -> r.optString("uid").equals("801")));

        signIn("802", "Ben");
        InviteCodeActivity page = submit(anaCode.getString("code"));
        // Polls until Ben's page starts another screen; getNextStartedActivity also takes that
        // intent off the queue.
        Intent home = waitFor(() -> shadowOf(page).getNextStartedActivity());
        assertNotNull(home);
        assertEquals(VideoShortActivity.class.getName(), home.getComponent().getClassName());
        // The inviter's uid and nickname travel as extras, taken from Ana's account ("801",
        // "Ana").
        assertEquals("801", home.getStringExtra(VideoShortActivity.EXTRA_INVITER_UID));
        assertEquals("Ana", home.getStringExtra(VideoShortActivity.EXTRA_INVITER_NAME));
    }

    @Test
    public void friendsCodePaysTheCampaignsAmount() throws Exception {
        // A running campaign with money_avg "5". The checks below expect exactly this amount, both
        // in the home screen's toast and in Eve's income row.
        server.store.insert("invite_acts", new JSONObject().put("actid", "a5").put("money_total", "1000")
                .put("money_avg", "5").put("steps", new JSONArray()));
        InviteCodeActivity.Companion.setSourceType(InviteCodeActivity.Companion.getMODE_FIRST());
        signIn("831", "Dee");
        Robolectric.buildActivity(InviteCodeActivity.class).setup();
        JSONObject deeCode = waitFor(() -> server.store.first("invite_codes", r -> r.optString("uid").equals("831")));

        signIn("832", "Eve");
        InviteCodeActivity page = submit(deeCode.getString("code"));
        Intent home = waitFor(() -> shadowOf(page).getNextStartedActivity());
        assertNotNull(home);
        // The home screen is built from the intent the code page started, so it receives the
        // inviter extras.
        Robolectric.buildActivity(VideoShortActivity.class, home).setup();
        String tip = RuntimeEnvironment.getApplication().getString(R.string.invite_code_inviter_tip, "Dee", "5");
        // showedToast matches any toast shown so far, not only the latest, so a later toast does
        // not hide the tip.
        assertNotNull("the home screen tells the campaign's amount", waitFor(() -> ShadowToast.showedToast(tip) ? tip : null));
        // Campaign a5's money_avg "5" must become an incomes row for "832" with money "5".
        assertEquals("and it is paid", "5", server.store.first("incomes", r -> r.optString("uid").equals("832")).getString("money"));
    }

    @Test
    public void ownOrUnknownCodeIsRefused() throws Exception {
        InviteCodeActivity.Companion.setSourceType(InviteCodeActivity.Companion.getMODE_FIRST());
        signIn("811", "Cal");
        // "NOPE" matches no row in invite_codes, so the app shows the retry toast.
        submit("NOPE");
        String retry = RuntimeEnvironment.getApplication().getString(R.string.please_retry_invite_code);
        assertEquals(retry, waitFor(() -> retry.equals(ShadowToast.getTextOfLatestToast()) ? retry : null));

        // Cal's own code exists because the first submit opened the page, which fetched it.
        String own = server.store.first("invite_codes", r -> r.optString("uid").equals("811")).getString("code");
        InviteCodeActivity page = submit(own);
        String ownText = RuntimeEnvironment.getApplication().getString(R.string.dont_user_own_invite);
        assertEquals(ownText, waitFor(() -> ownText.equals(ShadowToast.getTextOfLatestToast()) ? ownText : null));
        // A refused code starts no screen from this page.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void runningCampaignOpensTheCodePageAfterLogIn() throws Exception {
        server.store.insert("invite_acts", new JSONObject().put("actid", "a1").put("money_total", "1000")
                .put("money_avg", "5").put("steps", new JSONArray()));
        // The SDK account is the country code "1" joined to the number "2015550188" from the
        // bundle, with the password typed on the password screen below.
        server.store.insert("sdk_accounts", new JSONObject().put("account", "12015550188").put("password", "secret88"));
        // Gus's row holds the number both with and without the country code, so the log-in for
        // "2015550188" with code "1" finds uid "821". The time is given in seconds.
        server.store.insert("accounts", new JSONObject().put("uid", "821").put("phone", "12015550188")
                .put("mobile", "2015550188").put("nickname", "Gus").put("reg_type", "104").put("time", System.currentTimeMillis() / 1000));

        // the password screen, as the log-in screen opens it for a known number
        Bundle number = new Bundle();
        number.putString("key_country_code", "1");
        number.putString("key_account", "2015550188");
        number.putString("key_country_abbr", "US");
        // start queues its intent on the application, and the password screen is built from that
        // intent.
        PhoneLoginActivity.start(RuntimeEnvironment.getApplication(), number, 1);
        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((PhoneAccountPasswordLayout) login.findViewById(R.id.layout_phone_account_password)).setPassword("secret88");
        // Pressing the bottom button with the password set makes the log-in start the slider
        // check.
        com.cmcm.Finger.press(login.findViewById(R.id.btn_bottom));
        // the slider: the piece is slid and let go
        SlidingBlockVerifyActivity slider = Robolectric.buildActivity(SlidingBlockVerifyActivity.class,
                waitForStarted(login, SlidingBlockVerifyActivity.class)).setup().get();
        // Waits until the slider's root view is visible before touching the piece.
        waitFor(() -> slider.findViewById(R.id.rl_rootView).getVisibility() == View.VISIBLE ? slider : null);
        View piece = slider.findViewById(R.id.iv_sliding_block);
        long now = SystemClock.uptimeMillis();
        // A down and an up 100 ms apart at (0, 0), with no move between them, make up the whole
        // slide.
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));

        // waitForStarted drains the login activity's started intents, skipping those for other
        // screens, until the code page's intent shows up.
        Intent codePage = waitForStarted(login, InviteCodeActivity.class);
        assertNotNull("the invite-code page opens", codePage);
        // Logging in while a campaign runs leaves the source type at MODE_FIRST.
        assertEquals(InviteCodeActivity.Companion.getMODE_FIRST(), InviteCodeActivity.Companion.getSourceType());
        TextView brings = Robolectric.buildActivity(InviteCodeActivity.class, codePage).setup().get().findViewById(R.id.invite_code_text_three);
        // The amount comes from campaign a1's money_avg "5".
        assertEquals("it tells what a friend's code brings", "A friend's code brings you $5", brings.getText().toString());
    }

    @Test
    public void cnCodeCreditsTheCampaignsAmountOnce() throws Exception {
        server.store.insert("invite_acts", new JSONObject().put("actid", "a7").put("money_total", "1000")
                .put("money_avg", "5").put("steps", new JSONArray()));
        signIn("851", "Fay");
        Robolectric.buildActivity(InviteCodeActivity.class).setup();
        String fayCode = waitFor(() -> server.store.first("invite_codes", r -> r.optString("uid").equals("851"))).getString("code");

        signIn("852", "Gil");
        // Two rounds with the same code and the same user; the final check expects a single
        // credit.
        for (int i = 0; i < 2; i++) {
            // the CN log-in opens the code page in its third mode (LoginTransferPresenter.checkInviteCode)
            Activity login = Robolectric.buildActivity(Activity.class).setup().get();
            InviteCodeActivity.Companion.startForResult("", login, InviteCodeActivity.Companion.getMODE_THIRD(), 0,
                    InviteCodeActivity.Companion.getINPUT_TYPE_TEXT());
            InviteCodeActivity page = Robolectric.buildActivity(InviteCodeActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            ((EditText) page.findViewById(R.id.invite_code_input)).setText(fayCode);
            Thread.sleep(600); // taps closer than 0.5 s apart count as one
            Finger.press(page.findViewById(R.id.invite_code_submit));
            // Each round must still be accepted and open the home screen; only the payment is
            // limited.
            assertNotNull("the code is taken", waitForStarted(page, VideoShortActivity.class));
        }
        // Lists the money of every incomes row for "852": one credit gives "[5]", while two would
        // give "[5, 5]".
        assertEquals("the campaign's amount, once", "[5]", server.store.select("incomes", r -> r.optString("uid").equals("852"))
                .stream().map(r -> r.optString("money")).collect(java.util.stream.Collectors.toList()).toString());
    }

    /**
     * Returns the first intent started from the given activity whose component is the given
     * screen, polling with waitFor. Intents for other screens or without a component are consumed
     * and lost along the way. Returns null when waitFor gives up.
     */
    private static Intent waitForStarted(Activity from, Class<?> screen) throws InterruptedException {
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

    /**
     * Polls up to 100 times. Each pass runs the tasks queued on the main looper, then asks the
     * supplier, and a non-null answer ends the loop. After each miss it sleeps 100 ms of real
     * time, so replies from the server can arrive and post to the looper. After about ten seconds
     * it returns null, which the callers' assertNotNull turns into a failure.
     */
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // greenrobot's EventBus rejects registering the same subscriber twice, so the presenter is
        // unregistered after each test to let the next one register it again.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

/*
 * Checks the invite-friends page and the campaign page, PullInviteActivity, against a
 * StandInServer seeded per test through server.store. Each test signs a user in and opens a page,
 * which fetches that user's invite code. Often it then signs a second user in to verify the code
 * through a VerifyInviteCodeMessage sent straight to HttpManager, and signs the first user back in
 * to open a fresh page. Views are found by id or by exact text through findText, while scrollTo
 * pages through RecyclerViews whose rows are not laid out yet. waitFor here advances the main
 * looper's clock 100 ms a pass, so delayed layout work runs too.
 */
package com.cmcm.pullnew.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.pullnew.message.VerifyInviteCodeMessage;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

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

import java.time.Duration;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * The invite-friends page shows the player's code and whether friends entered it. The invite campaign's page
 * (PullInviteActivity) shows the steps a player's friends reached; a reached step's prize is claimed.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest {
    /**
     * Shared by every test in the class. Tables are not reset, so each test uses its own uids, and
     * campaignTotalShowsEveryDigit removes the campaign it adds.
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
     * Puts the token "tok"+uid on the server's account row and the same uid and token in the app.
     * For example, signIn("921", "Tom") makes requests carry "tok921". Calling it again switches
     * users.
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

    @Test
    public void tellsWhetherFriendsUsedTheCode() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        signIn("921", "Tom");
        InviteFriendActivity first = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        JSONObject code = waitFor(() -> server.store.first("invite_codes", r -> r.optString("uid").equals("921")));
        assertNotNull(code);
        // findText matches the TextView's whole text, so the code must be shown on its own, not
        // inside a longer sentence.
        TextView shown = (TextView) waitFor(() -> findText(first.getWindow().getDecorView(), code.optString("code")));
        assertNotNull("the page shows the player's code", shown);
        assertNotNull("and that no friend used it yet",
                waitFor(() -> scrollTo(first.getWindow().getDecorView(), first.getString(R.string.invite_no_title))));
        com.cmcm.Finger.check(first);

        signIn("922", "Zoe");
        // A one-element array lets the callback lambda write to it. The wait ends once the
        // callback has stored a non-zero first argument.
        int[] done = {0};
        // Zoe enters Tom's code through the request itself rather than through a page.
        HttpManager.getInstance().add(new VerifyInviteCodeMessage(code.getString("code"), (c, r) -> done[0] = c));
        waitFor(() -> done[0] != 0 ? done : null);

        signIn("921", "Tom");
        // A new page is opened so the counts are fetched again after Zoe's entry.
        InviteFriendActivity page = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        // outside a double-reward campaign the page tells that friends joined (it lists them only in one)
        assertNotNull("the friend is counted", waitFor(() -> scrollTo(page.getWindow().getDecorView(),
                page.getString(R.string.invite_no_title_ei))));
        com.cmcm.Finger.check(page);
    }

    @Test
    public void campaignStepPrizeIsClaimed() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        // Two steps: one friend earns 5 and three friends earn 20, so a single friend reaches only
        // the first step. The start and end times are strings of seconds.
        server.store.insert("invite_acts", new JSONObject().put("actid", "a1").put("start_time", "1700000000")
                .put("end_time", "1900000000").put("money_total", "100").put("money_avg", "5")
                .put("steps", new JSONArray().put(new JSONObject().put("request_count", 1).put("money", 5))
                        .put(new JSONObject().put("request_count", 3).put("money", 20))));
        signIn("931", "Ana"); // nothing in the app opens the page: started by its intent
        // This first visit only makes the page fetch Ana's code, which the friend then enters.
        PullInviteActivity first = Robolectric.buildActivity(PullInviteActivity.class).setup().get();
        JSONObject code = waitFor(() -> server.store.first("invite_codes", r -> r.optString("uid").equals("931")));
        assertNotNull(code);
        assertNotNull("the page offers the player's code", waitFor(() -> ((TextView) first.findViewById(R.id.tv_my_referral))
                .getText().toString().contains(code.optString("code")) ? first : null));
        com.cmcm.Finger.check(first);
        first.finish();

        signIn("932", "Ben"); // a friend enters the code
        int[] done = {0};
        HttpManager.getInstance().add(new VerifyInviteCodeMessage(code.getString("code"), (c, r) -> done[0] = c));
        waitFor(() -> done[0] != 0 ? done : null);

        signIn("931", "Ana");
        // not made visible: the step to claim pulses without end, and a drawn window would never go idle
        PullInviteActivity page = Robolectric.buildActivity(PullInviteActivity.class).create().start().resume().get();
        // The invited count reads "1" once Ben's entry has loaded.
        TextView invited = waitFor(() -> {
            TextView text = page.findViewById(R.id.tv_invited_number);
            return "1".equals(text.getText().toString()) ? text : null;
        });
        assertNotNull("one friend joined", invited);
        // The search stays inside the step container, so the same text elsewhere on the page is
        // not matched.
        TextView status = (TextView) findText(page.findViewById(R.id.ll_step_container),
                page.getString(R.string.pull_new_invite_status_to_receive));
        assertNotNull("the first step's prize waits", status);
        ((ViewGroup) page.findViewById(R.id.ll_step_container)).getChildAt(0).findViewById(R.id.vs_invite_step_left).performClick();
        // The server counts steps from 0, so the claimed first step is stored as step 0.
        assertNotNull("the prize is claimed", waitFor(() -> server.store.first("invite_prizes",
                r -> r.optString("uid").equals("931") && r.optInt("step") == 0)));
        // The same status view is read again, so its text must change in place to the received
        // label.
        assertNotNull(waitFor(() -> page.getString(R.string.pull_new_invite_status_received)
                .equals(status.getText().toString()) ? status : null));
        // Exactly one income for Ana, the first step's prize; the second step stays unclaimed.
        assertEquals(1, server.store.select("incomes", r -> r.optString("uid").equals("931")).size());
    }

    @Test
    public void inviteShareOffersTheCampaignsSevenChannels() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        signIn("941", "Eve");
        PullInviteActivity page = Robolectric.buildActivity(PullInviteActivity.class).setup().get();
        // The invite button shows only once the code has loaded, so this wait both finds the
        // button and checks that it shows.
        View invite = waitFor(() -> page.findViewById(R.id.tv_invite).isShown() ? page.findViewById(R.id.tv_invite) : null);
        assertNotNull("the page offers to invite once the player's code is in", invite);
        com.cmcm.Finger.press(invite);
        ViewGroup secondRow = waitFor(() -> {
            // The dialog fragment is looked up by its tag. It is null until shown and its dialog
            // is null until created; either case keeps the wait going.
            DialogFragment share = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("ShareDialog");
            return share == null || share.getDialog() == null ? null : share.getDialog().findViewById(R.id.share_items2);
        });
        assertNotNull("the share dialog opens", secondRow);
        assertEquals("four channels in the first row, the other three in the second", 3, secondRow.getChildCount());
    }

    @Test
    public void campaignTotalShowsEveryDigit() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        JSONObject act = new JSONObject().put("actid", "a9").put("start_time", "1700000000")
                .put("end_time", "1900000000").put("money_total", "123456789").put("money_avg", "5")
                .put("steps", new JSONArray().put(new JSONObject().put("request_count", 1).put("money", 5)));
        // The row is put at the front of the table rather than appended with insert, so this
        // campaign is the one the page shows.
        server.store.table("invite_acts").add(0, act); // the campaign the operator runs now
        try {
            signIn("951", "Ola");
            PullInviteActivity page = Robolectric.buildActivity(PullInviteActivity.class).setup().get();
            // The total 123456789 is expected as "123,456,789", with every digit kept and grouped
            // by commas.
            String title = page.getString(R.string.pull_new_invite_title, "123,456,789");
            TextView earn = page.findViewById(R.id.tv_earn_title);
            assertNotNull("the campaign's total shows as sent", waitFor(() -> title.equals(earn.getText().toString()) ? earn : null));
        } finally {
            // Removing the row in finally keeps this campaign out of later tests, even when the
            // check fails.
            server.store.table("invite_acts").remove(act);
        }
    }

    @After
    public void endProcess() {
        // greenrobot's EventBus rejects a second registration of the same subscriber, so
        // unregistering after each test lets the next one register it again.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /** The user scrolls the page's lists row by row until a row shows the text. */
    private static View scrollTo(View root, String text) {
        // The whole tree is searched once without scrolling; the lists are scrolled only if that
        // fails.
        View found = findText(root, text);
        for (RecyclerView list : lists(root, new java.util.ArrayList<>())) {
            // Steps each list from row 0 to its last item and stops at the first match. A list
            // already passed is not scrolled back.
            for (int row = 0; found == null && row < list.getAdapter().getItemCount(); row++) {
                list.scrollToPosition(row);
                // Advancing the looper 20 ms lets the list lay out the row it was scrolled to
                // before the search repeats.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                found = findText(root, text);
            }
        }
        // Null when no view, in a list row or elsewhere, holds exactly that text.
        return found;
    }

    /**
     * Walks the view tree depth-first and keeps every RecyclerView that has an adapter, including
     * lists nested inside others. A list without an adapter is skipped, but its children are still
     * searched.
     */
    private static java.util.List<RecyclerView> lists(View view, java.util.List<RecyclerView> into) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            into.add((RecyclerView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given text. The first match in
     * child order wins, and subclasses of TextView such as buttons count too.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Up to 100 passes. Each advances the main looper 100 ms, and after a miss the method sleeps
     * 100 ms of real time. It returns null after about ten seconds, which the callers'
     * assertNotNull turns into a failure.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            // idleFor moves the looper's clock forward, so tasks posted with a delay also run,
            // which idle alone would leave queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets lists lay out (a frame)
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

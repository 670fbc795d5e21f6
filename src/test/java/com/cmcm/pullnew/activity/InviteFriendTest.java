package com.cmcm.pullnew.activity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.pullnew.message.VerifyInviteCodeMessage;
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
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.Supplier;

import standin.server.StandInServer;

/** The invite-friends page shows the player's code and whether friends entered it. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendTest {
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
        TextView shown = (TextView) waitFor(() -> findText(first.getWindow().getDecorView(), code.optString("code")));
        assertNotNull("the page shows the player's code", shown);
        assertNotNull("and that no friend used it yet",
                waitFor(() -> scrollTo(first.getWindow().getDecorView(), first.getString(R.string.invite_no_title))));

        signIn("922", "Zoe");
        int[] done = {0};
        HttpManager.getInstance().add(new VerifyInviteCodeMessage(code.getString("code"), (c, r) -> done[0] = c));
        waitFor(() -> done[0] != 0 ? done : null);

        signIn("921", "Tom");
        InviteFriendActivity page = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        // outside a double-reward campaign the page tells that friends joined (it lists them only in one)
        assertNotNull("the friend is counted", waitFor(() -> scrollTo(page.getWindow().getDecorView(),
                page.getString(R.string.invite_no_title_ei))));
    }

    /** The user scrolls the page's lists row by row until a row shows the text. */
    private static View scrollTo(View root, String text) {
        View found = findText(root, text);
        for (RecyclerView list : lists(root, new java.util.ArrayList<>())) {
            for (int row = 0; found == null && row < list.getAdapter().getItemCount(); row++) {
                list.scrollToPosition(row);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                found = findText(root, text);
            }
        }
        return found;
    }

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

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets lists lay out (a frame)
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

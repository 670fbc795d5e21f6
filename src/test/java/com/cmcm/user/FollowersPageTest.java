package com.cmcm.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.fra.FollowFra;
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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** My followers: the list the server keeps, and following one of them back from it, then unfollowing. */
@RunWith(RobolectricTestRunner.class)
public class FollowersPageTest {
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
        de.greenrobot.event.EventBus.getDefault().unregister(com.cmcm.prerogative.presenter.PrerogativeTimePresenter.INSTANCE);
    }

    /**
     * Up to 80 rounds of 100 ms main-looper time plus 100 ms real sleep, about 8 s; the final
     * assertTrue re-checks the condition so a timeout fails with the given message.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Depth-first search, root first, returning the first view whose id is following_follow and
     * stopping the child loop once one is found; null when none exists, as before the list has
     * loaded.
     */
    private static View followButton(View root) {
        View found = root.getId() == R.id.following_follow ? root : null;
        if (root instanceof ViewGroup) {
            for (int i = 0; found == null && i < ((ViewGroup) root).getChildCount(); i++) {
                found = followButton(((ViewGroup) root).getChildAt(i));
            }
        }
        return found;
    }

    /**
     * True when at least one follows row has uid as the follower and followUid as the one
     * followed; the direction matters, so follows("701", "702") is a different row from the seeded
     * 702-follows-701 row.
     */
    private static boolean follows(String uid, String followUid) {
        return !server.store.select("follows", f -> f.optString("uid").equals(uid)
                && f.optString("follow_uid").equals(followUid)).isEmpty();
    }

    @Test
    public void followerListFollowBackUnfollowAndExpiredToken() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "701").put("token", "tok701").put("nickname", "Ria"));
        server.store.insert("accounts", new JSONObject().put("uid", "702").put("token", "tok702").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "703").put("token", "tok703").put("nickname", "Zoe"));
        // Only 702 follows 701, so the signed-in 701 has exactly one follower; 703 has no follow
        // rows and must not appear.
        server.store.insert("follows", new JSONObject().put("uid", "702").put("follow_uid", "701"));
        AccountInfo me = new AccountInfo();
        me.uid = "701";
        me.nickName = "Ria";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        // The token equals the one stored on account 701, so the server accepts requests made as
        // this user.
        SessionManager.getInstance().setToken("tok701");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavorActivity.class)
                .putExtra(FavorActivity.Companion.getFromSourceKey(), FollowFra.FollowType.FOLLOWERS);
        FavorActivity page = Robolectric.buildActivity(FavorActivity.class, intent).setup().get();
        View list = page.findViewById(R.id.followers_list);
        // The button is looked up afresh on each poll, because the row views may be rebuilt when
        // the list updates.
        waitFor("my one follower is listed", () -> followButton(list) != null);
        assertEquals("Leo", ((TextView) page.findViewById(R.id.following_name)).getText().toString());
        // Each follow button's tag holds its row's FollowAdapter.ItemValue; followed is false here
        // since 701 does not yet follow 702.
        assertFalse(((FollowAdapter.ItemValue) followButton(list).getTag()).followed);
        com.cmcm.Finger.check(page);

        com.cmcm.Finger.press(followButton(list));
        // The press goes through the server, so the store is polled for the new 701-follows-702
        // row.
        waitFor("following back is stored", () -> follows("701", "702"));
        waitFor("the row shows us as friends",
                () -> ((FollowAdapter.ItemValue) followButton(list).getTag()).followType == 50008);

        // A second press on the same row, now followed, removes the follow again.
        com.cmcm.Finger.press(followButton(list));
        waitFor("the unfollow is stored", () -> !follows("701", "702"));
        waitFor("the row offers to follow again", () -> !((FollowAdapter.ItemValue) followButton(list).getTag()).followed);

        // a token the server no longer knows: the follow is refused and the log-in screen opens
        SessionManager.getInstance().setToken("expired");
        // "expired" matches no account's token, so this follow request is refused.
        com.cmcm.Finger.press(followButton(list));
        waitFor("log-in opens", () -> {
            // peekNextStartedActivity leaves the intent in the queue, so a non-matching earlier
            // intent keeps the loop waiting until the timeout.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && LoginMainActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // The refused press stored nothing: the row removed by the unfollow is still absent.
        assertFalse(follows("701", "702"));
    }

    @Test
    public void noFollowersShowsTheEmptyTip() throws Exception {
        // Account 711 has no follow rows at all, so its follower list comes back empty.
        server.store.insert("accounts", new JSONObject().put("uid", "711").put("token", "tok711").put("nickname", "Ada"));
        AccountInfo me = new AccountInfo();
        me.uid = "711";
        me.nickName = "Ada";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok711");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavorActivity.class)
                .putExtra(FavorActivity.Companion.getFromSourceKey(), FollowFra.FollowType.FOLLOWERS);
        FavorActivity page = Robolectric.buildActivity(FavorActivity.class, intent).setup().get();
        TextView tip = page.findViewById(R.id.no_tip);
        waitFor("the page says no one follows me", () -> tip.getVisibility() == View.VISIBLE);
        // The tip must carry the wording for one's own follower page, the followers_no_tip_my
        // string.
        assertEquals(page.getString(R.string.followers_no_tip_my), tip.getText().toString());
        com.cmcm.Finger.check(page);
    }
}

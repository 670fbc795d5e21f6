/*
 * Checks the price shown when forwarding a video to a user who charges for messages. The store
 * holds account 911 following 912 and a price row for 912 with the value 5. The test signs in as
 * 911, opens the forward list, presses 912's row and reads the dialog's price text. Its plain
 * characters must equal the formatted string resource, while a single image span covers the word
 * for coins.
 */
package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.cmcm.letter.MsgTestSupport;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.server.StandInServer;

/** Forwarding a video to a user who asks a price: the dialog states the price, the coin icon in place of the word for
 * coins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MsgTestSupport.ShadowJobIntentService.class, instrumentedPackages = "android.support.v4.app")
public class PaidForwardTest {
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
    public void paidForwardShowsTheCoinIconInItsPrice() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "911").put("token", "tok911").put("nickname", "Ida"));
        server.store.insert("accounts", new JSONObject().put("uid", "912").put("token", "t912").put("nickname", "Uma"));
        server.store.insert("follows", new JSONObject().put("uid", "911").put("follow_uid", "912"));
        // The price row belongs to the receiver 912, not the sender; its value 5 is what the
        // dialog's string is formatted with.
        server.store.insert("im_prices", new JSONObject().put("uid", "912").put("coc", "5"));
        AccountInfo account = new AccountInfo();
        account.uid = "911";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        // The token matches the server's account row for 911.
        SessionManager.getInstance().setToken("tok911");

        Activity player = Robolectric.buildActivity(Activity.class).setup().get();
        VideoForwardUserListActivity.start(player, "cover.jpg", "v2", "f2");
        VideoForwardUserListActivity forward = Robolectric.buildActivity(VideoForwardUserListActivity.class,
                shadowOf(player).getNextStartedActivity()).setup().get();
        RecyclerView list = ((RefreshRecyclerView) forward.findViewById(R.id.list_recycler)).recyclerView;
        View uma = null;
        // Polls until a row with a name view appears; as 911 follows only 912, that row is the
        // receiver's.
        for (int i = 0; i < 50 && uma == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            for (int c = 0; c < list.getChildCount(); c++) {
                if (list.getChildAt(c).findViewById(R.id.user_name) != null) {
                    uma = list.getChildAt(c);
                }
            }
        }

        // picking her opens the dialog with her price, the coin icon in place of the word for coins
        com.cmcm.Finger.press(uma);
        Dialog dialog = null;
        // Up to 50 rounds of 100 ms looper time and 100 ms sleep for the dialog the press opens.
        for (int i = 0; i < 50 && dialog == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            dialog = ShadowDialog.getLatestDialog();
        }
        assertEquals("Uma", ((TextView) dialog.findViewById(R.id.nickname_text)).getText().toString());
        // The cast requires the text to be Spanned; a plain String here would throw.
        Spanned price = (Spanned) ((TextView) dialog.findViewById(R.id.cos_text)).getText();
        // toString drops the spans, so this compares characters only: share_video_dialog_content
        // formatted with 5.
        assertEquals(forward.getString(R.string.share_video_dialog_content, "5"), price.toString());
        // Exactly one image span over the whole text, and it must cover the characters of coins,
        // so the icon is drawn in place of that word while the text still contains it.
        ImageSpan[] icons = price.getSpans(0, price.length(), ImageSpan.class);
        assertEquals(1, icons.length);
        assertEquals("coins", price.subSequence(price.getSpanStart(icons[0]), price.getSpanEnd(icons[0])).toString());
        com.cmcm.Finger.check(dialog);
    }
}

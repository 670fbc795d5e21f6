package com.cmcm.user.account;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.AnchorAct;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/**
 * Editing my profile: the page shows my name, Save does nothing until something changed, and interests are picked
 * from those the server offers. Saving a change is blocked before any request by the word check, so it is not
 * tested here.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileTest {
    /**
     * One server serves all tests in the class; each test seeds its own uids so rows from other
     * tests do not match.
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    @Test
    public void showsMyNameSaveWaitsForAChangeAndInterestsArePicked() throws Exception {
        // The returned row is kept so the test can read the stored nickname after pressing Save.
        JSONObject row = server.store.insert("accounts", new JSONObject().put("uid", "611").put("token", "tok611").put("nickname", "Ria"));
        // These interests are what the picker offers: travel and music from Leo, dance from Zoe.
        server.store.insert("accounts", new JSONObject().put("uid", "612").put("nickname", "Leo").put("interest", "travel,music"));
        server.store.insert("accounts", new JSONObject().put("uid", "613").put("nickname", "Zoe").put("interest", "dance"));
        AccountInfo me = new AccountInfo();
        me.uid = "611";
        me.nickName = "Ria";
        me.loginType.value = 104;
        // Music is already mine, so it should be left out of the offers and kept in the result.
        me.mInterestsList.add("music");
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok611");

        EditAttribActivity page = Robolectric.buildActivity(EditAttribActivity.class).setup().get();
        Finger.check(page);
        assertEquals("Ria", ((EditText) page.findViewById(R.id.edit_user_name)).getText().toString());
        // Pressing Save with nothing changed should produce no toast, keep the page open and leave
        // the stored name as "Ria".
        Finger.press(page.findViewById(R.id.toolbar_tv_second));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("nothing to save: no check, no message", ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
        assertEquals("Ria", row.getString("nickname"));

        // the gender, picked from its sheet, shows on the page
        Finger.press(page.findViewById(R.id.id_gender));
        // The latest dialog is the gender sheet just opened by the press.
        Dialog gender = ShadowDialog.getLatestDialog();
        Finger.check(gender);
        Finger.press(gender.findViewById(R.id.gender_select_female));
        assertFalse(gender.isShowing());
        assertEquals(page.getString(R.string.female), ((TextView) page.findViewById(R.id.tv_gender)).getText().toString());

        // my interests: the ones others saved are offered, less mine; picking one adds it to what Save hands back
        Finger.press(page.findViewById(R.id.edit_interest_add));
        // The picker is built from the intent the page started for a result, so it receives the
        // page's extras.
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        EditInterestActivity interests = Robolectric.buildActivity(EditInterestActivity.class, pick).setup().get();
        ViewGroup offered = interests.findViewById(R.id.edit_recommed_layout);
        // Polls up to 50 rounds of 100 ms, about 5 s, until the two offers are added.
        for (int i = 0; i < 50 && offered.getChildCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // From travel, music and dance, removing my music leaves travel then dance, in the order
        // the server gave them.
        assertEquals(List.of("travel", "dance"), tags(offered));
        Finger.check(interests);
        // Picking travel gives two selected: music plus travel.
        Finger.press(offered.getChildAt(0).findViewById(R.id.tag_txt));
        assertEquals("2", ((TextView) interests.findViewById(R.id.edit_selected_num)).getText().toString());
        Finger.press(interests.findViewById(R.id.header_right_btn));
        // The confirm button returns the selected list under "list", with my existing interest
        // first.
        assertEquals(List.of("music", "travel"),
                shadowOf(interests).getResultIntent().getStringArrayListExtra("list"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is a real JPEG, read back from the profile's avatar
    public void pickedAvatarIsStoredAndShownOnMyProfileWithMySignature() throws Exception {
        // The signature is stored only on the server row; the profile page must fetch it.
        JSONObject row = server.store.insert("accounts", new JSONObject().put("uid", "621").put("token", "tok621")
                .put("nickname", "Kai").put("usign", "Out on the rocks"));
        AccountInfo me = new AccountInfo();
        me.uid = "621";
        me.nickName = "Kai";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok621");

        // the editor: the avatar, from the gallery, cropped into the file the picker is given
        EditAttribActivity page = Robolectric.buildActivity(EditAttribActivity.class).setup().get();
        Finger.check(page);
        Finger.press(page.findViewById(R.id.edit_poster));
        Finger.check(ShadowDialog.getLatestDialog());
        Finger.press(ShadowDialog.getLatestDialog().findViewById(R.id.id_local_photo));
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        // The picker is told to write its output to this Uri, and the page later reads from that
        // file.
        Uri cropped = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 120 by 120 solid red picture, stored as JPEG at quality 90.
        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(cropped.getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty data intent is enough, because the page reads the cropped image from the output
        // file.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        String base = System.getProperty("shorts.server.url");
        // Polls up to 100 rounds, about 10 s, until the account's face field points to a picture
        // on the server, which shows the upload was stored.
        for (int i = 0; i < 100 && !row.optString("face").startsWith(base + "/picture"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(row.optString("face"), row.optString("face").startsWith(base + "/picture"));

        // my profile: the new avatar (red) and the signature the server keeps
        AnchorAct profile = Robolectric.buildActivity(AnchorAct.class,
                new Intent(page, AnchorAct.class).putExtra("uid", "621")).setup().get();
        ImageView avatar = profile.findViewById(R.id.anchor_header_avatar);
        for (int i = 0; i < 100 && !red(avatar); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("the avatar shows the picked picture", red(avatar));
        Finger.check(profile);
        assertEquals("Out on the rocks", ((TextView) profile.findViewById(R.id.anchor_header_sign)).getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is a real JPEG, read back from the editor's avatar
    public void newAvatarStaysMyAvatarWhenAnOlderOneIsCleared() throws Exception {
        String base = System.getProperty("shorts.server.url");
        server.store.insert("accounts", new JSONObject().put("uid", "631").put("token", "tok631").put("nickname", "Ana"));
        for (String old : new String[] {"/picture?id=old1", "/picture?id=old2"}) {
            // Two older avatars are seeded, each with the same small and large poster address.
            server.store.insert("posters", new JSONObject().put("uid", "631").put("poster", base + old).put("big_poster", base + old));
        }
        AccountInfo me = new AccountInfo();
        me.uid = "631";
        me.nickName = "Ana";
        me.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok631");

        EditAttribActivity page = Robolectric.buildActivity(EditAttribActivity.class).setup().get();
        Finger.press(page.findViewById(R.id.edit_poster));
        Finger.press(ShadowDialog.getLatestDialog().findViewById(R.id.id_local_photo));
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        // the new avatar becomes my face and the first older one is cleared from the server
        for (int i = 0; i < 100 && AccountManager.getInstance().getCurrentAccount().mPosterList.size() != 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The older poster "old1" must be gone from the server's rows.
        assertNull(server.store.first("posters", p -> p.optString("poster").equals(base + "/picture?id=old1")));

        // opened again, the editor still shows the new avatar (red), not the older one left
        EditAttribActivity again = Robolectric.buildActivity(EditAttribActivity.class).setup().get();
        ImageView avatar = again.findViewById(R.id.edit_poster);
        for (int i = 0; i < 50 && !red(avatar); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("the editor shows the new avatar", red(avatar));
    }

    /**
     * A drawable that is not a BitmapDrawable, such as a placeholder, counts as not red. Only the
     * centre pixel is checked, with loose bounds, because JPEG compression and scaling shift exact
     * values; for example, red 254, green 0 and blue 1 passes.
     */
    private static boolean red(ImageView view) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    /**
     * Reads each child's tag text in layout order; a child without that text view would throw.
     */
    private static List<String> tags(ViewGroup layout) {
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            tags.add(((TextView) layout.getChildAt(i).findViewById(R.id.tag_txt)).getText().toString());
        }
        return tags;
    }
}

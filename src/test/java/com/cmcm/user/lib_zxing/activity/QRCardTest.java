package com.cmcm.user.lib_zxing.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.cmlive.activity.SplashActivity;
import com.cmcm.letter.MsgTestSupport;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.util.PermissionUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.greenrobot.event.EventBus;

/** My QR card: the code on it, read back as a scanner would, links to the user's page. */
@RunWith(RobolectricTestRunner.class)
public class QRCardTest {

    /** My card, signed in as uid, in the app as started: the splash (storage allowed) sets up what the screens share. */
    private static QRCodeActivity openMyCard(String uid) {
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = "Qi";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        Robolectric.buildActivity(SplashActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        QRCodeActivity screen = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        Finger.check(screen);
        return screen;
    }

    @Test
    public void myCardCodeLinksToMyPage() throws Exception {
        QRCodeActivity screen = openMyCard("100042");
        shadowOf(Looper.getMainLooper()).idle();
        ImageView code = screen.findViewById(R.id.user_qr_img);
        Bitmap bitmap = ((BitmapDrawable) code.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        assertEquals("http://www.qrcard.example/user/index.html?s=100042", text);
    }

    /** The card's save row and share buttons are in reach; a share to an app the phone lacks names it, and once the
     * phone has it the share hands it the card's text. */
    @Test
    public void saveAndShareAreInReachAndAShareHandsOverItsText() {
        QRCodeActivity screen = openMyCard("100044");
        View messenger = (View) MsgTestSupport.find(screen.findViewById(R.id.share_content), "Messenger").getParent();
        Finger.press(messenger);
        assertEquals("Messenger is not installed", ShadowToast.getTextOfLatestToast());
        assertTrue(MsgTestSupport.onScreen(screen.findViewById(R.id.dlg_save_qrcard))); // the page scrolled to the strip
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.orca";
        shadowOf(screen.getPackageManager()).installPackage(app);
        Finger.press(messenger);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.facebook.orca", sent.getPackage());
        assertEquals("Scan to follow @Qi http://www.share.example/user/index.html?from=Messenger&kid=524",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void qrLinkOpensMyCardOrTheStartWhenSignedOut() {
        H5OpenQRActivity opener = Robolectric.buildActivity(H5OpenQRActivity.class).setup().get();
        Finger.check(opener);
        assertEquals(SplashActivity.class.getName(), shadowOf(opener).getNextStartedActivity().getComponent().getClassName());

        AccountInfo account = new AccountInfo();
        account.uid = "100043";
        account.loginType.value = 104;
        AccountManager.getInstance().setAccountInfo(account);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.cameraPermissions);
        org.robolectric.android.controller.ActivityController<H5OpenQRActivity> open = Robolectric.buildActivity(H5OpenQRActivity.class).setup();
        assertEquals(QRCodeActivity.class.getName(), shadowOf(open.get()).getNextStartedActivity().getComponent().getClassName());
        open.pause().stop();
        assertEquals(true, open.get().isFinishing());
    }

    /** The scanner, started by its start() from a screen (its one caller, SearchChooseFriendsView, is in no layout), camera
     * allowed: its capture view shows, but the camera opens only once the preview surface exists, which no display gives
     * here, so nothing is decoded; back closes it. */
    @Test
    public void scannerShowsItsCaptureViewAndWaitsForTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.cameraPermissions);
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ScanActivity.start(from);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        Finger.check(scan);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(scan.captureFragment.getView(), ((android.view.ViewGroup) scan.findViewById(R.id.fl_scan)).getChildAt(0));
        assertEquals(android.view.View.VISIBLE, scan.findViewById(R.id.preview_view).getVisibility());
        assertEquals(null, scan.captureFragment.handler);
        Finger.press(scan.findViewById(R.id.qr_act_back));
        assertEquals(true, scan.isFinishing());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

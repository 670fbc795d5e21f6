package com.cm.imageloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ServerAddressUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import standin.server.StandInServer;

/** An image view given a picture's address shows its placeholder, then the picture the server sends. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadTest {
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
     * Runs up to 40 rounds, each advancing the main looper 100 ms of shadow time and then sleeping
     * 50 ms of real time so the loader's threads can finish, and stops early once the width equals
     * expected. Passing -1, which no width matches, forces all 40 rounds (about 2 s real), so the
     * width returned is the settled one. Each check casts to BitmapDrawable, so the placeholder
     * must be one too.
     */
    private static int shownWidth(AsyncImageView view, int expected) throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            if (((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == expected) {
                break;
            }
        }
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void thePictureReplacesThePlaceholder() throws Exception {
        AsyncImageView view = new AsyncImageView(RuntimeEnvironment.getApplication());
        view.loadImage(ServerAddressUtils.SERVER + "/pic?w=24&h=12&c=3366cc", R.drawable.default_bmp);
        assertEquals(24, shownWidth(view, 24));
        assertEquals(12, ((BitmapDrawable) view.getDrawable()).getBitmap().getHeight());

        // a picture the server lacks keeps the placeholder (48 wide); of two asked in turn, the last is shown
        AsyncImageView missing = new AsyncImageView(RuntimeEnvironment.getApplication());
        missing.loadImage(ServerAddressUtils.SERVER + "/pic-gone.png", R.drawable.default_bmp);
        // Waiting the full time means a late load would already have replaced the placeholder.
        assertEquals(48, shownWidth(missing, -1));
        view.loadImage(ServerAddressUtils.SERVER + "/pic?w=40&h=12", R.drawable.default_bmp);
        view.loadImage(ServerAddressUtils.SERVER + "/pic?w=30&h=12", R.drawable.default_bmp);
        assertEquals(30, shownWidth(view, 30));
        // A second full wait shows the earlier 40-wide request never lands afterwards to overwrite
        // the 30-wide one.
        assertEquals(30, shownWidth(view, -1));
    }
}

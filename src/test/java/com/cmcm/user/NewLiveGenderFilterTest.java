/*
 * Checks that choosing female on the LIVE tab's new list, while that list's request is still
 * waiting, ends with only the female host's live. The filter button is turned on both in the
 * server's cloud_config table and in the config file CloudConfig reads. Then a request to /hold on
 * another thread keeps the server busy, so the list's request waits behind it. The female button
 * is pressed during that wait, the hold is released, and the cards under channel key "9" must
 * settle to that single title. The helpers and storeLive come from LiveListsTest.
 */
package com.cmcm.user;

import com.cmcm.Finger;
import static com.cmcm.user.LiveListsTest.storeLive;
import static com.cmcm.user.LiveListsTest.titles;
import static com.cmcm.user.LiveListsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cmcm.record.game.smarttablayout.SmartTabLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfig;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** The LIVE tab's new list with its gender filter (its own class: the app starts once per class). */
@RunWith(RobolectricTestRunner.class)
public class NewLiveGenderFilterTest {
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
    public void femaleChosenWhileTheListLoadsListsOnlyFemaleHosts() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "7500").put("token", "tok7500").put("nickname", "Ana"));
        server.store.insert("accounts", new JSONObject().put("uid", "7501").put("token", "tok7501").put("nickname", "Max").put("sex", "1"));
        // The filtered list must keep only this host's live, whose account is stored with sex "0",
        // and drop the other host's, whose account has sex "1".
        server.store.insert("accounts", new JSONObject().put("uid", "7502").put("token", "tok7502").put("nickname", "Ivy").put("sex", "0"));
        storeLive(server, "N1", "7501", "his show", 1, 50, now - 100, "IN", 28.61, 77.20);
        storeLive(server, "N2", "7502", "her show", 1, 80, now, "US", 40.71, -74.00);
        // the operator shows the new list's gender filter (cloud config 2/new1_button/button_show)
        server.store.insert("cloud_config", new JSONObject().put("type", "2").put("section", "new1_button").put("key", "button_show").put("value", 1));
        // The file gets the same 2 → new1_button → button_show = 1 setting as the server row, and
        // init() runs after the write so that the loaded config includes it.
        Files.write(CloudConfig.getConfigFile(RuntimeEnvironment.getApplication()).toPath(),
                "{\"2\": {\"new1_button\": {\"button_show\": 1}}}".getBytes(StandardCharsets.UTF_8));
        CloudConfig.getInstance().init();
        AccountInfo me = new AccountInfo();
        me.uid = "7500";
        me.nickName = "Ana";
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok7500");

        VideoShortActivity home = Robolectric.buildActivity(VideoShortActivity.class).setup().get();
        // The first home load must be over before the server is held, so the blocked request is
        // the new list's and not the home screen's.
        waitFor("the empty home list offers a retry", () -> home.findViewById(R.id.no_net_layout).isShown());

        // a slow network: the server answers nothing until it is let go (it serves one request at a time)
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch letGo = new CountDownLatch(1);
        // The handler blocks for up to 20 s on letGo; since the server answers one request at a
        // time, every other request waits behind it.
        server.route("/hold", request -> {
            held.countDown();
            letGo.await(20, TimeUnit.SECONDS);
            return "ok";
        });
        // This runs on its own thread because openStream and reading the body block until the
        // route returns. A failure is rethrown there, which ends only that thread.
        Thread holder = new Thread(() -> {
            try (InputStream in = new URL(System.getProperty("shorts.server.url") + "/hold").openStream()) {
                in.readAllBytes();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        holder.start();
        // The server is known to be busy before the user acts; the test fails if the route is not
        // entered within ten seconds.
        assertTrue(held.await(10, TimeUnit.SECONDS));

        // the user opens the live tab's new list, and picks female while it still loads
        Finger.press(home.findViewById(R.id.tab_live));
        // Keeps the last VideoNewFra among the fragments.
        VideoNewFra newList = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            newList = f instanceof VideoNewFra ? (VideoNewFra) f : newList;
        }
        SmartTabLayout tabs = home.findViewById(R.id.home_tabs);
        // Pressing tab 1 and then drawing frames moves the pager to the new list, whose request is
        // then pending, as the loading assert confirms.
        Finger.press(tabs.getTabAt(1));
        drawFrames(home);
        assertTrue("the new list is loading", newList.loading);
        Finger.press(newList.getView().findViewById(R.id.btn_female));
        // The hold is released only after the female press, so the choice lands while the list is
        // loading; the holder thread is then joined for up to ten seconds.
        letGo.countDown();
        holder.join(10000);

        // Waits for exactly one title; while the other host's live is still listed, the lists
        // differ and the wait goes on.
        waitFor("the list shows female hosts only", () -> List.of("her show").equals(titles("9")));
        assertEquals(List.of("her show"), titles("9"));
        Finger.check(home);
    }

    /** The screen draws its frames for a while, as a phone does: the pager scrolls to the chosen page. */
    private static void drawFrames(Activity activity) {
        View window = activity.getWindow().getDecorView();
        // The canvas is backed by a bitmap the size of the decor view, so draw() lays out the
        // whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 rounds of 20 ms of looper time is 800 ms, and each round draws once so that work
        // driven by drawing moves on as well.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            window.draw(canvas);
        }
    }
}

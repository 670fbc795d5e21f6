/*
 * Checks the LIVE tab's featured, new and nearby lists against lives stored on a server shared by
 * the class. The test stores three accounts and three lives, two on air and one ended, and gives
 * the phone a GPS location. It signs in, opens the home screen and switches to the live tab. It
 * then reads HomePageDataMgr's cards under the channel keys "1", "9" and "11" and asserts the
 * order of each list. waitFor, titles and storeLive are public static because
 * NewLiveGenderFilterTest imports them.
 */
package com.cmcm.user;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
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
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The LIVE tab: its featured, new and nearby lists show the lives on air the server holds. */
@RunWith(RobolectricTestRunner.class)
public class LiveListsTest {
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
     * Polls done up to 80 times, each time running 100 ms of main looper time and sleeping 100 ms,
     * about 16 s in all. It then asserts done once more with what as the message, so a timeout
     * fails the test instead of returning quietly.
     */
    public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 80 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(what, done.getAsBoolean());
    }

    /**
     * Joins the titles of each card's videos under the channel key, in card order; cards with null
     * videos add nothing, so an empty result means nothing has loaded yet.
     */
    public static List<String> titles(String channel) {
        List<String> titles = new ArrayList<>();
        for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, channel)) {
            if (card.videos != null) {
                for (VideoDataInfo video : card.videos) {
                    titles.add(video.title);
                }
            }
        }
        return titles;
    }

    /** A live a host started: on air (status 1) or ended (2), at a place. */
    public static void storeLive(StandInServer server, String vid, String uid, String title, int status, int watching,
                          long start, String country, double lat, double lnt) throws Exception {
        String base = System.getProperty("shorts.server.url");
        server.store.insert("lives", new JSONObject().put("vid", vid).put("uid", uid).put("title", title)
                .put("status", status).put("videosource", "rtmp://" + base.substring(7) + "/live/" + vid)
                .put("videocapture", base + "/upload/file/" + vid + ".jpg").put("vtime", start).put("length", 600)
                .put("watchnumber", watching).put("countryCode", country).put("countryName", country)
                .put("lat", lat).put("lnt", lnt));
    }

    @Test
    public void liveTabListsFeaturedNewAndNearby() throws Exception {
        // Seconds, the unit storeLive writes into vtime.
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "7400").put("token", "tok7400").put("nickname", "Ana"));
        server.store.insert("accounts", new JSONObject().put("uid", "7401").put("token", "tok7401").put("nickname", "Max").put("sex", "1"));
        server.store.insert("accounts", new JSONObject().put("uid", "7402").put("token", "tok7402").put("nickname", "Ivy").put("sex", "0"));
        // L1 has 50 watching and started 100 s ago. L2 has 80 watching and started now, far from
        // the phone. L3 has ended (status 2) and has the most watchers, 900, so it tests that
        // ended lives are left out whatever their count.
        storeLive(server, "L1", "7401", "morning jam", 1, 50, now - 100, "IN", 28.61, 77.20);
        storeLive(server, "L2", "7402", "late talk", 1, 80, now, "US", 40.71, -74.00);
        storeLive(server, "L3", "7401", "old show", 2, 900, now - 90000, "IN", 28.61, 77.20);

        AccountInfo me = new AccountInfo();
        me.uid = "7400";
        me.nickName = "Ana";
        AccountManager.getInstance().setAccountInfo(me);
        SessionManager.getInstance().setToken("tok7400");
        // the user lets the app know where the phone is: near Delhi
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.5);
        here.setLongitude(77.1);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);

        VideoShortActivity home = Robolectric.buildActivity(VideoShortActivity.class).setup().get();
        // There are no videos, so the home list comes back empty; waiting for its retry means the
        // first load is over before the tab switch.
        waitFor("the empty home list offers a retry", () -> home.findViewById(R.id.no_net_layout).isShown());
        Finger.check(home);
        Finger.press(home.findViewById(R.id.tab_live));
        waitFor("featured lists the lives on air", () -> titles("1").size() >= 2);
        // 80 watching comes before 50, and L3 is missing despite its 900.
        assertEquals("most watched first, the ended one left out", List.of("late talk", "morning jam"), titles("1"));
        waitFor("new lists them", () -> titles("9").size() >= 2);
        // L2 started now and L1 started 100 s ago, so newest first gives the same order here as
        // most watched.
        assertEquals("newest first", List.of("late talk", "morning jam"), titles("9"));
        Finger.check(home);

        // the user pulls the nearby list (its refresh listener calls refresh)
        VideoNearbyFra nearby = null;
        // Keeps the last VideoNearbyFra in the fragment list; if there is none it stays null and
        // refresh() below throws.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            nearby = f instanceof VideoNearbyFra ? (VideoNearbyFra) f : nearby;
        }
        nearby.refresh();
        waitFor("nearby lists them, nearest first", () -> titles("11").size() >= 2);
        // L1 at 28.61, 77.20 lies next to the phone's 28.5, 77.1, while L2 at 40.71, −74.00 is far
        // away, so the order is the reverse of the other two lists.
        assertEquals(List.of("morning jam", "late talk"), titles("11"));
        RecyclerView list = nearby.getView().findViewById(R.id.recycler_view);
        // The adapter count shows the cards reached the nearby view itself, not only the data
        // manager.
        assertTrue("the nearby tab shows them", list.getAdapter().getItemCount() >= 2);
        Finger.check(home);
    }
}

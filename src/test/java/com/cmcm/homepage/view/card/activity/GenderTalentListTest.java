package com.cmcm.homepage.view.card.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cmcm.user.LiveListsTest;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.server.StandInServer;

/** The featured list's gender and talent tags: lives on air of male hosts, of female hosts, of talents. */
@RunWith(RobolectricTestRunner.class)
public class GenderTalentListTest {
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
    public void genderAndTalentListsShowTheirHosts() throws Exception {
        // The current time in whole seconds, passed to all three lives so they share one start
        // time.
        long now = System.currentTimeMillis() / 1000;
        server.store.insert("accounts", new JSONObject().put("uid", "7601").put("nickname", "Tom").put("sex", "1"));
        server.store.insert("accounts", new JSONObject().put("uid", "7602").put("nickname", "Sue").put("sex", "0").put("talent", "1"));
        server.store.insert("accounts", new JSONObject().put("uid", "7603").put("nickname", "Kim").put("sex", "0"));
        LiveListsTest.storeLive(server, "T1", "7601", "guitar", 1, 5, now, "India", 28.6, 77.2);
        LiveListsTest.storeLive(server, "T2", "7602", "singing", 1, 5, now, "India", 28.6, 77.2);
        LiveListsTest.storeLive(server, "T3", "7603", "cooking", 1, 5, now, "India", 28.6, 77.2);

        android.app.Activity male = Robolectric.buildActivity(GenderVideoListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GenderVideoListActivity.class).putExtra("gender", 25)).setup().get();
        // Waits until list "25" has titles before comparing, because the page fills it after setup
        // returns.
        LiveListsTest.waitFor("the male hosts' list", () -> !LiveListsTest.titles("25").isEmpty());
        assertEquals(List.of("guitar"), LiveListsTest.titles("25"));
        com.cmcm.Finger.check(male);

        Robolectric.buildActivity(GenderVideoListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GenderVideoListActivity.class).putExtra("gender", 26)).setup();
        // Waits for both female lives, not just the first one to arrive; their order is not fixed,
        // so the assertion below sorts the titles first.
        LiveListsTest.waitFor("the female hosts' list", () -> LiveListsTest.titles("26").size() >= 2);
        assertEquals(List.of("cooking", "singing"), LiveListsTest.titles("26").stream().sorted().toList());

        // The talent page gets no extra, yet its titles are read under "27".
        android.app.Activity talents = Robolectric.buildActivity(TalentVideoListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TalentVideoListActivity.class)).setup().get();
        LiveListsTest.waitFor("the talents' list", () -> !LiveListsTest.titles("27").isEmpty());
        assertEquals(List.of("singing"), LiveListsTest.titles("27"));
        com.cmcm.Finger.check(talents);
    }
}

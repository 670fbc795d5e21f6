/*
 * Checks that choosing the female filter while a country's live list is still loading is not lost.
 * The filter button is turned on through cloud config, both in the server's store and in the app's
 * local config file. The server's answer to /global/video is then held on a latch, so the list's
 * first request stays pending while the test presses the female button. Each request's gender
 * parameter is recorded, and the test expects the first load's value followed by exactly one
 * female request. The server is started once for the class and stopped after it.
 */
package com.cmcm.user.global.view;

import com.cmcm.Finger;

import android.content.Intent;

import com.cmcm.shorts.R;
import com.cmcm.user.LiveListsTest;
import com.cmcm.user.global.presenter.bo.CountryBo;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** One country's list of lives with its gender filter (its own class: the app starts once per class). */
@RunWith(RobolectricTestRunner.class)
public class CountryListGenderFilterTest {
    /**
     * Shared by the only test; started in startServer before it runs and stopped in stopServer
     * after it.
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

    @Test
    public void femaleChosenWhileTheListLoadsIsAskedForOnceItHasLoaded() throws Exception {
        // the operator shows the country list's gender filter (cloud config 2/country1_button/button_show)
        server.store.insert("cloud_config", new JSONObject().put("type", "2").put("section", "country1_button").put("key", "button_show").put("value", 1));
        // The app reads its config from this local file, so the same setting is written here as
        // well as into the server's store; init() runs before the activity is built so the button
        // is there when the screen sets up.
        Files.write(CloudConfig.getConfigFile(RuntimeEnvironment.getApplication()).toPath(),
                "{\"2\": {\"country1_button\": {\"button_show\": 1}}}".getBytes(StandardCharsets.UTF_8));
        CloudConfig.getInstance().init();
        // a slow network: the list's first request gets no answer until the user has chosen
        List<String> genders = new CopyOnWriteArrayList<>();
        // Opened only after the female press; until then, or for 20 s at most, each request on the
        // route blocks, so the list's first load stays unanswered.
        CountDownLatch chosen = new CountDownLatch(1);
        server.route("/global/video", request -> {
            // Server threads add to this list while the test thread reads it, hence the
            // CopyOnWriteArrayList.
            genders.add(request.param("gender"));
            // The timeout bounds the block, so a server thread still returns if the latch is never
            // opened.
            chosen.await(20, TimeUnit.SECONDS);
            return new JSONObject().put("status", 200).put("data", new JSONObject().put("video_info", new JSONArray()).put("next_page", 0));
        });

        CountryBo india = new CountryBo();
        india.countryName = "India";
        india.countryCode = "India";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GlobalVideoListActivity.class).putExtra("country", india);
        GlobalVideoListActivity lives = Robolectric.buildActivity(GlobalVideoListActivity.class, intent).setup().get();
        // Passes only once exactly one request, with gender "1", is recorded and the female button
        // exists; a second request arriving early would make the list comparison fail.
        LiveListsTest.waitFor("the list asks for all hosts", () -> genders.equals(List.of("1"))
                && lives.findViewById(R.id.btn_female) != null);
        Finger.press(lives.findViewById(R.id.btn_female));
        // The press comes before the latch opens, so the choice lands while the first load is
        // pending; later requests find the latch already open and answer at once.
        chosen.countDown();

        // The list must be exactly "1" then "3": a missing female request or a repeated one both
        // fail the equality.
        LiveListsTest.waitFor("the list asks for female hosts once loaded", () -> genders.equals(List.of("1", "3")));
        Finger.check(lives);
    }
}

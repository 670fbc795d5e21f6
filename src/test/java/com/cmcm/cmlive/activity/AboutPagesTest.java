/*
 * Exercises the About screen and the pages reached from it, against a server started once on a
 * free port whose base URL is kept. The single test seeds a policy page, follows the privacy and
 * terms rows into AboutWebViewActivity, and fetches the loaded URL over real HTTP to compare its
 * body with the stored HTML. It then presses the contact row with and without an app that can take
 * a mailto intent, and finally calls two helpers in order: the hidden test entry, then the local
 * feedback page. Started intents are taken from the application's shadow queue, so each
 * getNextStartedActivity call takes the next pending start.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.notification.ActivityActLocal;
import com.cmcm.user.AboutActivity;
import com.cmcm.user.TestSwitchAct;
import com.cmcm.webview.LivemeJSInterfaceBase;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

/**
 * About: the legal rows open their page from the app's server in the in-app web page; the contact row writes a mail;
 * the local feedback page writes one by type; the test entry shows only after the quick taps.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutPagesTest {
    private static StandInServer server;
    /**
     * The URL returned by start, used to check that the policy page is served from this server.
     */
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer();
        base = server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void aboutPagesAndTools() throws Exception {
        // The row's name maps to the path /protocol/cheez/privacy.html, as the prefix check below
        // shows.
        server.store.insert("protocol_pages", new JSONObject().put("name", "cheez/privacy").put("html", "<p>What we keep</p>"));
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Finger.check(about, R.id.id_title_right_empty, R.id.debug_switch); // hidden taps, blank on purpose
        Finger.press(about.findViewById(R.id.privacy));
        // The application's shadow records starts from any activity, so the row's intent is found
        // here.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AboutWebViewActivity.class.getName(), next.getComponent().getClassName());

        AboutWebViewActivity page = Robolectric.buildActivity(AboutWebViewActivity.class, next).setup().get();
        Finger.check(page);
        // The shadowed WebView only records the URL it was asked to load; the test fetches that
        // URL itself below.
        String url = shadowOf((WebView) page.findViewById(R.id.webView1)).getLastLoadedUrl();
        // A query follows the path, so only the prefix up to the "?" is fixed.
        assertTrue(url, url.startsWith(base + "/protocol/cheez/privacy.html?"));
        HttpURLConnection policy = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, policy.getResponseCode());
        assertEquals("the operators' page", "<p>What we keep</p>", new String(policy.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(page.getString(R.string.text_privacy), ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
        Finger.press(page.findViewById(R.id.back));
        // Back finishes the page rather than starting another.
        assertTrue(page.isFinishing());
        Finger.press(about.findViewById(R.id.terms));
        AboutWebViewActivity terms = Robolectric.buildActivity(AboutWebViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        Finger.check(terms);
        // The terms page is expected to take its title from the About row's own label.
        assertEquals("the terms page is titled as its row", ((TextView) about.findViewById(R.id.terms)).getText().toString(),
                ((TextView) terms.findViewById(R.id.title_tv)).getText().toString());

        Finger.press(about.findViewById(R.id.contest_contact));
        // With no activity resolving the mail intent, the press must start nothing.
        assertNull("no mail app: nothing opens", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Registers a mail app for SENDTO with a mailto address, so that the second press has
        // somewhere to go.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example")), mailApp);
        Finger.press(about.findViewById(R.id.contest_contact));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Only the action and scheme are checked, not the address.
        assertEquals("mailto", mail.getData().getScheme());

        // Both helpers run inside this test, after the contact checks, and start fresh activities
        // of their own.
        testEntryHiddenUntilTappedThenTestScreenOpens();
        feedbackPageShowsAndWritesAMail();
    }

    /** The feedback page (a local web page) shows, and its buttons write a mail of the type they name. */
    private static void feedbackPageShowsAndWritesAMail() throws Exception {
        // A plain activity serves as the caller whose shadow yields the started intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityActLocal.start(host, "feedbacklist", "Feedback");
        ActivityActLocal page = Robolectric.buildActivity(ActivityActLocal.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Finger.check(page);
        WebView web = page.findViewById(R.id.webView);
        // Polls for up to fifty rounds of 100 ms until the WebView has been asked to load
        // something.
        for (int i = 0; i < 50 && shadowOf(web).getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        String url = shadowOf(web).getLastLoadedUrl();
        assertNotNull("the page loads", url);
        assertTrue(url, url.endsWith("/feedbacklist/index.html"));
        // The page is a local file; Paths.get needs a file URI, so another scheme fails here.
        String html = new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8);

        // the "Recharge" button, as its script calls the bridge
        Matcher button = Pattern.compile("feedback\\((\\d+), \"(Recharge)\"\\)").matcher(html);
        // The captured groups are the type number and title passed to the page's own feedback
        // call; the HTML becomes the failure message.
        assertTrue(html, button.find());
        LivemeJSInterfaceBase bridge = (LivemeJSInterfaceBase) shadowOf(web).getJavascriptInterface("jsi_feedback");
        // Builds the same JSON call the script would send through the "jsi_feedback" bridge: a
        // function name plus its params.
        bridge.callDeviceJSInterfaceFunction(new JSONObject().put("function", "feedbackByType").put("params",
                new JSONObject().put("fbTypeId", Integer.parseInt(button.group(1))).put("fbTypeTitle", button.group(2))).toString());
        // Runs the work the bridge posted to the main thread before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser's EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[Android]:4:Recharge", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** The test entry shows only after the quick taps on the version; the test screen then opens. */
    private static void testEntryHiddenUntilTappedThenTestScreenOpens() {
        // A fresh About screen, so no taps from the first part count.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        Finger.check(about, R.id.id_title_right_empty, R.id.debug_switch); // hidden taps, blank on purpose
        View entry = about.findViewById(R.id.test_switch);
        assertEquals(View.GONE, entry.getVisibility());
        // Eleven presses with no clock advance between them are enough to reveal the entry.
        for (int i = 0; i < 11; i++) {
            Finger.press(about.findViewById(R.id.debug_switch));
        }
        assertEquals(View.VISIBLE, entry.getVisibility());
        Finger.press(entry);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TestSwitchAct.class.getName(), next.getComponent().getClassName());
        TestSwitchAct test = Robolectric.buildActivity(TestSwitchAct.class, next).setup().get();
        Finger.check(test);
        // Lets the test screen finish posted work so that the spinner has a selection.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner areas = test.findViewById(R.id.notifi_switch);
        // Asks the adapter for the selected item's view, to check that its label is not empty.
        View shown = areas.getAdapter().getView(areas.getSelectedItemPosition(), null, areas);
        assertTrue(((TextView) shown).getText().toString(), ((TextView) shown).getText().length() > 0);
    }
}

/*
 * Opens ActivityAct on an address with a title and checks its web view and its title bar. It also
 * checks the share chooser's text, the back bar stepping through the page's history, and a script
 * call answered with its callback while the default locale is Arabic. Finally the close button
 * ends the page.
 */
package com.cmcm.notification;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.webview.LivemeJSInterfaceBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** The in-app web page: the page's address loads in the web view under its title; its script's calls get their
 * callbacks, on an Arabic phone too; share sends the link, back goes back, close ends it. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {

    @Test
    public void thePageLoadsAndItsBarWorks() {
        String url = "https://events.example/contest?id=4";
        Intent intent = ActivityAct.newIntent(RuntimeEnvironment.getApplication(), url, false)
                .putExtra(ActivityAct.EXTRA_TITLE, "Weekend contest");
        ActivityAct page = Robolectric.buildActivity(ActivityAct.class, intent).setup().get();
        Finger.check(page);

        WebView web = page.findViewById(R.id.webView);
        // The web view must load the address exactly as given, query included.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNotNull("the page's script can call the app", shadowOf(web).getJavascriptInterface("android"));
        assertEquals("Weekend contest",
                ((TextView) page.findViewById(R.id.after_title_layout_title_textview)).getText().toString());

        Finger.press(page.findViewById(R.id.share_btn));
        // Share starts a chooser; the wrapped send intent carries the page's address as its text.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT));

        // back steps back through the page's history first, then leaves
        shadowOf(web).setCanGoBack(true);
        Finger.press(page.findViewById(R.id.after_title_layout_return_bar));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(!page.isFinishing());

        Locale locale = Locale.getDefault();
        // The locale is changed only around the one call and restored in the finally block, so an
        // exception cannot leave it set for later tests.
        Locale.setDefault(new Locale("ar"));
        try { // the page asks for the script interface's version
            ((LivemeJSInterfaceBase) shadowOf(web).getJavascriptInterface("jsi_common"))
                    .callDeviceJSInterfaceFunction("{\"function\":\"getJSIVersion\",\"params\":{\"cbHandle\":5}}");
        } finally {
            Locale.setDefault(locale);
        }
        // The callback is posted to the main looper and is loaded as a javascript: address. The
        // cbHandle 5 from the request comes back as the callback's first argument and is then
        // unregistered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: cmc.jsCBUtil.callCallbackFunction(5, {\"jsi_version\" : 2});"
                + "cmc.jsCBUtil.unregisterCallbackFunction(5);", shadowOf(web).getLastLoadedUrl());

        Finger.press(page.findViewById(R.id.close_btn));
        assertTrue(page.isFinishing());
    }
}

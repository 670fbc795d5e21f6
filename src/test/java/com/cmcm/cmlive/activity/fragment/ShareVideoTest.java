/*
 * Checks a video's share sheet under Robolectric. Each test builds a bare FragmentActivity, shows
 * a ShareDialogFragment for one fixed video through item, and presses the item whose view tag is a
 * share target. Pressing More must start a chooser that wraps an ACTION_SEND whose text holds the
 * share link and the value given to newInstance. Copy link must put the link on the clipboard. A
 * target whose app the device lacks must start nothing and toast its not-installed string. After
 * each test the shared event bus drops the presenter.
 */
package com.cmcm.cmlive.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.cmlive.activity.VideoDataInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import de.greenrobot.event.EventBus;

/** The share sheet of a video: "More" hands the video's link to the system's app chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareVideoTest {

    /**
     * Builds a new sheet on every call and shows it under the tag "share" plus the target, so two
     * calls in one test add two fragments with different tags. Returns the view in the dialog's
     * decor whose tag equals the boxed Integer target, or null when no view carries that tag.
     */
    private static View item(FragmentActivity host, int target) {
        VideoDataInfo video = new VideoDataInfo();
        video.videoId = "7001";
        video.title = "Sunset dance";
        video.shareUrl = "https://share.example/v/7001";
        // The 532 given here is the number that moreSendsTheLinkToOtherApps later finds as kid=532
        // in the shared text.
        ShareDialogFragment sheet = ShareDialogFragment.newInstance(532).setVideoInfo(video);
        sheet.show(host.getSupportFragmentManager(), "share" + target);
        // The show is committed asynchronously, so idling the paused main looper lets the dialog
        // be created before getDialog reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = sheet.getDialog();
        com.cmcm.Finger.check(dialog);
        return dialog.getWindow().getDecorView().findViewWithTag(target);
    }

    @Test
    public void moreSendsTheLinkToOtherApps() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show the sheet.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        View more = item(host, ShareMgr.TARGET_MORE);
        assertNotNull("the sheet offers More", more);
        com.cmcm.Finger.press(more);
        // The press's result is read only after this idle, so any work it posts to the main looper
        // has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Returns the next intent the host started and removes it from the queue; it is null when
        // nothing was started.
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The link gets a query that begins with from=, so the check uses contains rather than
        // equality; passing the text as the message prints it on failure.
        assertTrue(text, text.contains("https://share.example/v/7001?from="));
        assertTrue(text, text.contains("kid=532"));
    }

    @Test
    public void copyLinkAndAnAppNotInstalled() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The clipboard is read right after the press with no looper idle, so the copy has to
        // happen inside the click handling itself.
        com.cmcm.Finger.press(item(host, ShareMgr.TARGET_COPY_LINK));
        ClipboardManager clip = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().startsWith("https://share.example/v/7001?from="));

        // A second sheet is shown in the same host; its tag "share267" keeps it apart from the
        // first sheet.
        com.cmcm.Finger.press(item(host, 267)); // WhatsApp, not on this phone
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // If the press had started an intent, getNextStartedActivity would return it; null shows
        // nothing was launched.
        assertNull("nothing is opened", shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.share_error_whatsapp_not_install), ShadowToast.getTextOfLatestToast());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        // Greenrobot EventBus throws when an already registered subscriber registers again, so
        // without this the next test's start would fail.
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

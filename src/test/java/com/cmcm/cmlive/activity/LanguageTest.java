/*
 * Checks the language picker screen, built directly, by reading its rows by adapter position and
 * pressing two of them. Pressing the row already current must start nothing. Pressing another must
 * change the app language and store the choice in the app_lan preference. It must also open the
 * home activity and finish the picker.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.Finger;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.util.LanguageUtil;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/** Switching the language: the list marks the current one; picking another applies it, keeps it and reopens home. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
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
    public void pickingRussianAppliesItAndReopensHome() {
        LanguageAct act = Robolectric.buildActivity(LanguageAct.class).setup().get();
        Finger.check(act);
        RecyclerView list = act.findViewById(R.id.language_list);
        // Runs pending main-looper work so the list lays out its rows;
        // findViewHolderForAdapterPosition returns null for a row not yet bound.
        shadowOf(Looper.getMainLooper()).idle();
        View english = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("English", ((TextView) english.findViewById(R.id.language_name)).getText().toString());
        assertEquals("the current language is marked", View.VISIBLE, english.findViewById(R.id.language_mark).getVisibility());

        Finger.press(english);
        // The application's started-activity queue must be empty here, so the later press is the
        // only source of the home intent read below.
        assertNull("picking the current one does nothing", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        View russian = list.findViewHolderForAdapterPosition(4).itemView;
        assertEquals(View.GONE, russian.findViewById(R.id.language_mark).getVisibility());
        Finger.press(russian);
        assertEquals("ru", LanguageUtil.getLanguage2(act));
        // Read with default 0, so a missing write fails against the expected 5.
        assertEquals(5, ServiceConfigManager.getInstance(act).getIntPref("app_lan", 0));
        // Read from the application's queue, not the activity's.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VideoShortActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(act.isFinishing());
    }
}

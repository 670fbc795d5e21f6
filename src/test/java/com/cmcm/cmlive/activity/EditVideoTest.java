package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cmcm.shorts.R;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.util.PermissionUtil;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.server.StandInServer;

/**
 * Editing a recorded clip: the recorder hands it to the edit screen, whose poster button opens the poster editor; both
 * draw through the media engine's GL renderer and decoders, which need a device.
 */
@RunWith(RobolectricTestRunner.class)
public class EditVideoTest {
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
    public void editScreenOpensThePosterEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        BaseMediaHelper.EditVideoInfo clip = new BaseMediaHelper.EditVideoInfo();
        clip.mVideoPath = new File(dir, "clip.mp4").getPath();
        Files.write(new File(clip.mVideoPath).toPath(), new byte[]{0, 0, 0, 24});
        clip.width = 720;
        clip.height = 1280;
        clip.durationMs = 6000;

        // what the recorder does when a clip is done (ShortVidFra)
        ShortVideoRecorderActivity recorder = Robolectric.buildActivity(ShortVideoRecorderActivity.class,
                new Intent().putExtra("param_type", 1)).setup().get();
        VideoEditActivity.start("camera", recorder, 2, 1, null, clip, null, false, new SongSelectFra.MusicInfo(), null, null);
        Intent toEdit = shadowOf(recorder).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), toEdit.getComponent().getClassName());
        VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class, toEdit).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(edit.isFinishing());
        com.cmcm.Finger.check(edit);

        com.cmcm.Finger.press(edit.findViewById(R.id.btn_sound));
        Intent toPoster = shadowOf(edit).getNextStartedActivity();
        assertEquals(VideoPosterEditActivity.class.getName(), toPoster.getComponent().getClassName());
        VideoPosterEditActivity poster = Robolectric.buildActivity(VideoPosterEditActivity.class, toPoster).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(poster.isFinishing());
        // a tap on the video plays or pauses it: it shows the video, no word or picture of its own
        com.cmcm.Finger.check(poster, R.id.surfaceView);
    }
}

/*
 * Builds a poster on the local server and writes a clip file, then opens VideoEditActivity as the
 * recorder does. The poster is a PNG cover, a zip with a layout JSON and a picture, and a
 * video_posters row that links both by URL. From the edit screen, btn_sound must open
 * VideoPosterEditActivity, whose list shows the single poster. Touching the poster places its
 * title; the edit button opens a field holding "Summer". After "Trip" is typed and published, the
 * placed element must read "Trip". The class's own waitFor returns the first non-null value a
 * supplier yields, idling the main looper between tries.
 */
package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.shorts.R;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.util.PermissionUtil;
import com.ralviria.recordlib.service.model.base.WrapText;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import standin.server.StandInServer;

/**
 * Editing a recorded clip: the recorder hands it to the edit screen, whose poster button opens the poster editor (the
 * server's posters, a poster's title edited); both draw through the media engine's GL renderer and decoders, which need
 * a device.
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
    public void editScreenOpensThePosterEditorWhichEditsAPostersTitle() throws Exception {
        // The image loader is set up by hand before any screen that loads pictures is built.
        com.cmcm.BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);
        // the operator's poster: its cover, and its zip of a layout (a title over a picture) and the picture
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // One 8 by 8 RGB PNG serves both as the poster's cover and as the picture inside its zip.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // try-with-resources closes the zip stream, which writes its end records before
        // zip.toByteArray() is read below.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("layout.json"));
            // The mainTitle text "Summer" is what the title field must show once the editor opens.
            out.write(("{\"mainTitle\": {\"text\": \"Summer\", \"textSize\": 8, \"textColor\": \"FFFFFF\", \"textStyle\": \"bold\", "
                    + "\"shaderColor\": \"000000\", \"centerX\": 0.5, \"leftY\": 0.1, \"totalLimit\": 20, \"singleLineLimit\": 20, "
                    + "\"lineCount\": 1}, \"images\": {\"centerX\": 0.5, \"centerY\": 0.5, \"imgWidth\": 1}}").getBytes());
            out.putNextEntry(new ZipEntry("picture.png"));
            out.write(png.toByteArray());
        }
        // The file URLs are built from the shorts.server.url system property, so that property
        // must name this server for the cover and zip to download.
        String base = System.getProperty("shorts.server.url");
        // Files are stored base64-encoded under the names the poster row's URLs ask for.
        server.store.insert("files", new JSONObject().put("name", "p1.png").put("data", Base64.getEncoder().encodeToString(png.toByteArray())));
        server.store.insert("files", new JSONObject().put("name", "p1.zip").put("data", Base64.getEncoder().encodeToString(zip.toByteArray())));
        server.store.insert("video_posters", new JSONObject().put("type", "poster").put("index", "1").put("name", "Summer")
                .put("image", base + "/file?name=p1.png").put("url", base + "/file?name=p1.zip"));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        BaseMediaHelper.EditVideoInfo clip = new BaseMediaHelper.EditVideoInfo();
        clip.mVideoPath = new File(dir, "clip.mp4").getPath();
        Files.write(new File(clip.mVideoPath).toPath(), new byte[]{0, 0, 0, 24});
        clip.width = 720;
        clip.height = 1280;
        // A 720 by 1280 clip of 6000 ms, written as a file so its path exists.
        clip.durationMs = 6000;

        // what the recorder does when a clip is done (ShortVidFra)
        ShortVideoRecorderActivity recorder = Robolectric.buildActivity(ShortVideoRecorderActivity.class,
                new Intent().putExtra("param_type", 1)).setup().get();
        // The recorder is the context that starts the editor; the intent it records is read next.
        VideoEditActivity.start("camera", recorder, 2, 1, null, clip, null, false, new SongSelectFra.MusicInfo(), null, null);
        Intent toEdit = shadowOf(recorder).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), toEdit.getComponent().getClassName());
        VideoEditActivity edit = Robolectric.buildActivity(VideoEditActivity.class, toEdit).setup().get();
        // One second of looper time lets the screen settle before the check that it did not close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(edit.isFinishing());
        com.cmcm.Finger.check(edit);

        // The assertion that follows shows that btn_sound starts the poster editor.
        com.cmcm.Finger.press(edit.findViewById(R.id.btn_sound));
        Intent toPoster = shadowOf(edit).getNextStartedActivity();
        assertEquals(VideoPosterEditActivity.class.getName(), toPoster.getComponent().getClassName());
        VideoPosterEditActivity poster = Robolectric.buildActivity(VideoPosterEditActivity.class, toPoster).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(poster.isFinishing());

        // the poster listed; a touch puts it on the video, whose title then opens the title editor
        RecyclerView posters = poster.findViewById(R.id.recyclerView);
        // Resolves to the first row once the adapter holds exactly one poster, or to null if the
        // wait runs out.
        View cover = waitFor(() -> posters.getAdapter().getItemCount() == 1 ? posters.getChildAt(0) : null);
        // a tap on the video plays or pauses it: it shows the video, no word or picture of its own
        com.cmcm.Finger.check(poster, R.id.surfaceView);
        // Touching the cover puts the poster on the video.
        com.cmcm.Finger.press(cover.findViewById(R.id.rl_cover));
        View editTitle = waitFor(() -> {
            View button = posters.getChildAt(0).findViewById(R.id.rl_edit_title); // the row is bound again as it loads
            return button.isShown() && poster.currentElements.get("main_title") != null ? button : null; // the title stands on the video
        });
        // The edit button's first child carries its label.
        assertEquals("Edit the title", ((TextView) ((ViewGroup) editTitle).getChildAt(0)).getText().toString());
        com.cmcm.Finger.press(editTitle);
        // The title field only exists after the press, so it is awaited instead of looked up once.
        EditText title = waitFor(() -> poster.findViewById(R.id.et_main_title));
        assertEquals("Summer", title.getText().toString());
        com.cmcm.Finger.check(poster, R.id.surfaceView);
        // The new title replaces the layout's "Summer".
        title.setText("Trip");
        com.cmcm.Finger.press(poster.findViewById(R.id.img_publish));
        // The title is read only once textFragment is null; until then the supplier yields null
        // and waitFor keeps trying.
        assertEquals("the poster's title reads the new text", "Trip",
                waitFor(() -> poster.textFragment == null ? ((WrapText) poster.currentElements.get("main_title")).getText() : null));
    }

    /**
     * Up to 100 tries, each idling 100 ms of looper time and sleeping 100 ms only while the value
     * is still null. A value ready on the third try therefore returns after two sleeps, and a
     * value never ready ends in null after about 20 s.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

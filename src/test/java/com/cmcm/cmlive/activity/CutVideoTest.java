/*
 * Registers a gallery ContentProvider under MediaStore.AUTHORITY and opens the video chooser
 * through ShortVideoCutActivity.startLocalVideo. The chooser must list only the long clip, with
 * its length shown as 0:09. Gallery answers the thumbnails URI with one row and any other URI with
 * two video rows; the paths in those rows come from static fields the test sets before registering
 * the provider. Pressing the listed clip must end in the cut-error toast while the chooser stays
 * open.
 */
package com.cmcm.cmlive.activity;

import static com.cmcm.letter.MsgTestSupport.shows;
import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.cmcm.shorts.R;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.server.StandInServer;

/**
 * Importing a gallery video: the chooser lists the phone's videos long enough to cut; picking one asks for its frames,
 * which come from the device's decoder (MediaCodec / native), and this JVM has none.
 */
@RunWith(RobolectricTestRunner.class)
public class CutVideoTest {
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

    /** The phone's gallery: one 9 s video with its thumbnail, and a 2 s one, too short to cut. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the test can point the provider at files it has written;
         * CutVideoNextPageTest's subclass sets and reads these same fields.
         */
        static String video;
        static String thumb;

        @Override
        public boolean onCreate() {
            // Returning true marks the provider ready; it has no state to prepare.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)) {
                // MatrixCursor.addRow throws IllegalArgumentException when the array length
                // differs from the projection's column count, and values land in projection order,
                // so each row's order must match what the caller asks for.
                MatrixCursor thumbs = new MatrixCursor(projection);
                thumbs.addRow(new Object[]{1, thumb});
                return thumbs;
            }
            MatrixCursor videos = new MatrixCursor(projection); // DATA, _ID, WIDTH, HEIGHT, DURATION
            // 9000 ms is long enough to cut, so this row is listed.
            videos.addRow(new Object[]{video, 2, 720, 1280, 9000});
            // 2000 ms is too short, so the chooser must drop it and the grid holds one item.
            videos.addRow(new Object[]{video + ".short.mp4", 1, 720, 1280, 2000});
            return videos;
        }

        /**
         * The provider only answers queries: getType and insert return null, and delete and update
         * report 0 rows.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryVideoIsListedAndPicked() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Gallery.video = new File(dir, "beach.mp4").getPath();
        Gallery.thumb = new File(dir, "beach.jpg").getPath();
        // The clip and thumbnail files are written so their paths exist on disk before the
        // provider reports them.
        Files.write(new File(Gallery.video).toPath(), new byte[]{0, 0, 0, 24});
        Files.write(new File(Gallery.thumb).toPath(), new byte[]{1});
        // From here on, content queries to the media authority reach this Gallery instance.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new Gallery());

        // the publish menu's "upload" entry (LiveChoiceDialog)
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        // The plain Activity stands as the publish menu's screen; the chooser intent it records is
        // read and built on the next line.
        ShortVideoCutActivity.startLocalVideo("library", menu, null, null, null, null);
        ShortVideoCutActivity cut = Robolectric.buildActivity(ShortVideoCutActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        GridView grid = ((PullToRefreshGridView) cut.findViewById(R.id.grid_view)).getRefreshableView();
        // A count of exactly one shows the 2 s clip was filtered out.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The 9000 ms duration must be shown as 0:09.
        waitFor(() -> shows(grid, "0:09"));

        com.cmcm.Finger.check(cut);
        com.cmcm.Finger.press(grid.getChildAt(0));
        // the frames for the cut bar: this JVM has no demuxer/decoder for the file, so the app reports it cannot cut it
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(cut.getString(R.string.cut_video_err), ShadowToast.getTextOfLatestToast());
        // After the error the user can pick another clip.
        assertFalse("stays on the chooser", cut.isFinishing());
    }
}

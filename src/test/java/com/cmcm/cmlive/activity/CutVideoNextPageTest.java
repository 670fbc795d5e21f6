package com.cmcm.cmlive.activity;

import static com.cmcm.letter.MsgTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.cmcm.cmlive.activity.fragment.ViewNewSelectBean;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

/**
 * Importing a gallery video, as CutVideoTest, from a gallery longer than one page: pulling the chooser up lists the
 * next videos (its own class: one app start per class).
 */
@RunWith(RobolectricTestRunner.class)
public class CutVideoNextPageTest {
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
     * The phone's gallery: 26 videos with a thumbnail, the 4 newest 2 s long, too short to cut. It keeps to the offset
     * the query's order asks for, as the phone's media store does.
     */
    public static class LongGallery extends CutVideoTest.Gallery {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI)) {
                return super.query(uri, projection, selection, args, order);
            }
            Matcher offset = Pattern.compile("offset (\\d+)").matcher(order == null ? "" : order);
            int skipped = offset.find() ? Integer.parseInt(offset.group(1)) : 0;
            MatrixCursor videos = new MatrixCursor(projection); // DATA, _ID, WIDTH, HEIGHT, DURATION
            for (int id = 26 - skipped; id >= 1; id--) {
                videos.addRow(new Object[]{video + "." + id + ".mp4", id, 720, 1280, id > 22 ? 2000 : 9000});
            }
            return videos;
        }
    }

    @Test
    public void theNextPageListsTheVideosAfterTheFirst() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        LongGallery.video = new File(dir, "trip").getPath();
        LongGallery.thumb = new File(dir, "trip.jpg").getPath();
        Files.write(new File(LongGallery.thumb).toPath(), new byte[]{1});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LongGallery());

        // the publish menu's "upload" entry (LiveChoiceDialog)
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        ShortVideoCutActivity.startLocalVideo("library", menu, null, null, null, null);
        ShortVideoCutActivity cut = Robolectric.buildActivity(ShortVideoCutActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        GridView grid = ((PullToRefreshGridView) cut.findViewById(R.id.grid_view)).getRefreshableView();
        // the first page: the 18 newest videos long enough to cut, found among the 22 newest
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 18);

        // the user scrolls to the grid's end and pulls it up for the next page: the 4 oldest videos
        grid.setSelection(17);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int[] at = new int[2];
        grid.getLocationInWindow(at);
        float x = at[0] + grid.getWidth() / 2f;
        float y = at[1] + grid.getHeight() / 2f;
        com.cmcm.Finger.drag(cut, x, y, -100);
        waitFor(() -> grid.getAdapter().getCount() > 18);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        Set<String> listed = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            listed.add(((ViewNewSelectBean) grid.getAdapter().getItem(i)).path);
        }
        assertEquals("each video once", grid.getAdapter().getCount(), listed.size());
        assertEquals("the 22 videos long enough to cut", 22, listed.size());
        com.cmcm.Finger.check(cut);
    }
}

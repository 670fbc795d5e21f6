package com.cmcm.shortvideo.compile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The compile screen: the camera page's draft of clips shows one thumbnail per clip; compile hands the clips, in the
 * user's order, back to the edit screen and closes. The splice itself (AVSplicer: MediaCodec/MediaMuxer) has nothing
 * to work on here; the upload after it is PublishShortVideoFlowTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShortVideoCompileTest.Extractor.class)
public class ShortVideoCompileTest {

    /** A device's extractor lets a track that is not selected be unselected (MediaInfoParser does so); Robolectric's throws. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        protected void unselectTrack(int index) {
        }
    }

    /** A clip the camera page recorded: a file with one video track and a first frame, ms long. */
    private static MediaSection clip(String name, long ms) throws Exception {
        String path = file(name + ".mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 720, 1280), new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));
        MediaSection section = new MediaSection();
        section.setOriginalMp4Path(path);
        section.setOriginalAudioWavPath(file(name + ".wav"));
        section.setVideoSeekStartTime(1L);
        section.setVideoSeekEndTime(ms + 1);
        return section;
    }

    private static String file(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void compileHandsTheClipsBack() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        BaseMediaHelper.EditVideoInfo draft = new BaseMediaHelper.EditVideoInfo();
        draft.mMediaSections = new ArrayList<>();
        draft.mMediaSections.add(clip("clip1", 2000));
        draft.mMediaSections.add(clip("clip2", 2500));
        draft.mVideoPath = clip("take", 4500).getOriginalMp4Path(); // the camera page's whole take
        List<List<MediaSection>> handedBack = new ArrayList<>();
        // the edit screen sets this as it opens the compile screen (VideoEditActivity)
        ShortVideoCompileActivity.setSectionsCallback(sections -> handedBack.add(new ArrayList<>(sections)));

        Intent open = new Intent(RuntimeEnvironment.getApplication(), ShortVideoCompileActivity.class)
                .putExtra("key_info", draft).putExtra("param_source", "test");
        ShortVideoCompileActivity page = Robolectric.buildActivity(ShortVideoCompileActivity.class, open).setup().get();
        RecyclerView clips = page.findViewById(R.id.recy_video_list);
        for (int i = 0; i < 50 && clips.getAdapter().getItemCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertEquals("one thumbnail per clip", 2, clips.getAdapter().getItemCount());

        // the preview's surface comes up, as the window gives it
        SurfaceView surface = page.findViewById(R.id.surface_player);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 720, 1280);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // a tap on the video plays or pauses it: it shows the video, no word or picture of its own
        com.cmcm.Finger.check(page, R.id.surface_player);
        com.cmcm.Finger.press(page.findViewById(R.id.compile));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("the clips go back to the edit screen", 1, handedBack.size());
        assertEquals(2, handedBack.get(0).size());
        assertTrue(handedBack.get(0).get(0).getOriginalMp4Path().endsWith("clip1.mp4"));
        assertTrue(page.isFinishing());
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    @Test
    public void musicFromTheCameraLocksTheClipsSound() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        BaseMediaHelper.EditVideoInfo draft = new BaseMediaHelper.EditVideoInfo();
        draft.mMediaSections = new ArrayList<>();
        draft.mMediaSections.add(clip("clip1", 2000));
        draft.mVideoPath = draft.mMediaSections.get(0).getOriginalMp4Path();
        // the edit screen passes true when the music was picked on the camera page (VideoEditActivity)
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ShortVideoCompileActivity.class)
                .putExtra("key_info", draft).putExtra("key_bgm", true).putExtra("param_source", "test");
        ShortVideoCompileActivity page = Robolectric.buildActivity(ShortVideoCompileActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageView sound = page.findViewById(R.id.section_video_image);
        assertEquals(R.drawable.cheez_compile_clipmate_mute_icn, shadowOf(sound.getDrawable()).getCreatedFromResId());
        assertFalse("the clip's sound can't be turned on", page.findViewById(R.id.video_voice).isEnabled());
    }
}

package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;

import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.shorts.R;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.sticker.view.StickersDialogFragment;
import com.cmcm.sticker.view.StickersItemView2;
import com.cmcm.util.PermissionUtil;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.frame.EncodedFrame;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * The recorder (ShortVideoRecorderActivity as launchRecorder opens it): the camera preview opens, holding the button
 * records a section through KsyRecordClient into ShortVideoRecorder's MP4 (RecorderTask and the muxer), generate opens
 * the editor with it; the sticker button shows the server's sticker catalogue. On the JVM there is no H.264 or AAC
 * codec (and GL draws nothing), so the test hands the recorder the frames those encoders would.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordMp4Test {
    private static StandInServer server;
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

    /** A camera on each side (the device), and the user's yes to camera, microphone and storage. */
    private static ShortVideoRecorderActivity openRecorder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Intent in = new Intent(RuntimeEnvironment.getApplication(), ShortVideoRecorderActivity.class);
        in.putExtra("param_type", 2);
        ShortVideoRecorderActivity act = Robolectric.buildActivity(ShortVideoRecorderActivity.class, in).setup().get();
        // the preview surface comes up, as the window system does it
        SurfaceView preview = act.findViewById(R.id.view_preview_surface);
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceCreated(preview.getHolder());
        }
        for (SurfaceHolder.Callback cb : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            cb.surfaceChanged(preview.getHolder(), 1, 720, 1280);
        }
        idle(2);
        return act;
    }

    @Test
    public void holdToRecordThenGenerateOpensTheEditorWithTheMp4() throws Exception {
        ShortVideoRecorderActivity act = openRecorder();
        ShortVidFra fra = (ShortVidFra) act.currentFragment;
        assertNotNull("the camera preview is open", fra.recordClient.getCamera());
        com.cmcm.Finger.check(act);

        // Robolectric ends an animator on its first frame, so the 17 s progress bar is full ("time is up") as soon as
        // recording starts: the recorder thread is held until that has passed, then recording runs until the user lets go.
        java.util.concurrent.CountDownLatch hold = new java.util.concurrent.CountDownLatch(1);
        fra.uiHandler.post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        View rec = act.findViewById(R.id.img_record);
        long t = SystemClock.uptimeMillis();
        rec.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(1);
        hold.countDown();
        for (int i = 0; i < 50 && !fra.recordClient.isRecording(); i++) {
            Thread.sleep(100);
        }
        assertTrue("holding the button records", fra.recordClient.isRecording());
        // What the camera's H.264 encoder and the microphone's AAC encoder hand the recorder (on the JVM
        // neither codec exists): codec config, then frames, 33 ms of video and 23 ms of audio apart.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        long t0 = System.nanoTime();
        ByteArrayOutputStream samples = new ByteArrayOutputStream();
        fra.recordClient.getVideoRecorder().onNewFrame(frame(video, new byte[]{0, 0, 0, 1, 0x67}, t0, Frame.StreamType.VIDEO, EncodedFrame.DATA_FLAG_CSD, null));
        fra.recordClient.getVideoRecorder().onNewFrame(frame(audio, new byte[]{0x12, 0x08}, t0, Frame.StreamType.AUDIO, EncodedFrame.DATA_FLAG_CSD, null));
        for (int i = 0; i < 5; i++) {
            fra.recordClient.getVideoRecorder().onNewFrame(frame(video, fill(40, 'v' + i), t0 + i * 33_000_000L, Frame.StreamType.VIDEO, i == 0 ? EncodedFrame.DATA_FLAG_IDR : 0, samples));
            fra.recordClient.getVideoRecorder().onNewFrame(frame(audio, fill(20, 'a' + i), t0 + i * 23_000_000L, Frame.StreamType.AUDIO, 0, samples));
        }
        Thread.sleep(1000);
        rec.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 10, 10, 0));
        idle(2);
        assertTrue("letting go pauses", fra.recordClient.isPaused());

        com.cmcm.Finger.press(act.findViewById(R.id.view_generate));
        idle(5);
        Intent edit = shadowOf(act).getNextStartedActivity();
        assertNotNull("the editor opens", edit);
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        BaseMediaHelper.EditVideoInfo info = edit.getParcelableExtra("param_edit_video_info");
        File mp4 = new File(info.mOutputPath);
        // the muxer (a stand-in that writes each sample's bytes) got every frame but the codec configs
        assertEquals(samples.size(), mp4.length());

        // back from the editor, generate opens it again
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(act);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(act);
        com.cmcm.Finger.press(act.findViewById(R.id.view_generate));
        idle(5);
        assertNotNull("the editor opens again", shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void stickerButtonShowsTheCatalogue() throws Exception {
        // the stickers on offer (the server's catalogue)
        for (String[] s : new String[][]{{"8", "Cat ears"}, {"9", "Crown"}}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            server.store.insert("stickers", new JSONObject().put("id", s[0]).put("name", s[1]).put("type", "0")
                    .put("status", "0").put("img", base + "/sticker/cover?id=" + s[0]).put("url", base + "/sticker/pack?id=" + s[0])
                    .put("cover", Base64.getEncoder().encodeToString(png.toByteArray())));
        }
        ShortVideoRecorderActivity act = openRecorder();
        ShortVidFra fra = (ShortVidFra) act.currentFragment;
        com.cmcm.Finger.press(act.findViewById(R.id.view_sticker));
        idle(2);
        StickersDialogFragment panel = (StickersDialogFragment) fra.getChildFragmentManager()
                .findFragmentByTag("StickersDialogFragment_ShortVideo");
        assertTrue(panel.isVisible());
        com.cmcm.Finger.check(panel.getView().getRootView());
        GridView grid = panel.gridFragments.get(0).getView().findViewById(R.id.sticker_grid_view);
        // the "no sticker" choice, then the catalogue's
        assertEquals(3, grid.getAdapter().getCount());
        for (int i = 1; i <= 2; i++) {
            StickersItemView2 cell = (StickersItemView2) grid.getAdapter().getView(i, null, grid);
            assertEquals(i == 1 ? "8" : "9", cell.getData().stickerId);
            assertEquals("not downloaded yet: the cell offers the download", 2, cell.getStatus());
        }
    }

    private static EncodedFrame frame(MediaFormat format, byte[] data, long ts, Frame.StreamType type, int flag, ByteArrayOutputStream into) {
        if (into != null) {
            into.write(data, 0, data.length);
        }
        return new EncodedFrame(format, data, 0, data.length, ts, type, flag);
    }

    private static byte[] fill(int size, int value) {
        byte[] b = new byte[size];
        java.util.Arrays.fill(b, (byte) value);
        return b;
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    private static void idle(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}

package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.SurfaceView;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.util.PermissionUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import standin.server.StandInServer;

/**
 * Recording a short video: the recorder opens from the publish menu with its record screen and prepares the recorder once
 * the display gives the preview its surface; recording itself needs the device's camera and H.264 encoder.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
    /**
     * One server for the whole class, started before the first test and stopped after the last, so
     * rows inserted by one test stay for the next.
     */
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

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    /** The recorder as the publish menu's "record" entry (LiveChoiceDialog) opens it, its preview given its surface. */
    static ShortVidFra openRecorder() {
        // Granted before the activity is built, so any permission check made during setup already
        // sees the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric only records the started Intent, so it is read back from the shadow and
        // built by hand in the next lines.
        ShortVideoRecorderActivity.launchWithMusic(menu, 0, null, null, null, null);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals(ShortVideoRecorderActivity.class.getName(), intent.getComponent().getClassName());
        ShortVideoRecorderActivity recorder = Robolectric.buildActivity(ShortVideoRecorderActivity.class, intent).setup().get();
        // Advances the main looper two seconds, so delayed work in the new activity runs before
        // the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShortVidFra screen = (ShortVidFra) recorder.getSupportFragmentManager().findFragmentById(com.cmcm.shorts.R.id.layout_root);
        assertTrue(screen.isAdded());

        // the display hands the preview its surface
        SurfaceView preview = screen.getView().findViewById(com.cmcm.shorts.R.id.view_preview_surface);
        // Iterates a copy, so a callback that adds or removes holder callbacks cannot break the
        // loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Gives the work started by surfaceCreated time to run before the dialog check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // getLatestDialog is null only if no dialog has been shown in this test.
        assertNull("the recorder is prepared: no camera error", ShadowDialog.getLatestDialog());
        com.cmcm.Finger.check(recorder);
        return screen;
    }

    @Test
    public void recorderOpensItsRecordScreen() {
        // No camera info is registered in this test, unlike
        // switchedCameraIsTheOneTheNextRecorderOpens.
        ShortVidFra screen = openRecorder(); // this phone has no camera
        ShortVideoRecorderActivity recorder = (ShortVideoRecorderActivity) screen.getActivity();

        // holding the record button starts the recorder, whose H.264 encoder is the device's MediaCodec: none here
        View record = screen.getView().findViewById(com.cmcm.shorts.R.id.img_record);
        // Only ACTION_DOWN is sent, so the button stays held for the three idle seconds that
        // follow.
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The activity must neither finish nor start the edit screen when recording cannot start.
        assertFalse(recorder.isFinishing());
        assertNull("no clip goes on to the edit screen", shadowOf(recorder).getNextStartedActivity());
    }

    @Test
    public void switchedCameraIsTheOneTheNextRecorderOpens() {
        // Registers one back and one front camera with ShadowCamera, so the recorder has two to
        // switch between.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo(); // this phone's two cameras
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // the camera a recorder opens (its preview's GL texture, which the camera waits for, needs a device)
        ShortVidFra first = openRecorder();
        // mCameraId is private to the record client, so it is read by reflection.
        assertEquals("the front camera first", Camera.CameraInfo.CAMERA_FACING_FRONT, (int) ReflectionHelpers.getField(first.recordClient, "mCameraId"));
        com.cmcm.Finger.press(first.getView().findViewById(com.cmcm.shorts.R.id.view_switch_camera));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, (int) ReflectionHelpers.getField(first.recordClient, "mCameraId"));

        // The first activity is never destroyed, so this checks that the switched choice reaches a
        // second, separate recorder instance.
        ShortVidFra next = openRecorder();
        assertEquals("the next recorder keeps the back camera", Camera.CameraInfo.CAMERA_FACING_BACK,
                (int) ReflectionHelpers.getField(next.recordClient, "mCameraId"));
    }

    @Test
    public void musicButtonListsTheServersSongs() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);
        // A song with an author; the test below uses one without.
        server.store.insert("songs", new JSONObject().put("index", 1).put("name", "Rainy Road").put("author", "The Vans")
                .put("voice", "http://127.0.0.1/s9.mp3").put("length", "30").put("musicId", "s9"));
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        ShortVideoRecorderActivity.launchWithMusic(menu, 0, null, null, null, null);
        ShortVideoRecorderActivity recorder = Robolectric.buildActivity(ShortVideoRecorderActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        com.cmcm.Finger.check(recorder);
        com.cmcm.Finger.press(recorder.findViewById(com.cmcm.shorts.R.id.view_bgm));
        ListView songs = null;
        // Polls up to 50 rounds of about 100 ms until the list has three rows (loading row,
        // original sound, server song); the song fragment and its view can still be null early on,
        // so both are checked each round.
        for (int i = 0; i < 50 && (songs == null || songs.getAdapter().getCount() < 3); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            View list = recorder.songSelectFra == null || recorder.songSelectFra.getView() == null ? null
                    : recorder.songSelectFra.getView().findViewById(com.cmcm.shorts.R.id.list_bgm);
            songs = list == null ? null : ((PullToRefreshListView) list).getRefreshableView();
        }
        // the original sound's row, and the server's song, below the list's loading row; a row's "use" word shows once
        // its song has been played
        com.cmcm.Finger.check(recorder, com.cmcm.shorts.R.id.music_user_button_container);
        // If the loop ended with songs still null, these checks get null and fail.
        assertTrue(com.cmcm.letter.MsgTestSupport.shows(songs, recorder.getString(com.cmcm.shorts.R.string.original_sound)));
        assertTrue(com.cmcm.letter.MsgTestSupport.shows(songs, "Rainy Road"));
    }

    @Test
    public void aSongOfNinetySecondsWithNoAuthorShowsOneMinuteThirtyAndUnknownAuthor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);
        // No "author" key, and a length of "90" seconds, which is 1 minute 30, so the row should
        // read "01:30".
        server.store.insert("songs", new JSONObject().put("index", 2).put("name", "Long Road")
                .put("voice", "http://127.0.0.1/s8.mp3").put("length", "90").put("musicId", "s8"));
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        ShortVideoRecorderActivity.launchWithMusic(menu, 0, null, null, null, null);
        ShortVideoRecorderActivity recorder = Robolectric.buildActivity(ShortVideoRecorderActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        com.cmcm.Finger.press(recorder.findViewById(com.cmcm.shorts.R.id.view_bgm));
        View row = null;
        for (int i = 0; i < 50 && row == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            View list = recorder.songSelectFra == null || recorder.songSelectFra.getView() == null ? null
                    : recorder.songSelectFra.getView().findViewById(com.cmcm.shorts.R.id.list_bgm);
            ListView songs = list == null ? null : ((PullToRefreshListView) list).getRefreshableView();
            // Scans only the rows the list has laid out as children and keeps the last one showing
            // "Long Road"; the outer loop stops once any match is found.
            for (int j = 0; songs != null && j < songs.getChildCount(); j++) {
                row = com.cmcm.letter.MsgTestSupport.shows(songs.getChildAt(j), "Long Road") ? songs.getChildAt(j) : row;
            }
        }
        // If no row matched within about 5 s, row is null and this line fails with a
        // NullPointerException.
        assertEquals("01:30", ((TextView) row.findViewById(com.cmcm.shorts.R.id.duration)).getText().toString());
        assertEquals(recorder.getString(com.cmcm.shorts.R.string.short_video_unknown_author),
                ((TextView) row.findViewById(com.cmcm.shorts.R.id.artist)).getText().toString());
    }
}

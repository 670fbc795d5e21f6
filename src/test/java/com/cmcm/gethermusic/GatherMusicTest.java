/*
 * Tests the music page, and its path into recording and publishing, against a local HTTP server
 * shared by the class. Each test seeds accounts, musics and videos rows, opens GatherMusicActivity
 * with the sound's id in the "id" extra and polls until server data fills the views. The second
 * test also places a decoded sound in the app's cache and follows the record button into the
 * recorder. It then publishes a clip with helpers from PublishShortVideoFlowTest so that the
 * page's count goes up.
 */
package com.cmcm.gethermusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.Finger;
import com.cmcm.cmlive.activity.PublishShortVideoActivity;
import com.cmcm.cmlive.activity.PublishShortVideoFlowTest;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog;
import com.cmcm.cmlive.activity.fragment.ShortVidFra;
import com.cmcm.gethermusic.msg.GatherMusicBean;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.ShareMgr;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.util.PermissionUtil;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;

import standin.server.StandInServer;

/**
 * The music page: a sound's name and the number of videos made with it, and its share hands the sound's address to
 * other apps; an unknown sound shows the retry view; its record button opens the recorder with the sound.
 */
@RunWith(RobolectricTestRunner.class)
public class GatherMusicTest {
    /**
     * One store serves all tests, and its rows remain between them.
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

    /**
     * The id may name no stored sound, as in the retry case.
     */
    private static GatherMusicActivity open(String musicId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GatherMusicActivity.class).putExtra("id", musicId);
        return Robolectric.buildActivity(GatherMusicActivity.class, intent).setup().get();
    }

    /** A device's player still fetching the sound: no answer yet (the stand-in has no decoder and answers an error). */
    @Implements(SimpleExoPlayer.class)
    public static class Fetching {
        /**
         * prepare does nothing here, so the player never starts loading the source.
         */
        @Implementation
        protected void prepare(MediaSource source) {
        }
    }

    @Test
    @Config(shadows = Fetching.class, instrumentedPackages = "com.google.android.exoplayer2")
    public void showsTheSoundAndItsVideos() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        // The account row and the app session carry the same uid and the token "tok961".
        server.store.insert("accounts", new JSONObject().put("uid", "961").put("token", "tok961").put("nickname", "Ivo"));
        AccountInfo account = new AccountInfo();
        account.uid = "961";
        account.nickName = "Ivo";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok961");
        server.store.insert("musics", new JSONObject().put("id", "m7").put("type", "online").put("name", "Rainy Road")
                .put("author", "The Vans").put("url", "http://127.0.0.1/m7.mp3").put("image", "http://127.0.0.1/m7.jpg"));
        // Of the three videos, i = 1 and 2 get music_id m7 and i = 3 gets m8, so the m7 page
        // should count 2; add_time rises with i.
        for (int i = 1; i <= 3; i++) {
            server.store.insert("videos", new JSONObject().put("feed_id", "70" + i).put("vid", "v70" + i).put("uid", "961")
                    .put("title", "clip " + i).put("video_url", "http://127.0.0.1/v" + i + ".mp4")
                    .put("image_url", "http://127.0.0.1/v" + i + ".jpg").put("music_id", i < 3 ? "m7" : "m8").put("add_time", 1700000000L + i));
        }

        GatherMusicActivity page = open("m7");
        TextView posts = page.findViewById(R.id.gather_music_post_num);
        // The expected text is the whole formatted resource with "2", compared in full.
        String two = page.getString(R.string.gather_music_post_num, "2");
        // The result of waitFor is dropped; the assertion below fails if it timed out.
        waitFor(() -> two.contentEquals(posts.getText()) ? posts : null);
        assertEquals(two, posts.getText().toString());
        TextView title = page.findViewById(R.id.gather_music_about_music);
        assertEquals(true, title.getText().toString().contains("Rainy Road"));
        Finger.check(page);
        // a tap on the cover plays the sound, the next pauses it, the next plays it again: the mark tells them apart
        View state = page.findViewById(R.id.gather_music_state);
        Finger.press(page.findViewById(R.id.gather_music_avatar));
        Finger.press(page.findViewById(R.id.gather_music_avatar));
        // The mark's bitmap after the second tap, when the sound is paused.
        Bitmap paused = ((BitmapDrawable) state.getBackground()).getBitmap();
        Finger.press(page.findViewById(R.id.gather_music_avatar));
        // sameAs compares pixels, so the mark shown after the third tap must look different.
        assertFalse("the playing mark differs from the paused one", paused.sameAs(((BitmapDrawable) state.getBackground()).getBitmap()));
        // its share hands the sound's address from the server to the system's app chooser
        Finger.press(page.findViewById(R.id.gather_music_share_black));
        // Moving the clock on by one second lets the share dialog come up before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Finger.check(ShadowDialog.getLatestDialog());
        // The "more" target hands a chooser intent to the page, and its EXTRA_INTENT holds the
        // text.
        Finger.press(ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(ShareMgr.TARGET_MORE));
        String text = ((Intent) shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(System.getProperty("shorts.server.url") + "/share/music?id=m7"));

        // m404 has no musics row, so the page hides its root while the retry view shows.
        GatherMusicActivity unknown = open("m404");
        View root = unknown.findViewById(R.id.gather_music_root);
        assertNotNull(waitFor(() -> root.getVisibility() == View.GONE ? root : null));
        Finger.check(unknown);
    }

    /**
     * The Extractor shadow comes from the publish flow test.
     */
    @Test
    @Config(shadows = PublishShortVideoFlowTest.Extractor.class)
    public void recordButtonOpensTheRecorderWithTheSoundAndItsVideoIsCounted() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication());
        server.store.insert("accounts", new JSONObject().put("uid", "962").put("token", "tok962").put("nickname", "Leo"));
        // The sound is served by the server's file endpoint under the shorts.server.url base.
        String url = System.getProperty("shorts.server.url") + "/file?name=m5.mp3";
        server.store.insert("musics", new JSONObject().put("id", "m5").put("type", "online").put("name", "Sun Bay")
                .put("author", "Ola").put("url", url));
        // the sound's page fetched the sound and decoded it to WAV before (making the WAV from the MP3 takes the
        // native resampler, which the JVM has not)
        String key = "" + url.hashCode();
        // The cache key is the URL's hashCode in decimal; the directory BaseMediaHelper returns
        // for that key holds the .mp3 and .wav files named by it.
        File dir = new File(BaseMediaHelper.genBgmStorageDir(RuntimeEnvironment.getApplication(), key));
        Files.write(new File(dir, key + ".mp3").toPath(), new byte[4096]);
        // A canonical PCM WAV: a 44-byte header followed by 8820 data bytes. The RIFF size is 36 +
        // 8820, the total minus 8; format 1 is PCM, with one channel at 44100 Hz and 16 bits. So a
        // block is 2 bytes, the byte rate is 44100 × 2 = 88200, and 8820 bytes are 4410 samples,
        // or 0.1 s; WAV is little-endian.
        ByteBuffer wav = ByteBuffer.allocate(44 + 8820).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 8820).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(8820);
        Files.write(new File(dir, key + ".wav").toPath(), wav.array());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.RECORD_PERMISSIONS);

        // The generate task is made before the page opens and is handed to openPublish further
        // down.
        ShortVideoGenerateManager.GenerateTask task = PublishShortVideoFlowTest.edited("962", "tok962");
        GatherMusicActivity page = open("m5");
        TextView title = page.findViewById(R.id.gather_music_about_music);
        assertNotNull(waitFor(() -> title.getText().toString().contains("Sun Bay") ? title : null));
        // The empty view being shown means there are no m5 videos yet; the count later moves to 1.
        waitFor(() -> page.findViewById(R.id.short_layout_live_connect_empty).isShown() ? page : null); // its videos: none yet
        Finger.check(page);
        Finger.press(page.findViewById(R.id.gather_music_record));
        LiveChoiceDialog choice = waitFor(() -> ShadowDialog.getLatestDialog() instanceof LiveChoiceDialog
                ? (LiveChoiceDialog) ShadowDialog.getLatestDialog() : null);
        // The message carries the latest toast's text, so a failed wait shows what the page said
        // instead.
        assertNotNull("the choice opens (last toast: " + ShadowToast.getTextOfLatestToast() + ")", choice);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the choices show 200 ms after the sheet
        Finger.check(choice);
        // The choice's short-video item must read "Record".
        assertEquals("Record", ((TextView) choice.findViewById(R.id.tv_short_video)).getText().toString());
        Finger.press(choice.findViewById(R.id.rl_short_video_layout));
        // The press starts the recorder at once, and the intent is read without waiting.
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ShortVideoRecorderActivity.class.getName(), next.getComponent().getClassName());
        // The sound reaches the recorder as a serializable GatherMusicBean under "gather_music".
        assertEquals("m5", ((GatherMusicBean) next.getSerializableExtra("gather_music")).getId());
        ShortVideoRecorderActivity recorder = Robolectric.buildActivity(ShortVideoRecorderActivity.class, next).setup().get();
        // The camera fragment sits in layout_root.
        ShortVidFra camera = (ShortVidFra) recorder.getSupportFragmentManager().findFragmentById(R.id.layout_root);
        // Waits until the fragment's musicInfo marks the sound as selected for recording.
        assertNotNull("the sound is applied", waitFor(() -> camera.musicInfo.selectInRecord ? camera : null));

        // recording needs the device's encoder: the clip goes on with the sound the camera holds
        // (VideoEditActivity.start) and is published, and the sound's page counts it
        PublishShortVideoActivity publish = PublishShortVideoFlowTest.openPublish(task, camera.musicInfo).get();
        ((EditText) publish.findViewById(R.id.et_describe)).setText("bay clip");
        // The publish page came from openPublish with the task and the camera's musicInfo.
        Finger.press(publish.findViewById(R.id.tv_ok));
        // A videos row with the typed title shows that the publish reached the server.
        assertNotNull(waitFor(() -> server.store.first("videos", v -> v.optString("title").equals("bay clip"))));
        GatherMusicActivity again = open("m5");
        TextView count = again.findViewById(R.id.gather_music_post_num);
        String one = again.getString(R.string.gather_music_post_num, "1");
        // A fresh page must count the one new video.
        waitFor(() -> one.contentEquals(count.getText()) ? count : null);
        assertEquals(one, count.getText().toString());
    }

    /**
     * Each round runs only the tasks already due on the main looper and does not move the clock;
     * after 100 rounds with 100 ms sleeps it returns null.
     */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.EditText;

import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.ShortVideoGenerateManager;
import com.cmcm.user.VideoShortActivity;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.ralviria.recordlib.service.util.MediaEditHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import de.greenrobot.event.EventBus;

/**
 * Publishing a short video: the publish screen uploads the file to the addresses the token request hands out,
 * publishes it, and the home list then shows it under the uploader's name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.cmcm.BloodEyeApplication.class, shadows = PublishShortVideoFlowTest.Extractor.class)
public class PublishShortVideoFlowTest {

    /** A device's extractor lets a track that is not selected be unselected (MediaInfoParser does so); Robolectric's throws. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        protected void unselectTrack(int index) {
        }
    }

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

    /** A signed-in user (uid, with the token the app holds) publishes the edited video with the given description. */
    private static ShortVideoGenerateManager.GenerateTask publish(String uid, String appToken, String description) throws Exception {
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        account.nickName = "Leo";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken(appToken);

        // the edited video and its cover frame that the edit screen hands over: a file with one video track
        Context context = RuntimeEnvironment.getApplication();
        File video = new File(context.getFilesDir(), "edited.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        String path = video.getAbsolutePath();
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));
        MediaEditHelper helper = new MediaEditHelper(context);
        helper.setVideoPath(path);
        helper.setOutputPath(path);
        ShortVideoGenerateManager.GenerateTask task = ShortVideoGenerateManager.createTask(context, 1, 720, 1280, 0,
                path, null, helper, true, "0", 0, false);
        File cover = new File(context.getFilesDir(), "cover.jpg");
        Bitmap frame = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        task.uploadBitmap = new ShortVideoGenerateManager.UploadBitmap(
                new ArrayList<>(Collections.singletonList(cover.getAbsolutePath())), new ArrayList<>(Collections.singletonList(frame)));
        task.taskId = "publish-" + uid;
        task.setState(ShortVideoGenerateManager.GenerateTask.STATE_FILE_GENERATED);
        ShortVideoGenerateManager.getInstance().postTask(task);

        // the user writes a description and taps publish
        Intent intent = new Intent(context, PublishShortVideoActivity.class).putExtra("ID", task.taskId).putExtra("from", 0);
        ActivityController<PublishShortVideoActivity> publish = Robolectric.buildActivity(PublishShortVideoActivity.class, intent).setup();
        ((EditText) publish.get().findViewById(R.id.et_describe)).setText(description);
        publish.get().findViewById(R.id.tv_ok).performClick();
        return task;
    }

    @Test
    public void publishedVideoIsInTheHomeList() throws Exception {
        // a signed-in user, known to the server
        server.store.insert("accounts", new JSONObject().put("uid", "601").put("token", "tok601").put("nickname", "Leo"));
        publish("601", "tok601", "first clip");

        waitFor(() -> !server.store.table("videos").isEmpty());
        JSONObject row = server.store.table("videos").get(0);
        assertEquals("601", row.getString("uid"));
        assertEquals("first clip", row.getString("title"));

        // the home screen's load finds it
        Robolectric.buildActivity(VideoShortActivity.class).setup();
        FeedBO[] shown = new FeedBO[1];
        waitFor(() -> {
            for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22")) {
                if (card.data instanceof FeedBO && "first clip".equals(((FeedBO) card.data).titleHint)) {
                    shown[0] = (FeedBO) card.data;
                }
            }
            return shown[0] != null;
        });
        assertNotNull("the home list shows the published video", shown[0]);
        assertEquals("Leo", shown[0].userName);
        assertEquals(row.getString("video_url"), shown[0].feedPlaybackUrl);
    }

    @Test
    public void anExpiredTokenUploadsNothingAndAsksToLogInAgain() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "602").put("token", "new602").put("nickname", "Kai"));
        ShortVideoGenerateManager.GenerateTask task = publish("602", "old602", "late clip");
        waitFor(() -> task.getState() == ShortVideoGenerateManager.GenerateTask.STATE_UPLOAD_FAILED);
        assertEquals(ShortVideoGenerateManager.GenerateTask.STATE_UPLOAD_FAILED, task.getState());
        assertTrue(server.store.table("uploads").isEmpty());
        assertTrue(server.store.table("videos").isEmpty());
        List<String> opened = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        assertTrue("the log-in screen opens: " + opened, opened.contains(LoginMainActivity.class.getName()));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }
}

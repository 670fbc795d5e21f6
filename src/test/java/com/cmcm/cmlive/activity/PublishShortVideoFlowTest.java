package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.Finger;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.gethermusic.GatherMusicActivity;
import com.cmcm.shortvideo.ShortTagListMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
        /**
         * Empty body: the call is accepted and changes nothing, while every other extractor call
         * keeps the parent shadow's behavior.
         */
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
        // edited must run before the screen opens: it signs the user in and posts the task the
        // screen is opened for.
        ShortVideoGenerateManager.GenerateTask task = edited(uid, appToken);
        ActivityController<PublishShortVideoActivity> publish = openPublish(task, null);
        ((EditText) publish.get().findViewById(R.id.et_describe)).setText(description);
        Finger.check(publish.get());
        // Returns right after the press without waiting, so callers poll the store or the task's
        // state.
        Finger.press(publish.get().findViewById(R.id.tv_ok));
        return task;
    }

    /** The publish screen as the editor opens it for the task, with the sound the video was shot with (or none). */
    public static ActivityController<PublishShortVideoActivity> openPublish(ShortVideoGenerateManager.GenerateTask task,
                                                                             SongSelectFra.MusicInfo music) {
        // The screen receives the task's id rather than the task; from is 0, and the music extra
        // is null when the video has no sound.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishShortVideoActivity.class).putExtra("ID", task.taskId)
                .putExtra("from", 0).putExtra("param_music_info", music);
        // setup runs create, start and resume; the controller is returned so callers reach the
        // activity through get.
        return Robolectric.buildActivity(PublishShortVideoActivity.class, intent).setup();
    }

    /** A signed-in user's edited video, its file made, waiting on the publish screen. */
    public static ShortVideoGenerateManager.GenerateTask edited(String uid, String appToken) throws Exception {
        AccountInfo account = new AccountInfo();
        account.uid = uid;
        // The local nickname is fixed whatever the uid; the server's account rows seed their own
        // nicknames.
        account.nickName = "Leo";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        // The token set here is what the app uses; giving a value that differs from the server's
        // account row is how the expired-token test is built.
        SessionManager.getInstance().setToken(appToken);

        // the edited video and its cover frame that the edit screen hands over: a file with one video track
        Context context = RuntimeEnvironment.getApplication();
        File video = new File(context.getFilesDir(), "edited.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 4096 zero bytes: the content itself is never read as media, since the shadows below
            // answer by path.
            out.write(new byte[4096]);
        }
        String path = video.getAbsolutePath();
        // One 720 by 1280 AVC track, a 5000 ms duration and a 72 by 128 frame at time 0, all
        // registered under the file's path; 72/128 and 720/1280 are both 0.5625, so the frame has
        // the track's shape.
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 720, 1280);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888));
        MediaEditHelper helper = new MediaEditHelper(context);
        helper.setVideoPath(path);
        // Output path equals input path, so the generated video is the file just written.
        helper.setOutputPath(path);
        // The width and height passed here match the registered track.
        ShortVideoGenerateManager.GenerateTask task = ShortVideoGenerateManager.createTask(context, 1, 720, 1280, 0,
                path, null, helper, true, "0", 0, false);
        File cover = new File(context.getFilesDir(), "cover.jpg");
        Bitmap frame = Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(cover)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The cover's path and its bitmap, each in a mutable one-element list.
        task.uploadBitmap = new ShortVideoGenerateManager.UploadBitmap(
                new ArrayList<>(Collections.singletonList(cover.getAbsolutePath())), new ArrayList<>(Collections.singletonList(frame)));
        // The id is derived from the uid, for 601 publish-601, so different users' tasks get
        // different ids; the files above are overwritten by each call.
        task.taskId = "publish-" + uid;
        // Posted already in the file-generated state; the expired-token test later watches this
        // same task reach upload-failed.
        task.setState(ShortVideoGenerateManager.GenerateTask.STATE_FILE_GENERATED);
        ShortVideoGenerateManager.getInstance().postTask(task);
        return task;
    }

    @Test
    public void publishedVideoIsInTheHomeList() throws Exception {
        // a signed-in user, known to the server
        server.store.insert("accounts", new JSONObject().put("uid", "601").put("token", "tok601").put("nickname", "Leo"));
        publish("601", "tok601", "first clip");

        // Row 0 is this video because the After hook empties the table between tests.
        waitFor(() -> !server.store.table("videos").isEmpty());
        JSONObject row = server.store.table("videos").get(0);
        assertEquals("601", row.getString("uid"));
        assertEquals("first clip", row.getString("title"));

        // the home screen's load finds it
        Robolectric.buildActivity(VideoShortActivity.class).setup();
        // A one-element array lets the lambda store the match, since locals captured by a lambda
        // must be effectively final.
        FeedBO[] shown = new FeedBO[1];
        waitFor(() -> {
            // Home-page cards under key 22 as given; every poll rescans them and keeps the last
            // match.
            for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22")) {
                if (card.data instanceof FeedBO && "first clip".equals(((FeedBO) card.data).titleHint)) {
                    shown[0] = (FeedBO) card.data;
                }
            }
            return shown[0] != null;
        });
        assertNotNull("the home list shows the published video", shown[0]);
        assertEquals("Leo", shown[0].userName);
        // The feed's playback URL must be exactly the video_url the server stored.
        assertEquals(row.getString("video_url"), shown[0].feedPlaybackUrl);
    }

    @Test
    public void anExpiredTokenUploadsNothingAndAsksToLogInAgain() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "602").put("token", "new602").put("nickname", "Kai"));
        // The app holds old602 while the server's account row has new602, so the publish is made
        // with a token that does not match.
        ShortVideoGenerateManager.GenerateTask task = publish("602", "old602", "late clip");
        waitFor(() -> task.getState() == ShortVideoGenerateManager.GenerateTask.STATE_UPLOAD_FAILED);
        // waitFor returns quietly on timeout, so the state is asserted again to make the test fail
        // here.
        assertEquals(ShortVideoGenerateManager.GenerateTask.STATE_UPLOAD_FAILED, task.getState());
        assertTrue(server.store.table("uploads").isEmpty());
        assertTrue(server.store.table("videos").isEmpty());
        List<String> opened = new ArrayList<>();
        // Each getNextStartedActivity pops one intent from the application's queue; the loop
        // drains it, so the log-in screen counts wherever it sits among the started screens.
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        assertTrue("the log-in screen opens: " + opened, opened.contains(LoginMainActivity.class.getName()));
    }

    @Test
    public void aTagAMentionAndTheSoundAreKeptAndShownInTheFeedAndOnTheSoundsPage() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "611").put("token", "tok611").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "612").put("token", "tok612").put("nickname", "Mia"));
        server.store.insert("follows", new JSONObject().put("uid", "611").put("follow_uid", "612"));
        server.store.insert("short_tags", new JSONObject().put("title", "#sea"));
        server.store.insert("songs", new JSONObject().put("index", 1).put("name", "Rainy Road").put("author", "The Vans")
                .put("voice", "http://127.0.0.1/s9.mp3").put("musicId", "s9"));
        // shot with the song "Rainy Road" from the recorder's list
        SongSelectFra.MusicInfo song = new SongSelectFra.MusicInfo();
        // The id s9 matches the seeded song row.
        song.setInfo("s9", "online", "", "Rainy Road-The Vans", 1, true);
        PublishShortVideoActivity screen = openPublish(edited("611", "tok611"), song).get();
        EditText caption = screen.findViewById(R.id.et_describe);
        caption.setText("at sea ");
        // Cursor at the end, after the trailing space, so what the pickers insert follows the
        // typed words.
        caption.setSelection(caption.length());
        // A condition that never holds: all 100 rounds run, about 10 s of looper time and 10 s of
        // real sleep, giving pending loads time to finish.
        waitFor(() -> false);

        // the tag button opens the picker with the server's tags; the user picks "#sea"
        Finger.press(screen.findViewById(R.id.tag_input_view));
        ListView tags = list(screen, R.id.list_view);
        assertEquals("#sea", ((ShortTagListMessage.ShortTagInfo) tags.getAdapter().getItem(1)).title);
        Finger.check(screen);
        // Adapter position 1 mapped to a child index by subtracting the first visible position:
        // with position 0 on screen, child 1.
        Finger.press(tags.getChildAt(1 - tags.getFirstVisiblePosition())); // the first tag, below the list's loading row

        // the @ button opens the people the user follows; the user picks Mia
        Finger.press(screen.findViewById(R.id.tag_input_follow));
        ListView people = list(screen, R.id.followers_list);
        Finger.check(screen);
        // The first row after the headers: with one header and nothing scrolled, 1 minus 0 gives
        // child 1.
        View mia = people.getChildAt(people.getHeaderViewsCount() - people.getFirstVisiblePosition());
        assertFalse(mia.findViewById(R.id.following_follow_ll).isShown()); // a pick, not a follow: no box at the row's end
        Finger.press(mia.findViewById(R.id.following_item));
        // Another full 100-round pause before the caption is read back.
        waitFor(() -> false);
        EditText back = screen.findViewById(R.id.et_describe);
        assertTrue(back.getText().toString(), back.getText().toString().contains("@Mia"));
        Finger.press(screen.findViewById(R.id.tv_ok));

        waitFor(() -> !server.store.table("videos").isEmpty());
        // Index 0 is this video since the table was cleared after earlier tests.
        JSONObject row611 = server.store.table("videos").get(0);
        assertTrue(row611.getString("title"), row611.getString("title").contains("@Mia"));
        assertEquals("#sea", row611.getString("tag_name"));
        // at_user is stored as a JSON array inside a string; its first entry must be the mentioned
        // user 612.
        assertEquals("612", new org.json.JSONArray(row611.getString("at_user")).getJSONObject(0).getString("uid"));
        assertEquals("s9", row611.getString("music_id"));

        // the feed shows it with them
        Robolectric.buildActivity(VideoShortActivity.class).setup();
        FeedBO[] shown = new FeedBO[1];
        waitFor(() -> {
            for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22")) {
                // Matched by uploader id 611 rather than by title, since the title carries the
                // mention text.
                if (card.data instanceof FeedBO && "611".equals(((FeedBO) card.data).userId)) {
                    shown[0] = (FeedBO) card.data;
                }
            }
            return shown[0] != null;
        });
        assertEquals("#sea", shown[0].shortVideoTag);
        assertEquals("Mia", shown[0].followNameTags.get(0).name);
        assertEquals("s9", shown[0].gatherMusicBean.id);

        // the sound's page counts it
        Intent page = new Intent(RuntimeEnvironment.getApplication(), GatherMusicActivity.class).putExtra("id", "s9");
        GatherMusicActivity music = Robolectric.buildActivity(GatherMusicActivity.class, page).setup().get();
        TextView posts = music.findViewById(R.id.gather_music_post_num);
        // Expected text: gather_music_post_num formatted with 1, the single post made with s9.
        String one = music.getString(R.string.gather_music_post_num, "1");
        // contentEquals compares against the view's CharSequence directly; the assertion after
        // repeats the check because waitFor does not fail.
        waitFor(() -> one.contentEquals(posts.getText()));
        assertEquals(one, posts.getText().toString());
    }

    @Test
    public void aVideoForOnlyMeStaysOffOtherUsersFeeds() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "621").put("token", "tok621").put("nickname", "Leo"));
        server.store.insert("accounts", new JSONObject().put("uid", "622").put("token", "tok622").put("nickname", "Ana"));
        server.store.insert("accounts", new JSONObject().put("uid", "623").put("token", "tok623").put("nickname", "Kim"));
        // User 623 publishes first with the default visibility; waiting for exactly one row keeps
        // the two publishes apart.
        publish("623", "tok623", "for all");
        waitFor(() -> server.store.table("videos").size() == 1);

        // "who can see it": only me
        PublishShortVideoActivity screen = openPublish(edited("621", "tok621"), null).get();
        ((EditText) screen.findViewById(R.id.et_describe)).setText("for me");
        Finger.check(screen);
        Finger.press(screen.findViewById(R.id.rl_permissin));
        // The permission picker is only recorded as started, so it is built by hand from that
        // intent.
        Intent select = shadowOf(screen).getNextStartedActivity();
        SelectPermissionActivity permission = Robolectric.buildActivity(SelectPermissionActivity.class, select).setup().get();
        Finger.check(permission);
        Finger.press(permission.findViewById(R.id.rl_to_me_click));
        assertTrue(permission.isFinishing());
        // Drains queued main-thread tasks so the label reflects the choice made in the finished
        // picker.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.permission_onlyme), ((TextView) screen.findViewById(R.id.permission_type_text)).getText().toString());
        Finger.press(screen.findViewById(R.id.tv_ok));
        waitFor(() -> server.store.table("videos").size() == 2);
        // Row 1 is the second publish, the only-me video; its privacy field must be 1.
        assertEquals("1", server.store.table("videos").get(1).getString("privacy"));

        // another user's home list shows the public video, not this one
        AccountInfo other = new AccountInfo();
        other.uid = "622";
        other.nickName = "Ana";
        other.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(other);
        // Switches the signed-in user to 622 in place, so the next home load runs as that user.
        SessionManager.getInstance().setToken("tok622");
        Robolectric.buildActivity(VideoShortActivity.class).setup();
        List<String> titles = new ArrayList<>();
        waitFor(() -> {
            // Cleared each round because the lambda collects the titles afresh on every poll.
            titles.clear();
            for (CardDataBO card : HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "22")) {
                if (card.data instanceof FeedBO) {
                    titles.add(((FeedBO) card.data).titleHint);
                }
            }
            return titles.contains("for all");
        });
        assertTrue(titles.toString(), titles.contains("for all"));
        assertTrue(titles.toString(), !titles.contains("for me"));
    }

    /** The pull-to-refresh list of that id on the screen, once it shows a row. */
    private static ListView list(android.app.Activity screen, int id) throws InterruptedException {
        // Waits until the view exists, its inner list has an adapter, and the count exceeds the
        // header count, that is, at least one non-header row; with one header that needs a count
        // of 2 or more.
        waitFor(() -> screen.findViewById(id) != null
                && ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView().getAdapter() != null
                && ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView().getAdapter().getCount()
                > ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView().getHeaderViewsCount());
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /**
     * At most 100 rounds of 100 ms looper time plus 100 ms real sleep, about 10 s; the condition
     * is checked before each round, so one already true returns at once, and a timeout returns
     * without failing.
     */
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
        // each test finds only what it published
        server.store.table("videos").clear();
        server.store.table("uploads").clear();
    }
}

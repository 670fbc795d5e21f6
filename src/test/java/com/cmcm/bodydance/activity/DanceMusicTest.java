package com.cmcm.bodydance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.bodydance.BodyDanceDataManager;
import com.cmcm.bodydance.msg.bean.BodyDanceDownLoadBean;
import com.cmcm.cmlive.activity.ShortVideoRecorderActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.config.ConfigManager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.function.Supplier;

import de.greenrobot.event.EventBus;

import standin.server.StandInServer;

/**
 * The body-dance page: the operator's songs are listed, the props row shows the player's COS balance and sells props
 * for it, and the first
 * song's sound and dance are fetched for the camera page, where the dance is recorded and its poses scored (that
 * needs the camera and the pose library, a native one: not on the JVM). A scored dance's report reaches the server, which
 * keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class DanceMusicTest {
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
    public void songsAreListedAndTheFirstGoesToTheCamera() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        server.store.insert("accounts", new JSONObject().put("uid", "931").put("token", "tok931").put("nickname", "Rio"));
        AccountInfo account = new AccountInfo();
        account.uid = "931";
        account.nickName = "Rio";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok931");
        server.store.insert("incomes", new JSONObject().put("uid", "931").put("money", "12.5"));
        String base = System.getProperty("shorts.server.url");
        for (String[] song : new String[][]{{"41", "Moon Step", "Ada"}, {"42", "Rain Jump", "Bo"}}) {
            server.store.insert("dance_musics", new JSONObject().put("type", "bodydanceguide").put("index", song[0])
                    .put("name", song[1]).put("author", song[2]).put("url", base + "/file?name=" + song[0] + ".mp3")
                    .put("link", base + "/file?name=" + song[0] + ".zip").put("length", 30).put("is_lock", 0).put("video_num", 3));
        }
        // the first song's sound and its dance (sprites and steps), as the operator uploaded them
        java.io.ByteArrayOutputStream sprite = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, sprite);
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
            out.putNextEntry(new java.util.zip.ZipEntry("res/step1.png"));
            out.write(sprite.toByteArray());
            out.putNextEntry(new java.util.zip.ZipEntry("dance.json"));
            out.write("{}".getBytes("UTF-8"));
        }
        server.store.insert("files", new JSONObject().put("name", "41.zip")
                .put("data", java.util.Base64.getEncoder().encodeToString(zip.toByteArray())));
        server.store.insert("files", new JSONObject().put("name", "41.mp3")
                .put("data", java.util.Base64.getEncoder().encodeToString(new byte[4096])));
        server.store.insert("dance_props", new JSONObject().put("gid", "7").put("name", "Double score").put("coc", 5).put("allsec", 600));
        server.store.insert("dance_props", new JSONObject().put("gid", "8").put("name", "Slow motion").put("coc", 50).put("allsec", 600));

        ConfigManager.getInstance().saveBoolean("show_danceprops_guide", false); // the props guide was seen on an earlier visit
        ConfigManager.getInstance().saveBoolean("config_show_bodydance_guide", false); // no dance done yet: the guide's songs
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE); // the user allows the camera
        DanceMusicActivity page = Robolectric.buildActivity(DanceMusicActivity.class,
                DanceMusicActivity.buildIntent(RuntimeEnvironment.getApplication(), 0)).setup().get();
        View decor = page.getWindow().getDecorView();
        assertNotNull("the songs are listed", waitFor(() -> findText(decor, "Moon Step")));
        // a tap on the first song's cover plays it: its row shows the song loading
        RecyclerView songs = page.findViewById(R.id.recyclerView);
        com.cmcm.Finger.press(songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.music_play));
        ImageView mark = songs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.music_loading_rotate);
        assertTrue("the playing song is marked", mark.isShown() && mark.getDrawable() != null);
        // the player stops (the stand-in plays nothing and gives up after its ten retries): the row says to tap to play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertNotNull("the stopped song's hint shows", waitFor(() -> {
            View hint = findText(songs.findViewHolderForAdapterPosition(0).itemView, "Tap to play");
            return hint != null && hint.isShown() ? hint : null;
        }));
        songs.scrollToPosition(1);
        assertNotNull(waitFor(() -> findText(decor, "Rain Jump")));
        TextView balance = page.findViewById(R.id.dance_dailyTasks);
        assertNotNull("the balance shows", waitFor(() -> balance.getText().toString().equals("12.5") ? balance : null));
        assertEquals(View.VISIBLE, balance.getVisibility());

        // a prop bought with COS: confirmed, paid from the balance, then owned; one dearer than the balance is refused
        RecyclerView props = page.findViewById(R.id.item_recyclerView);
        waitFor(() -> props.findViewHolderForAdapterPosition(1));
        com.cmcm.Finger.check(page);
        com.cmcm.Finger.press(props.findViewHolderForAdapterPosition(0).itemView);
        com.cmcm.Finger.check(ShadowAlertDialog.getLatestAlertDialog());
        com.cmcm.Finger.press(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertNotNull("the prop is paid", waitFor(() -> balance.getText().toString().equals("7.5") ? balance : null));
        TextView price = props.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.props_price);
        assertEquals(page.getString(R.string.danceprops_owned), price.getText().toString());
        assertEquals("-5", server.store.first("incomes", r -> r.optString("money").startsWith("-")).getString("money"));
        com.cmcm.Finger.press(props.findViewHolderForAdapterPosition(1).itemView);
        assertEquals(page.getString(R.string.danceprops_not_enough),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, server.store.table("dance_props_bought").size());

        // the page selects the first song as the list loads: once its files are in, the camera page opens in dance mode
        Intent recorder = waitFor(() -> shadowOf(page).getNextStartedActivity());
        assertNotNull("the recorder opens (last toast: " + ShadowToast.getTextOfLatestToast() + ")", recorder);
        assertEquals(ShortVideoRecorderActivity.class.getName(), recorder.getComponent().getClassName());
        assertEquals(3, recorder.getIntExtra("param_type", 0));
        assertEquals("41", BodyDanceDataManager.getInstance().getDanceIndex());

        // there the dance part loads the pose-scoring library, a native one that the JVM does not have
        Throwable stop = null;
        try {
            Robolectric.buildActivity(ShortVideoRecorderActivity.class, recorder).setup();
        } catch (Throwable t) {
            stop = t;
        }
        assertTrue(String.valueOf(stop), stop instanceof UnsatisfiedLinkError && stop.getMessage().contains("native-lib"));
    }

    @Test
    public void aDancesScoreIsStored() throws Exception {
        server.store.insert("accounts", new JSONObject().put("uid", "932").put("token", "tok932").put("nickname", "Ula"));
        AccountInfo account = new AccountInfo();
        account.uid = "932";
        account.nickName = "Ula";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok932");
        ConfigManager.getInstance().saveBoolean("config_show_bodydance_guide", true); // the guide dance was done on an earlier visit
        // the dance just recorded, as the camera page's pose scoring left it (that scoring needs the native pose library)
        BodyDanceDownLoadBean dance = BodyDanceDataManager.getInstance().getDownloadBean();
        dance.index = "41";
        dance.name = "Moon Step";
        dance.level = "a";
        dance.finalScore = 880;
        dance.combo = 12;
        dance.calorie = 3.5;

        // the camera page opens the editor with the recording (BodyDanceVidFra: VideoEditActivity.startForResult)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        BaseMediaHelper.EditVideoInfo info = new BaseMediaHelper.EditVideoInfo();
        File mp4 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dance.mp4");
        info.mVideoPath = mp4.getPath();
        info.mOutputPath = mp4.getPath();
        Intent editor = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class).putExtra("param_source", "camera")
                .putExtra("param_from", 16).putExtra("param_type", 3).putExtra("param_edit_video_info", info)
                .putExtra("param_music_info", new SongSelectFra.MusicInfo()).putExtra("config_body_dance_report_json",
                        BodyDanceDataManager.getInstance().toJson());
        Robolectric.buildActivity(VideoEditActivity.class, editor).setup();

        // its score report goes to the server, which keeps it
        JSONObject stored = waitFor(() -> server.store.first("dance_results", r -> r.optString("uid").equals("932")));
        assertNotNull("the score is stored", stored);
        assertEquals("41", stored.getString("belongto_id"));
        assertEquals("880", stored.getString("score"));
        assertEquals("A", stored.getString("level"));
        assertEquals("12", stored.getString("combo"));
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        T result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lets lists lay out (a frame)
            result = value.get();
            if (result == null) {
                Thread.sleep(100);
            }
        }
        return result;
    }
}

package com.cmcm.gethermusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.ILoginRunner;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Supplier;

import standin.server.StandInServer;

/** The music page: a sound's name and the number of videos made with it; an unknown sound shows the retry view. */
@RunWith(RobolectricTestRunner.class)
public class GatherMusicTest {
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

    private static GatherMusicActivity open(String musicId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GatherMusicActivity.class).putExtra("id", musicId);
        return Robolectric.buildActivity(GatherMusicActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheSoundAndItsVideos() throws Exception {
        BloodEyeApplication.initImageLoader(RuntimeEnvironment.getApplication()); // the splash's step at every start
        server.store.insert("accounts", new JSONObject().put("uid", "961").put("token", "tok961").put("nickname", "Ivo"));
        AccountInfo account = new AccountInfo();
        account.uid = "961";
        account.nickName = "Ivo";
        account.loginType = new ILoginRunner.LOGIN_TYPE(ILoginRunner.LOGIN_TYPE.PHONE);
        AccountManager.getInstance().setAccountInfo(account);
        SessionManager.getInstance().setToken("tok961");
        server.store.insert("musics", new JSONObject().put("id", "m7").put("type", "online").put("name", "Rainy Road")
                .put("author", "The Vans").put("url", "http://127.0.0.1/m7.mp3").put("image", "http://127.0.0.1/m7.jpg"));
        for (int i = 1; i <= 3; i++) {
            server.store.insert("videos", new JSONObject().put("feed_id", "70" + i).put("vid", "v70" + i).put("uid", "961")
                    .put("title", "clip " + i).put("video_url", "http://127.0.0.1/v" + i + ".mp4")
                    .put("image_url", "http://127.0.0.1/v" + i + ".jpg").put("music_id", i < 3 ? "m7" : "m8").put("add_time", 1700000000L + i));
        }

        GatherMusicActivity page = open("m7");
        TextView posts = page.findViewById(R.id.gather_music_post_num);
        String two = page.getString(R.string.gather_music_post_num, "2");
        waitFor(() -> two.contentEquals(posts.getText()) ? posts : null);
        assertEquals(two, posts.getText().toString());
        TextView title = page.findViewById(R.id.gather_music_about_music);
        assertEquals(true, title.getText().toString().contains("Rainy Road"));

        GatherMusicActivity unknown = open("m404");
        View root = unknown.findViewById(R.id.gather_music_root);
        assertNotNull(waitFor(() -> root.getVisibility() == View.GONE ? root : null));
    }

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

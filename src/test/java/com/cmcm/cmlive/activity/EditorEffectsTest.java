package com.cmcm.cmlive.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cmcm.cmlive.activity.fragment.SongSelectFra;
import com.cmcm.cmlive.activity.fragment.SoundEditFra;
import com.cmcm.cmlive.activity.fragment.SpecialEffectsFra;
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter;
import com.cmcm.shorts.R;
import com.cmcm.uiparticle.ParticleView;
import com.cmcm.util.PermissionUtil;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.ralviria.recordlib.service.util.BaseMediaHelper;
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

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import de.greenrobot.event.EventBus;
import standin.server.StandInServer;

/**
 * The editor (VideoEditActivity, as the recorder opens it with a recording): the sound panel lists the server's sound
 * effects, downloads one, and its sliders set the volumes the player mixes with (Mp4InputProcessor mixes the effects'
 * WAV into the decoded sound by them); the effects panel shows its particle layer over the video. The mixing and the
 * particles' frames run on what the MediaCodec decoders and the GL renderer hand them, which the JVM lacks; the
 * touch-effect list stays empty, since nothing in the tree loads the particle effect catalogue
 * (ParticleStickerProcessor.effects is only ever read).
 */
@RunWith(RobolectricTestRunner.class)
public class EditorEffectsTest {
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

    /** The editor as the recorder opens it with a recording (ShortVidFra's onFileGenFinished). */
    private static VideoEditActivity openEditor() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.storagePermissions);
        BaseMediaHelper.EditVideoInfo info = new BaseMediaHelper.EditVideoInfo();
        File mp4 = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec.mp4");
        info.mVideoPath = mp4.getPath();
        info.mOutputPath = mp4.getPath();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), VideoEditActivity.class);
        in.putExtra("param_source", "camera");
        in.putExtra("param_from", 4);
        in.putExtra("param_type", 2);
        in.putExtra("param_edit_video_info", info);
        in.putExtra("param_music_info", new SongSelectFra.MusicInfo());
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, in).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return editor;
    }

    @Test
    public void soundPanelListsTheSoundEffectsDownloadsOneAndSetsTheMix() throws Exception {
        // a sound effect on offer (the server's list) and its sound file
        byte[] sound = new byte[4096];
        new java.util.Random(7).nextBytes(sound);
        server.store.insert("sound_effects", new JSONObject().put("index", 1).put("name", "Applause").put("author", "studio")
                .put("voice", base + "/sound/voice?id=s1").put("length", "3").put("musicId", "s1")
                .put("sound", Base64.getEncoder().encodeToString(sound)));
        VideoEditActivity editor = openEditor();
        com.cmcm.Finger.check(editor);
        com.cmcm.Finger.press(editor.findViewById(R.id.btn_music));
        SoundEditFra panel = null;
        RecyclerView list = null;
        for (int i = 0; i < 30 && (list == null || list.getAdapter().getItemCount() == 0); i++) {
            idle();
            panel = (SoundEditFra) editor.getSupportFragmentManager().findFragmentById(R.id.layout_func_container);
            list = panel.getView() == null ? null : panel.getView().findViewById(R.id.list_bgm);
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // the panel's board over the video only keeps taps from falling through to it
        com.cmcm.Finger.check(editor, R.id.layout_board);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Applause", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());

        // tapping the row downloads the sound: its download mark goes
        com.cmcm.Finger.press(row.findViewById(R.id.layout_container));
        for (int i = 0; i < 30 && row.findViewById(R.id.layout_download).getVisibility() == View.VISIBLE; i++) {
            idle();
            list.getAdapter().onBindViewHolder(list.findViewHolderForAdapterPosition(0), 0);
        }
        assertEquals(View.GONE, row.findViewById(R.id.layout_download).getVisibility());

        // the mix: dragging the sound effect slider to 30 sets the effects' volume the player mixes with
        SeekBar effects = panel.getView().findViewById(R.id.prg_sound_effect).findViewById(R.id.prg_sound);
        effects.setProgress(30);
        shadowOf(effects).getOnSeekBarChangeListener().onStopTrackingTouch(effects);
        assertEquals(0.3f, new MediaEditHelper(RuntimeEnvironment.getApplication()).getBgmVolume(), 0.001f);

        // the sound placed at the start and then at the middle of the bar (its WAV as the player reads it): undo
        // takes back the one placed last
        String hash = "" + (base + "/sound/voice?id=s1").hashCode();
        ByteBuffer wav = ByteBuffer.allocate(44 + 8820).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 8820).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(8820);
        Files.write(new File(editor.mediaEditHelper.genBgmStorageDir(hash), hash + ".wav").toPath(), wav.array());
        SeekBar bar = panel.getView().findViewById(R.id.bar_sound_effect).findViewById(R.id.seek_bar);
        com.cmcm.Finger.press(row.findViewById(R.id.layout_container));
        idle();
        bar.setProgress(bar.getMax() / 2);
        com.cmcm.Finger.press(row.findViewById(R.id.layout_container));
        idle();
        assertEquals(2, editor.mediaEditHelper.getSoundEffectSecs().size());
        com.cmcm.Finger.press(panel.getView().findViewById(R.id.img_revoke));
        assertEquals(1, editor.mediaEditHelper.getSoundEffectSecs().size());
        assertEquals(0f, editor.mediaEditHelper.getSoundEffectSecs().get(0).percentage, 0.001f);
    }

    @Test
    public void imagePanelListsTheServersStickers() throws Exception {
        server.store.insert("chartlets", new JSONObject().put("index", 1).put("name", "Heart").put("img", base + "/file?name=heart.png"));
        server.store.insert("chartlets", new JSONObject().put("index", 2).put("name", "Star").put("img", base + "/file?name=star.png"));
        VideoEditActivity editor = openEditor();
        com.cmcm.Finger.press(editor.findViewById(R.id.btn_image));
        GridView grid = null;
        for (int i = 0; i < 30 && (grid == null || grid.getAdapter().getCount() == 0); i++) {
            idle();
            View list = editor.findViewById(R.id.chartlet_list);
            grid = list == null ? null : ((PullToRefreshGridView) list).getRefreshableView();
        }
        assertEquals(2, grid.getAdapter().getCount());
        com.cmcm.Finger.check(editor);
        assertEquals(base + "/file?name=heart.png", ((VideoChartletMessage.ChartletInfo) grid.getAdapter().getItem(0)).imageUrl);
        assertEquals(2, ((VideoChartletMessage.ChartletInfo) grid.getAdapter().getItem(1)).index);
    }

    @Test
    public void textPanelColoursTheText() {
        VideoEditActivity editor = openEditor();
        com.cmcm.Finger.press(editor.findViewById(R.id.btn_text));
        com.cmcm.Finger.check(editor);
        com.cmcm.Finger.press(editor.findViewById(R.id.rl_red));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.v_color_red).getVisibility());
        assertEquals(0xFFFF2B00, ((TextView) editor.findViewById(R.id.tv_final_text)).getCurrentTextColor());
        // a tap outside the text hides the keyboard the panel opened with
        InputMethodManager keyboard = editor.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        com.cmcm.Finger.press(editor.findViewById(R.id.rl_root));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    /** The app's process ends between tests, but the bus is static here: its start registers this presenter again. */
    @After
    public void endProcess() {
        EventBus.getDefault().unregister(PrerogativeTimePresenter.INSTANCE);
    }

    @Test
    public void effectsPanelOpensWithItsParticleLayer() throws Exception {
        VideoEditActivity editor = openEditor();
        com.cmcm.Finger.press(editor.findViewById(R.id.btn_effect));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SpecialEffectsFra effects = (SpecialEffectsFra) editor.getSupportFragmentManager().findFragmentById(R.id.layout_func_container);
        assertNotNull(effects);
        assertTrue(effects.isVisible());
        ViewGroup content = editor.findViewById(android.R.id.content);
        View layer = content.getChildAt(content.getChildCount() - 1);
        assertTrue("particles draw on a layer over the video", layer instanceof ParticleView);

        // the chosen effect shows its mark
        com.cmcm.Finger.press(effects.getView().findViewById(R.id.bt_reverse));
        ImageView mark = effects.getView().findViewById(R.id.check_reverse);
        assertTrue(mark.isShown() && mark.getDrawable() != null);
        // the touch effects tab: its list of effects is empty (no catalogue is loaded); a tap on the video above the
        // panel plays or pauses it
        com.cmcm.Finger.check(editor, R.id.layout_container);
        com.cmcm.Finger.press(effects.getView().findViewById(R.id.ll_touchEffects));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = effects.getView().findViewById(R.id.recyclerView_touch);
        assertTrue(list.isShown());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}

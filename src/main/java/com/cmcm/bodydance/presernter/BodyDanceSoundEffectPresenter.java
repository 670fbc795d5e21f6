/*
 * Mixes short sound effects into a music track while it is converted to WAV, timing each effect
 * against a live player. processMusic first makes sure both effect WAVs exist, converting them
 * from raw resources on a background thread and counting completions through the main-thread
 * handler. It then registers the effects with the mixer and converts the music. Each converted
 * frame goes through mixFrame, which waits until the player has passed that frame and then mixes
 * in any effect audio scheduled at its timestamp. Effects are queued from any thread by
 * addPendingEffect and drained on the frame path; one shared instance holds all this state.
 */
package com.cmcm.bodydance.presernter;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cm.common.io.FileUtils;
import com.cm.common.run.BackgroundThreadPool;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.util.Mp3Util;
import com.cmcm.util.UIUtil;
import com.ralviria.recordlib.service.model.base.Frame;
import com.ralviria.recordlib.service.model.base.SoundEffectSec;
import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;
import com.ralviria.recordlib.service.model.processor.AudioCache;
import com.ralviria.recordlib.service.model.processor.AudioFileMixer;
import com.ralviria.recordlib.service.util.BaseMediaHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BodyDanceSoundEffectPresenter {

    public static class SoundEffect implements Parcelable {
        public long timestamp=-1;
        public String name;


        /**
         * Reads fields in the same order writeToParcel writes them (name, then timestamp);
         * changing one order without the other would mix up the values.
         */
        protected SoundEffect(Parcel in) {
            name = in.readString();
            timestamp = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeLong(timestamp);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<SoundEffect> CREATOR = new Parcelable.Creator<SoundEffect>() {
            @Override
            public SoundEffect createFromParcel(Parcel in) {
                return new SoundEffect(in);
            }

            @Override
            public SoundEffect[] newArray(int size) {
                return new SoundEffect[size];
            }
        };
    }

    /**
     * 待加入的音效,等待时间
     */
    static final class PendingEffect {
        public int effectKey; // effectNames 的key
        public long seconds; // 插入音效的时间点

        public PendingEffect(int effectKey, long seconds) {
            this.effectKey = effectKey;
            this.seconds = seconds;
        }
    }

    /**
     * Source of the position that mixFrame waits on; isPlaybackComplete lets that wait end when
     * the player stops advancing.
     */
    public interface IBodyDancePlayer {
        long getPlaybackPosition();
        boolean isPlaybackComplete();
    }

    public List<SoundEffectSec> soundEffects = new ArrayList<>();
    public LinkedList<PendingEffect> pendingEffects = new LinkedList<>();
    /**
     * Counts effect files reported ready by message 2; set back to 0 on failure, on success and at
     * the start of each prepare.
     */
    public int readyCount;
    /**
     * Set only after both effect files are ready; while true, processMusic skips preparation.
     */
    public boolean initialized;
    private OnMusicProcessListener musicListener;
    /**
     * Set true with outputPath by convertMusic's onFinished, and cleared at each processMusic
     * call.
     */
    public boolean converted;
    /**
     * Read by mixFrame's wait loop on the converter's thread; volatile so a write from another
     * thread is seen by that loop without taking a lock.
     */
    public volatile boolean mixEnabled;
    /**
     * Handle returned by Mp3Util.convertAudioFile for the current music conversion.
     */
    public Mp3Util.Mp3UtilHandler convertHandler;
    /**
     * Maps the keys carried by PendingEffect to effect file base names; applyEffect ignores any
     * key other than 1 and 2.
     */
    private static final SparseArray<String> effectNames = new SparseArray<String>() {
        {
            put(1, "good");
            put(2, "perfect");
        }
    };
    public IBodyDancePlayer player;

    /**
     * Installing a player also turns mixing on, so later frames are waited on and mixed.
     */
    public final void setPlayer(IBodyDancePlayer player) {
        this.player = player;
        this.mixEnabled = true;
    }

    public static BodyDanceSoundEffectPresenter instance;

    private BodyDanceSoundEffectPresenter() {
    }

    /**
     * Lazily creates the shared instance, checking again under the class lock so two threads
     * racing past the first check create only one.
     */
    public static BodyDanceSoundEffectPresenter getInstance() {
        if (instance == null) {
            synchronized (BodyDanceSoundEffectPresenter.class) {
                if (instance == null) {
                    instance = new BodyDanceSoundEffectPresenter();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the main looper, so readyCount and the listener calls from both effect conversions
     * are serialized here. What 1 reports failure; what 2 marks one effect file ready and, on the
     * second, reports success.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    readyCount = 0;
                    if (musicListener != null) {
                        musicListener.onProcessFailed("初始化失败");
                    }
                    break;
                case 2:
                    // Drops any queued failure message once a file is ready.
                    handler.removeMessages(1);
                    // both effect files ("good" and "perfect") are ready
                    if (++readyCount >= 2 && musicListener != null) {
                        // Reset before notifying, so a later prepare starts counting from zero.
                        readyCount = 0;
                        initialized = true;
                        musicListener.onProcessSuccess();
                    }
                    break;
            }
        }
    };

    public interface OnMusicProcessListener {
        void onProcessSuccess();

        void onProcessFailed(String msg);
    }

    /**
     * Resets readiness, then on a background thread frees cache space and makes sure good.wav and
     * perfect.wav exist, posting message 2 once for each file found or converted. The listener is
     * stored for the handler, which calls it when both are ready.
     */
    private void prepareSoundEffects(final Context context, final OnMusicProcessListener listener) {
        this.musicListener = listener;
        this.initialized = false;
        this.readyCount = 0;
        final String goodPath = getEffectFilePath(context, "good");
        final String perfectPath = getEffectFilePath(context, "perfect");
        // Both effect paths share one folder, so a missing storage dir makes both empty and
        // preparation fails at once on the caller's thread.
        if (TextUtils.isEmpty(goodPath) || TextUtils.isEmpty(perfectPath)) {
            listener.onProcessFailed("初始化失败");
            return;
        }

        BackgroundThreadPool.execute(new Runnable() {
            @Override
            public final void run() {
                // Prunes the bodydance conversion cache: below the free-space threshold it is
                // emptied, otherwise it is trimmed once it holds more than 20 entries.
                File file = new File(BaseMediaHelper.genBgmStorageDir(context, "bodydance"));
                if (file.exists()) {
                    StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                    long blockSize = statFs.getBlockSizeLong();
                    long freeSize_size = statFs.getAvailableBlocksLong() * blockSize;
                    // less than 100 MB free
                    if (freeSize_size < (1024 * 1024 * 100)) {
                        FileUtils.clearDirectory(file);
                    } else {
                        if (file.listFiles().length > 20) {
                            FileUtils.trimDirectory(file);
                        }
                    }
                }
                // Free space is measured again after pruning; if still under 104,857,600 bytes
                // (1024 * 1024 * 100), message 1 reports failure and no effect is converted.
                StatFs sDstatFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                long blocksSize = sDstatFs.getBlockSizeLong();
                long freesSize_size = sDstatFs.getAvailableBlocksLong() * blocksSize;
                if (freesSize_size < (1024 * 1024 * 100)) {
                    handler.sendEmptyMessage(1);
                    return;
                }

                // A file that fails isFileReady is decoded from its raw resource into its path,
                // and message 2 is posted only when that conversion finishes.
                if (!isFileReady(goodPath)) {
                    Mp3Util.convertAudio(context, "good", R.raw.good, goodPath, new Mp3Util.OnConvertListener() {
                        @Override
                        public final void onFrame(Frame frame) {
                        }

                        @Override
                        public final void onFinished(String saveFilePath) {
                            handler.sendEmptyMessage(2);
                        }

                        @Override
                        public final void onError(String msg) {
                            // Errors go straight to the listener rather than through the handler,
                            // and no message 2 is posted for this file, so it adds nothing to
                            // readyCount.
                            if (listener != null) {
                                listener.onProcessFailed(msg);
                            }
                        }
                    });
                } else {
                    handler.sendEmptyMessage(2);
                }
                if (!isFileReady(perfectPath)) {
                    Mp3Util.convertAudio(context, "perfect", R.raw.perfect, perfectPath, new Mp3Util.OnConvertListener() {
                        @Override
                        public final void onFrame(Frame frame) {
                        }

                        @Override
                        public final void onFinished(String saveFilePath) {
                            handler.sendEmptyMessage(2);
                        }

                        @Override
                        public final void onError(String msg) {
                            if (listener != null) {
                                listener.onProcessFailed(msg);
                            }
                        }
                    });
                } else {
                    handler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Holds up the music converter's frame callback until the player has played past this frame,
     * then mixes effect audio into the frame in place. Returns the frame unchanged when mixing is
     * off or no player is set.
     */
    private Frame mixFrame(Frame frame) {
        if (!mixEnabled) {
            return frame;
        }
        if (player == null) {
            return frame;
        }

        // Moves already queued effects into the mixer before waiting on this frame.
        drainPendingEffects();


        // wait until the player has moved far enough ahead of this frame
        synchronized (BodyDanceSoundEffectPresenter.class) {
            // Waits while position * 1000000 is below the frame timestamp plus 46000000, or while
            // the position is negative. Example: timestamp 2,000,000,000 keeps waiting at position
            // 2045 (2,045,000,000 < 2,046,000,000) and stops at 2046. The class lock is the one
            // onFinished also takes.
            while (mixEnabled &&
                    player != null &&
                    (player.getPlaybackPosition() * 1000000L < frame.timeStamp() + 46000000L
                            || player.getPlaybackPosition()<0)
            ) {
                // Ends the wait once the player has finished, since its position would no longer
                // catch up.
                if (player.isPlaybackComplete()) {
                    break;
                }
                // Keeps draining while waiting, so effects queued during the wait are in the mixer
                // before this frame is mixed.
                drainPendingEffects();
                try {
                    Thread.sleep(23L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only frames of exactly 2048 bytes are mixed; other sizes pass through untouched. The
        // music samples are copied into micFrame, the effect audio at the same timestamp is read
        // into mixedFrame, the two are mixed and the result overwrites the frame's data. onFrame
        // ignores the return value, so this in-place update is what carries the mix.
        if (frame != null && frame.dataSize() == 2048) {
            micFrame.update(frame.data(), 0, frame.dataSize());
            effectMixer.get(frame.timeStamp(), mixedFrame);
            AudioCache.Mixer.mix(mixedFrame, micFrame, 1.f);
            frame.update(mixedFrame.data());
        }

        return frame;
    }

    /**
     * Empties the queue one item at a time, holding the queue lock only for each poll so
     * addPendingEffect is not blocked while the mixer is updated.
     */
    private void drainPendingEffects() {
        while (true) {
            PendingEffect effect;
            synchronized (pendingEffects) {
                effect = pendingEffects.poll();
            }
            if (effect == null) {
                break;
            }
            applyEffect(effect);
        }
    }

    /**
     * Registers each effect file (good, perfect) with the mixer so later timestamps can refer to
     * it by path; an empty path is skipped.
     */
    private void addEffectFiles() {
        for (int i = 0; i < effectNames.size(); i++) {
            String path = getEffectFilePath(BloodEyeApplication.getInstance(), effectNames.valueAt(i));
            if (!TextUtils.isEmpty(path)) {
                effectMixer.addFile(path);
            }
        }
    }

    /**
     * Clears converted, then converts the music, preparing the effect files first if they are not
     * yet ready. The caller's listener hears the outcome from either preparation or conversion.
     */
    public final void processMusic(final Context context, final String musicName, final String musicPath, final OnMusicProcessListener listener) {
        converted = false;
        if (!initialized) {
            prepareSoundEffects(context, new OnMusicProcessListener() {
                @Override
                public final void onProcessSuccess() {
                    addEffectFiles();
                    convertMusic(context, musicName, musicPath, listener);
                }

                @Override
                public final void onProcessFailed(String msg) {
                    if (listener != null) {
                        listener.onProcessFailed(msg);
                    }
                }
            });
        } else {
            addEffectFiles();
            convertMusic(context, musicName, musicPath, listener);
        }
    }

    private void convertMusic(final Context context, String musicName, String musicPath, final OnMusicProcessListener listener) {
        final String targetPath = getBodyDanceFilePath(context, musicName);
        // targetPath is empty when the bodydance storage dir is unavailable, which fails here like
        // an empty name or music path.
        if (TextUtils.isEmpty(musicPath) || TextUtils.isEmpty(musicName) || TextUtils.isEmpty(targetPath)) {
            if (listener != null) {
                listener.onProcessFailed("路径活着名字为空");
            }
            return;
        }
        if (!new File(musicPath).exists() || !new File(musicPath).isFile()) {
            if (listener != null) {
                listener.onProcessFailed("mp3文件不存在");
            }
            return;
        }

        //转码之前先清除原有的转码文件
        clearBodyDanceCache(context);
        // Every converted frame passes through mixFrame, which can hold this callback until the
        // player catches up.
        convertHandler = Mp3Util.convertAudioFile(musicName, musicPath, targetPath, new Mp3Util.OnConvertListener() {
            @Override
            public final void onFrame(Frame frame) {
                BodyDanceSoundEffectPresenter.this.mixFrame(frame);
            }

            @Override
            public final void onFinished(String saveFilePath) {
                if (listener != null) {
                    listener.onProcessSuccess();
                }
                // Records the result on the shared instance under the same class lock mixFrame
                // holds.
                synchronized (BodyDanceSoundEffectPresenter.class) {
                    if (BodyDanceSoundEffectPresenter.instance != null) {
                        BodyDanceSoundEffectPresenter.instance.outputPath = saveFilePath;
                        BodyDanceSoundEffectPresenter.instance.converted = true;
                    }
                }
            }

            @Override
            public final void onError(String msg) {
                if (listener != null) {
                    listener.onProcessFailed(msg);
                }
            }
        });
    }

    /**
     * Empties the bodydance dir, which is also where getBodyDanceFilePath puts converted music;
     * always returns true.
     */
    private static boolean clearBodyDanceCache(Context context) {
        String folder = BaseMediaHelper.genBgmStorageDir(context, "bodydance");
        if (folder != null) {
            UIUtil.FileUtils.clearDirectory(folder);
        }
        return true;
    }

    /**
     * A zero-length file counts as not ready, so an empty leftover file is converted again.
     */
    private static boolean isFileReady(String path) {
        File file = new File(path);
        return file.exists() && file.isFile() && file.length() > 0;
    }

    /**
     * Callable from any thread; the effect reaches the mixer only when mixFrame next drains the
     * queue.
     */
    public final void addPendingEffect(int effectKey, long seconds) {
        synchronized (pendingEffects) {
            pendingEffects.add(new PendingEffect(effectKey, seconds));
        }

    }

    private void applyEffect(PendingEffect pendingEffect) {
        String effectName = effectNames.get(pendingEffect.effectKey);
        if (effectName == null) {
            return;
        }
        addEffectAt(effectName, pendingEffect.seconds);
    }

    /**
     * Schedules the named effect file in the mixer at seconds * 1000 * 1000; for example 3 becomes
     * 3,000,000.
     */
    private void addEffectAt(String name, long seconds) {
        String path = getEffectFilePath(BloodEyeApplication.getInstance(), name);
        if (!TextUtils.isEmpty(path)) {
            effectMixer.addTimestampToFile(path, seconds * 1000 * 1000);
        }
    }

    /**
     * Builds the sound_effect dir path plus name.wav, for example good.wav, or null when the
     * storage dir is unavailable.
     */
    private static String getEffectFilePath(Context context, String effectName) {
        String folder = BaseMediaHelper.genBgmStorageDir(context, "sound_effect");
        if (folder == null) {
            return null;
        }
        return folder + File.separator + effectName + ".wav";
    }

    /**
     * Same layout under the bodydance dir, named after the music track passed in.
     */
    public static String getBodyDanceFilePath(Context context, String effectName) {
        String folder = BaseMediaHelper.genBgmStorageDir(context, "bodydance");
        if (folder == null) {
            return null;
        }
        return folder + File.separator + effectName + ".wav";
    }

    /**
     * Set by onFinished to the path of the converted file.
     */
    private String outputPath;
    /**
     * Scratch frames reused by mixFrame for every frame, so two frames must not be mixed at once.
     */
    private PCMStandardFrame micFrame = new PCMStandardFrame();
    private PCMStandardFrame mixedFrame = new PCMStandardFrame();
    /**
     * Holds the registered effect files and their scheduled timestamps; mixFrame reads effect
     * audio from it with get.
     */
    private AudioFileMixer effectMixer = new AudioFileMixer();

}

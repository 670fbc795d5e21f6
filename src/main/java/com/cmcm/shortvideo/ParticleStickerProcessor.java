/*
 * Holds shared state for particle sticker effects as a lazily built singleton. The state includes
 * the effects list, pending indexes, parsed particle systems and bitmaps keyed by mark name.
 * Download observers change effects under the list's own monitor and pendingIndexes under lock,
 * and parse results arrive through parseResult. release resets the flags, empties the list and
 * drops the singleton, so the next getInstance builds a new one.
 */
package com.cmcm.shortvideo;

import android.graphics.Bitmap;

import com.cmcm.shortvideo.model.ParticleEffectBean;
import com.cmcm.shortvideo.model.ParticleResolverRunnable;
import com.cmcm.uiparticle.model.ParticleBitmap;
import com.cmcm.uiparticle.model.ParticleSystemBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ParticleStickerProcessor implements ParticleResolverRunnable.ParseCallback {
    public static final String TAG = ParticleStickerProcessor.class.getSimpleName();

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile ParticleStickerProcessor instance;
    private int status = 1;

    private final int maxConcurrent = 5;
    public final Object lock = new Object();
    public String resourceKey;
    public Map<String, List<ParticleBitmap>> bitmapsByMark = new ConcurrentHashMap<>();
    public ArrayList<Integer> pendingIndexes;
    public UpdateListener updateListener;
    public String markName;

    private volatile boolean busy = false;
    private volatile boolean initialized = false;
    public final List<ParticleEffectBean> effects = new ArrayList<>();
    public int selectedIndex = -1;
    public PSMCallback callback;

    public Map<String, Bitmap> bitmaps = new ConcurrentHashMap<>();
    public List<ParticleSystemBean> systems;
    public String resourceDir;

    // 获取单例
    public static ParticleStickerProcessor getInstance() {
        if (instance == null) {
            synchronized (ShortVideoGenerateManager.class) {
                if (instance == null) {
                    instance = new ParticleStickerProcessor();
                }
            }
        }
        return instance;
    }

    private void resetState() {
        status = 1;
        busy = false;
    }

    final public List<ParticleEffectBean> getEffects() {
        // Returns the live list, not a copy. The lock covers only the return, so callers that
        // iterate should synchronize on the list as the observer does.
        synchronized (effects) {
            return effects;
        }
    }

    private void clearEffects() {
        synchronized (effects) {
            effects.clear();
        }
    }


    public interface PSMCallback {
        void onProgress(float progress);

        void onBitmapReady(Bitmap bitmap);
    }

    public interface UpdateListener {
        void onEffectsUpdated(List<ParticleEffectBean> effects, int index);
    }


    @Override
    public void parseResult(List<ParticleSystemBean> list, String markName) {
        this.systems = list;
        this.markName = markName;
        // The bitmap callback fires only when a bitmap for this mark is already cached; otherwise
        // only systems and markName change.
        if (callback != null&&bitmaps.containsKey(markName)) {
            callback.onBitmapReady(bitmaps.get(markName));

        }
    }

    public static boolean isBeanReady(ParticleEffectBean bean) {
        // Ready means the downloaded zip exists on disk; whether it was extracted is not checked.
        return bean != null && (new File(bean.zipPath).exists());
    }

    // 资源释放，将状态重置回初始状态
    public final void release() {
        resetState();
        initialized = false;
        clearEffects();
        instance = null;
    }

    interface Marker2 {
    }
}

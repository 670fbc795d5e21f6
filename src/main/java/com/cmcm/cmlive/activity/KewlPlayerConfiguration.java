/*
 * Supplies player buffering and catch-up ("chasing") settings to the player library. Most values
 * are read from cloud config in namespace 3 on every call, each with a built-in default. A few
 * values are fixed constants, and the decoder flag and cloud level come from CloudConfigDefine.
 * Chasing is on only when both the local chasingEnabled field and the cloud switch are true.
 */
package com.cmcm.cmlive.activity;

import com.cmcm.kewlplayer.IKewlPlayerConfiguration;
import com.cmcm.util.CloudConfigDefine;
import com.ijinshan.cloudconfig.deepcloudconfig.CloudConfigExtra;

public class KewlPlayerConfiguration implements IKewlPlayerConfiguration {
    public boolean isCloudChasingEnabled() {
        // The cloud switch defaults to 1, so chasing is allowed unless the config sets it to 0.
        int chasing = CloudConfigExtra.getIntValue(3, "player", "player_chasing", 1);
        return chasing != 0;
    }

    @Override
    public boolean useMaxChasingScale() {
        int skip = CloudConfigExtra.getIntValue(3, "player", "player_chasing_skip", 0);
        return skip != 0;
    }

    /**
     * Defaults to false, so chasing stays off until a caller sets this field to true.
     */
    public boolean chasingEnabled;

    @Override
    public boolean isChasingEnabled() {
        return chasingEnabled && isCloudChasingEnabled();
    }

    @Override
    public float getScale() {
        // The catch-up rate defaults to 4.0 and is narrowed from double to float.
        return (float) CloudConfigExtra.getDoubleValue(3, "player", "player_chasing_rate", 4.0);
    }

    @Override
    public int getCacheDurationMs() {
        // Defaults to 6000 ms. findIndex also uses this value to derive its default buffer time.
        return CloudConfigExtra.getIntValue(3, "player", "player_chasing_start", 6000);
    }

    @Override
    public int getMinCacheDurationMs() {
        // Defaults to 3000 ms.
        return CloudConfigExtra.getIntValue(3, "player", "player_chasing_stop", 3000);
    }

    @Override
    public int getNextHighWaterMarkMs() {
        return CloudConfigExtra.getIntValue(3, "player", "player_cache_next_wm", 2000);
    }

    @Override
    public int getLastHighWaterMarkMs() {
        return CloudConfigExtra.getIntValue(3, "player", "player_cache_last_wm", 3000);
    }

    @Override
    public int getDecoderFlag() {
        return CloudConfigDefine.getPlayerCloudOption();
    }

    public int getPlayerCloudLevel() {
        return CloudConfigDefine.getPlayerCloudLevel();
    }

    @Override
    public boolean useFrameLayoutParams() {
        return false;
    }

    /**
     * Fixed at 500 ms and not read from cloud config, unlike the next and last high-water marks.
     */
    @Override
    public int getFirstHighWaterMarkMs() {
        return 500;
    }

    @Override
    public int findIndex(String id) {
        int maxBufferMS = getCacheDurationMs();
        // milliseconds rounded up to whole seconds
        int maxBufferS = maxBufferMS / 1000 + ((maxBufferMS % 1000 > 0) ? 1 : 0);
        // The key is formed by appending "_rec_video_buffertime_max" to id in the "recorder"
        // section. The rounded seconds value is the default. With the default 6000 ms the default
        // is 6, and with 6001 ms it would be 7.
        return CloudConfigExtra.getIntValue(3, "recorder", id + "_rec_video_buffertime_max", maxBufferS);
    }
}

/*
 * Read-only player settings: chasing switches, a scale, cache durations and water marks in
 * milliseconds, a key lookup and a decoder flag.
 */
package com.cmcm.kewlplayer;

public interface IKewlPlayerConfiguration {
    boolean isChasingEnabled();
    boolean useMaxChasingScale();
    boolean useFrameLayoutParams();
    float getScale();
    int findIndex(String key);
    int getCacheDurationMs();
    int getMinCacheDurationMs();
    int getNextHighWaterMarkMs();
    int getLastHighWaterMarkMs();
    int getFirstHighWaterMarkMs();
    int getDecoderFlag();
}

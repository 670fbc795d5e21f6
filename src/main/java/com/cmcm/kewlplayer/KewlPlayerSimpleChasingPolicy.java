/*
 * Picks a playback speed from the buffered amount with hysteresis: above the high threshold it
 * returns the speed factor, at or below the low one it returns 1, and in between it follows the
 * caller's flag. A negative threshold disables that edge, and the no-argument form always yields
 * 1.
 */
package com.cmcm.kewlplayer;

public class KewlPlayerSimpleChasingPolicy implements IKewlPlayerChasingPolicy {
    private float speedFactor = 1.0F;
    int highThreshold = -1;
    private int lowThreshold = -1;

    public KewlPlayerSimpleChasingPolicy(float speedFactor, int highThreshold, int lowThreshold) {
        super();
        this.speedFactor = speedFactor;
        this.highThreshold = highThreshold;
        this.lowThreshold = lowThreshold;
    }

    public KewlPlayerSimpleChasingPolicy() {
        this(1f, -1, -1);
    }

    /**
     * Example with factor 1.2, high 3000 and low 1000: 4000 gives 1.2, 2000 gives 1.2 only if
     * chasing was passed true, and 800 gives 1.
     */
    @Override
    public final float getSpeedFactor(int bufferedAmount, boolean chasing) {
        // Above the high threshold chasing starts, at or below the low threshold it stops
        if(bufferedAmount > this.highThreshold && this.highThreshold >= 0) {
            chasing = true;
        }
        else if(bufferedAmount <= this.lowThreshold && this.lowThreshold >= 0) {
            chasing = false;
        }

        return (chasing ?this.speedFactor : 1f);
    }
}

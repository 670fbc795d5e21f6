/*
 * Mutable state for one laser, set directly through public fields.
 */
package com.ralviria.ksyrecordsdk;

public class LaserBean {
    public int angle;
    public float scale;
    public int delay;
    public int active;
    public float brightness = 0.0f;
    public int flicker = 0;
}

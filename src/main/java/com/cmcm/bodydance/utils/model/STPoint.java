/*
 * Mutable two-dimensional float point; the no-argument constructor starts it at the origin.
 */
package com.cmcm.bodydance.utils.model;

public class STPoint {

    public float x;
    public float y;

    public STPoint() {
        x = 0.0f;
        y = 0.0f;
    }
}

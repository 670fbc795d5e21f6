// Stand-in for the SenseTime mobile SDK (com.sensetime.stmobile, native, not served by any registry): a point.
package com.sensetime.stmobile.model;

public class STPoint {
    private final float x;
    private final float y;

    public STPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}

// Stand-in for the SenseTime mobile SDK (com.sensetime.stmobile, native, not served by any registry): a detected body and its key points.
package com.sensetime.stmobile.model;

public class STMobileBodyInfo {
    private final STPoint[] keyPoints;
    private final float[] keyPointsScore;

    public STMobileBodyInfo(STPoint[] keyPoints, float[] keyPointsScore) {
        this.keyPoints = keyPoints;
        this.keyPointsScore = keyPointsScore;
    }

    public STPoint[] getKeyPoints() {
        return keyPoints;
    }

    public float[] getKeyPointsScore() {
        return keyPointsScore;
    }
}

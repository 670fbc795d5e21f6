// Stand-in for the human key-point vision library (com.example.vision, native, not served by any registry): one detected person: key points as x, y pairs.
package com.example.vision.bean;

public class Human {
    public float[] keypoints;

    public Human(float[] keypoints) {
        this.keypoints = keypoints;
    }
}

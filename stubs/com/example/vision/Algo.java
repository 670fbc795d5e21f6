// Stand-in for the human key-point vision library (com.example.vision, native, not served by any registry): the detector. Its native models can't be run
// here: init answers -1 and a frame yields no person.
package com.example.vision;

import com.example.vision.bean.Human;

import java.util.ArrayList;

public class Algo {
    public static final class Status {
        public static final int FLAG_1 = 1;
        public static final int FLAG_4 = 4;
    }

    /** Values per person in a detection result: 13 key points as x, y. */
    private static final int HUMAN_SIZE = 26;
    private static final Algo INSTANCE = new Algo();

    public static Algo getInstance() {
        return INSTANCE;
    }

    public int humankeypointInit(String detectModelPath, String keypointModelPath, int threadCount) {
        return -1;
    }

    /** Key points of the people in an NV21 frame, HUMAN_SIZE values each; none are found. */
    public float[] regressHumankeypointFromNV21(byte[] nv21, int width, int height, int flags, int rotation, int rotationDegree) {
        return new float[0];
    }

    public static ArrayList<Human> extractHumans(float[] result) {
        ArrayList<Human> humans = new ArrayList<>();
        if (result == null) {
            return humans;
        }
        for (int i = 0; i + HUMAN_SIZE <= result.length; i += HUMAN_SIZE) {
            float[] keypoints = new float[HUMAN_SIZE];
            System.arraycopy(result, i, keypoints, 0, HUMAN_SIZE);
            humans.add(new Human(keypoints));
        }
        return humans;
    }
}

/*
 * Holds the data for one dance: the music, a speed schedule, timed actions that name a pose and
 * track, pose definitions with point lists per body part and weights per segment, and settings for
 * the hot-zone highlight. All members are public fields with defaults, so an instance can be used
 * before anything fills it.
 */
package com.cmcm.bodydance.msg.bean;

import java.util.ArrayList;
import java.util.List;

public class BodyDanceBean {


    public List<Float> speeds = new ArrayList<>();
    public List<Float> speedChangeTimestamps = new ArrayList<>();
    public List<Action> actions = new ArrayList<>();
    public List<Pose> poses = new ArrayList<>();
    public HotZoneHightlight hotZoneHightlight = new HotZoneHightlight();
    public String music;

    /**
     * This class is non-static, so an instance needs an enclosing BodyDanceBean. The colors are
     * six-digit hex strings without a leading '#'.
     */
    public class HotZoneHightlight{
        public String fromColor = "FFFFFF";
        public String color = "4FFFEE";
        public float tolerence = 32.f;
        public boolean enabled = true;
    }

    public static class Pose {
        public String name;
        public Points points;
        public Weights weights;
    }

    /**
     * This class is non-static like HotZoneHightlight, while Pose, Points and Weights are static
     * and can be created on their own.
     */
    public class Action {
        public float timestamp;
        public String pose;
        public int track;
        public boolean mirrored = false;
    }

    public static class Points {
        /**
         * The capacity of 2 only pre-sizes the list; every list starts empty until something fills
         * it.
         */
        public List<Float> head = new ArrayList<>(2);
        public List<Float> jaw = new ArrayList<>(2);
        public List<Float> leftShoulder = new ArrayList<>(2);
        public List<Float> rightShoulder = new ArrayList<>(2);
        public List<Float> leftElbow = new ArrayList<>(2);
        public List<Float> rightElbow = new ArrayList<>(2);
        public List<Float> leftHand = new ArrayList<>(2);
        public List<Float> rightHand = new ArrayList<>(2);
        public List<Float> leftWaist = new ArrayList<>(2);
        public List<Float> rightWaist = new ArrayList<>(2);
        public List<Float> leftKnee = new ArrayList<>(2);
        public List<Float> rightKnee = new ArrayList<>(2);
        public List<Float> leftFoot = new ArrayList<>(2);
        public List<Float> rightFoot = new ArrayList<>(2);
    }

    public static class Weights {
        public double head;
        public double shoulder;
        public double leftUpperArm;
        public double rightUpperArm;
        public double leftForeArm;
        public double rightForeArm;
        public double leftLap;
        public double rightLap;
        public double leftShank;
        public double rightShank;
        public double waist;
    }

}

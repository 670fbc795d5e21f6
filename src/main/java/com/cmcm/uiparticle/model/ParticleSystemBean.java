package com.cmcm.uiparticle.model;

import java.util.List;

/**
 * Settings of one particle system of an effect, as its JSON gives them: the ranges the
 * initializers draw from, the images, the animations the modifiers play, the emitter and the
 * path.
 */
public class ParticleSystemBean {
    public float lifeMin;
    public float lifeMax;
    public float sizeMin;
    public float sizeMax;
    public float rotationMin;
    public float rotationMax;
    public float alphaMin = 1;
    public float alphaMax = 1;
    /** ImageInitializer picks an image index between these. */
    public float imageStart;
    public float imageEnd;
    public List<String> images;
    /** How the particles blend: "over" or "add". */
    public String endMarker = "over";

    public AnimateConfig frameChange;
    public AnimateConfig scaleChange;
    public AnimateConfig rotationChange;
    public AnimateConfig alphaChange;

    public Emitter emitter = new Emitter();
    /** Coefficients of the path the particles follow. */
    public List<Float> path;

    public static class Emitter {
        /** "point", "line", ... */
        public String shape = "point";
        /** "surface" or "volume". */
        public String mode = "surface";
        public List<Float> params;
        public float size;
        /** Seconds before the system starts emitting. */
        public float startDelay;
        public float locationX;
        public float locationY;
        public float locationWidth;
        public float locationHeight;
        public float speedMin;
        public float speedMax;
    }

    /**
     * Values over a particle's life, at keyTimes (0..1 of duration; spread evenly when missing).
     */
    public static class AnimateConfig {
        public float duration;
        public List<Float> values;
        public List<Float> keyTimes;
        public boolean loop;
        public boolean reverse;
        public boolean discrete;
    }
}

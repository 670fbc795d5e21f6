/*
 * Plain holder for one particle system's settings: base values with ± ranges that the initializers
 * draw from, emission settings in Emit, and animation curves in AnimateConfig.
 */
package com.cmcm.particle.model;

import java.util.ArrayList;
import java.util.List;

public class ParticleSystemBean {
    public float life = 0;
    public float lifeRange = 0;
    public float size = 0;
    public float sizeRange = 0;
    public float rotation = 0;
    public float rotationRange = 0;
    public float alpha = 1;
    public float alphaRange = 0;
    /**
     * Floats here; ImageInitializer truncates both to ints and uses them to index images.
     */
    public float image = 0;
    public float imageRange = 0;
    public List<String> images;
    public String render = Particle.RENDER_OVER;
    public Emit emit = new Emit();
    public List<Float> gravity;

    /**
     * A non-static inner class, so each instance needs an enclosing bean, as the emit field
     * initializer provides.
     */
    public class Emit {
        public float rate = 0;
        public float delay = 0;
        public String shape = "point";
        public String mode = "surface";
        public List<Float> params;
        public float size = 0;
        public float latitude = 0;
        public float longitude = 0;
        public float loRange = 0;
        public float laRange = 0;
        public float velocity = 0;
        public float velocityRange = 0;
    }

    public AnimateConfig scale;
    public AnimateConfig spin;
    public AnimateConfig frames;
    public AnimateConfig opacity;

    /**
     * Also non-static; values starts as an empty list, while times starts null.
     */
    public class AnimateConfig {
        public float duration = 0;
        public float begintime = 0;
        public boolean repeat = false;
        public boolean autoreverse = false;
        public boolean discrete = false;
        public List<Float> values = new ArrayList<Float>();
        public List<Float> times;
    }
}

/*
 * Moves a particle along a path of constant acceleration. Every call recomputes the position from
 * the initial point, initial velocity, launch angles and gravity, so no motion state carries over
 * between calls. Displacements are worked out in dp and converted with the particle's dip2px.
 */
package com.cmcm.particle.modifiers;

import com.cmcm.particle.model.Particle;

import java.util.ArrayList;
import java.util.List;

public class PathModifier implements ParticleModifier {

    private static final String tag = PathModifier.class.getSimpleName();
    /**
     * Entries 0 and 1 are the x and y accelerations; index 2 is not read here.
     */
    private List<Float> gravity;

    public PathModifier(List<Float> gravity) {
        this.gravity = gravity;
    }

    @Override
    public void apply(Particle p, long currentTime) {
        // Forces from gravity and emitter
        if (gravity == null) {
            // Null gravity becomes zeros, so the particle moves in a straight line at constant
            // speed.
            gravity = new ArrayList<Float>();
            gravity.add(0f);
            gravity.add(0f);
            gravity.add(0f);
        }
        if (currentTime == p.mStartTime) {
            p.mCurrentX = p.mInitialX;
            p.mCurrentY = p.mInitialY;
        }
        // Converts degrees to radians.
        double va = p.mLatitude * Math.PI / 180.0;
        double vo = p.mLongitude * Math.PI / 180;
        // Horizontal speed is v·cos(latitude)·sin(longitude).
        double vx = p.mInitialVelocity * Math.cos(va) * Math.sin(vo);
        double ax = gravity.get(0);
        // Negated, so a positive latitude moves the particle up the screen, where y grows
        // downward.
        double vy = p.mInitialVelocity * -1.0 * Math.sin(va);
        double ay = gravity.get(1);
        float time = currentTime - p.mStartTime;
        // s = v·t + a·t²/2 with t in seconds; for example vx = 100, ax = 0 and 500 ms give a 50 dp
        // offset.
        p.mCurrentX = p.mInitialX + p.dip2px((float) (vx * time / 1000.0 + ax * (time / 1000.0f) * (time / 1000.0f) / 2.0));
        p.mCurrentY = p.mInitialY + p.dip2px((float) (vy * time / 1000.0 + ay * (time / 1000.0f) * (time / 1000.0f) / 2.0));
        StringBuilder sb = new StringBuilder();
        sb.append("   mCurrentX: ").append(p.mCurrentY)
                .append("   mCurrentY: ").append(p.mCurrentY)
                .append("   vx:").append(vx)
                .append("   vy:").append(vy)
                .append("   time:").append(time)
                .append("    vx * time:").append(vx * time / 1000.0)
                .append("    vy*time:").append(vy * time / 1000.0)
                .append("   mLatitude:").append(p.mLatitude)
                .append("   sinLa:").append(Math.sin(va));
    }

}

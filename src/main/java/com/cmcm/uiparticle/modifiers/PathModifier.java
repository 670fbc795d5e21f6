/*
 * Moves a particle along a ballistic path. Its emit speed and two angles in degrees give an
 * initial velocity, and the first two coefficients give constant accelerations in x and y. The
 * displacement at the current age, in dp, is converted to pixels and added to the origin. Position
 * is recomputed from scratch on each call, so it depends only on the age, not on earlier calls.
 */
package com.cmcm.uiparticle.modifiers;

import com.cmcm.uiparticle.model.Particle;

import java.util.ArrayList;
import java.util.List;

public class PathModifier implements ParticleModifier {
    private static final String TAG = "PathModifier";
    private List<Float> coefficient;

    public PathModifier(List<Float> coefficient) {
        this.coefficient = coefficient;
    }

    @Override
    public final void apply(Particle particle, long now) {
        // Without coefficients both accelerations are zero, giving straight-line motion; only the
        // first two of the three entries are read.
        if (this.coefficient == null) {
            this.coefficient = new ArrayList<>();
            this.coefficient.add(Float.valueOf(0.0f));
            this.coefficient.add(Float.valueOf(0.0f));
            this.coefficient.add(Float.valueOf(0.0f));
        }
        if (now == particle.startTime) {
            particle.currentX = particle.originX;
            particle.currentY = particle.originY;
        }
        double radianLatitude = (3.141592653589793d * ((double) particle.latitude)) / 180.0d;
        double radianLongitude = (3.141592653589793d * ((double) particle.longitude)) / 180.0d;
        // Horizontal velocity is speed times cos(latitude) times sin(longitude); vertical velocity
        // is minus speed times sin(latitude), so latitude 90 gives motion purely toward negative
        // y.
        double vcos = ((double) particle.emitSpeed) * Math.cos(radianLatitude);
        double vx = Math.sin(radianLongitude) * vcos;
        double xa = (double) this.coefficient.get(0).floatValue();
        double vy = (Math.sin(radianLatitude) * (((double) particle.emitSpeed) * -1.0d)) / 1.0d;
        double ya = (double) this.coefficient.get(1).floatValue();
        // Age in milliseconds, converted to seconds in the terms below.
        float time = (float) (now - particle.startTime);
        // For example, speed 100, latitude 0, longitude 90, no acceleration and age 500 ms give 50
        // dp, which at density 2 adds 100 pixels to originX; dip2px rounds to whole pixels.
        double s1 = (vx * ((double) time)) / 1000.0d;
        double s2 = (vy * ((double) time)) / 1000.0d;
        double s1h = (xa * ((double) (time / 1000.0f))) * ((double) (time / 1000.0f));
        double time1 = (double) (time / 1000.0f);
        double s2h = (ya * time1) * time1;
        // displacement = v * t + a * t^2 / 2
        particle.currentX = particle.dip2px((float) ((s1 + (s1h / 2.0d)))) + particle.originX;
        particle.currentY = particle.dip2px((float) ((s2 + (s2h / 2.0d)))) + particle.originY;
        new StringBuilder("   mCurrentX: ").append(particle.currentY).append("   mCurrentY: ").append(particle.currentY).append("   vx:").append(vx).append("   vy:").append(vy).append("   time:").append(time).append("    vx * time:").append(s1).append("    vy*time:").append(s2).append("   mLatitude:").append(particle.latitude).append("   sinLa:").append(Math.sin(radianLatitude));
    }
}

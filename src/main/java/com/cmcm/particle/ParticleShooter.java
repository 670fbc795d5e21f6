/*
 * Emits bursts of particles from a set of positions, each aimed along a randomly rotated copy of
 * one base direction. updatePosition replaces the positions, and addParticles writes into a
 * ParticleSystem, one particle per random direction per position.
 */
package com.cmcm.particle;

import android.opengl.Matrix;

import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;

public class ParticleShooter {


    private final float angleVariance;

    private LinkedBlockingDeque<Geometry.Point> mPositions = new LinkedBlockingDeque<Geometry.Point>();
    private final Random random = new Random();

    private float[] rotationMatrix = new float[16];
    /**
     * Four components so multiplyMV can use it; the fourth stays 0, so the vector is only rotated.
     */
    private float[] directionVector = new float[4];
    private float[] resultVector = new float[4];


    ParticleShooter(Geometry.Point point, Geometry.Vector directionVector,
                    float angleVarianceInDegrees) {

        angleVariance = angleVarianceInDegrees;
        this.directionVector[0] = directionVector.x;
        this.directionVector[1] = directionVector.y;
        this.directionVector[2] = directionVector.z;

        mPositions.clear();
        mPositions.add(point);


    }

    void updatePosition(LinkedBlockingDeque<Geometry.Point> poses) {

        // A null argument clears all positions, so later addParticles calls emit nothing.
        mPositions.clear();
        if (poses != null) {
            mPositions.addAll(poses);
        }
    }

    void addParticles(ParticleSystem particleSystem, float currentTime, int count, Geometry.Vector color, float alpha) {

        for (int i = 0; i < count; i++) {

            // Each Euler angle is drawn from [-variance/2, variance/2); with 360 that is -180 to
            // 180 degrees per axis.
            Matrix.setRotateEulerM(rotationMatrix, 0, (random.nextFloat() - 0.5f) * angleVariance,
                    (random.nextFloat() - 0.5f) * angleVariance,
                    (random.nextFloat() - 0.5f) * angleVariance);

            Matrix.multiplyMV(resultVector, 0, rotationMatrix, 0, directionVector, 0);

            float speedFactor = 0.120000005f;
            // With count 15, particles 0 and 7 move at 0.8 and the rest at 0.12.
            if (i == 0 || i == count / 2) {
                speedFactor = 0.8f;
            }

            Geometry.Vector directionVector = new Geometry.Vector(resultVector[0] * speedFactor,
                    resultVector[1] * speedFactor,
                    resultVector[2] * speedFactor);

            float pointSize = 14f;
            if (i == count - 1) {
                pointSize = 22f;
            }

            // Every direction is reused at each position, so 15 directions and 10 positions give
            // 150 particles.
            for (Geometry.Point position : mPositions) {
                particleSystem.addParticle(position, color, directionVector, currentTime, pointSize, alpha);
            }

        }


    }


}

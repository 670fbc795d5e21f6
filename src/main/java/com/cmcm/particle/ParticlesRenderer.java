/*
 * Drives a two-emitter particle effect: prepareParticle builds the shader program, a 5000-slot
 * particle system and two shooters, then each onDrawFrame emits new particles from both shooters
 * and draws all of them with additive blending. The shader pair depends on a config value, and if
 * neither known value matches nothing is built, so onDrawFrame needs a successful prepareParticle
 * first. updatePosition moves the shooters, and setColor changes the color and alpha of later
 * particles.
 */
package com.cmcm.particle;

import android.content.Context;
import android.opengl.GLES20;

import com.cmcm.shorts.R;
import com.cmcm.user.config.ConfigManager;

import java.util.concurrent.LinkedBlockingDeque;

public class ParticlesRenderer {
    private final Context context;

    private ParticleShaderProgram particleProgram;
    private ParticleSystem particleSystem;


    private ParticleShooter leftParticleShooter;
    private ParticleShooter rightParticleShooter;


    private long globalStartTime;
    private int shootCount = SHOOT_COUNT_DEFAULT;
    private long lastFrameTime = Long.MAX_VALUE;

    private long lastRenderTime = 0;

    private static final int SHOOT_COUNT_DEFAULT = 15;

    private Geometry.Vector vectorColor = new Geometry.Vector(1f, 1f, 1f);

    private float alpha = 1f;

    public ParticlesRenderer(Context context) {
        this.context = context;
    }

    public void onDrawFrame(float[] mViewProjectionMatrixImage, int texture_id) {

        GLES20.glEnable(GLES20.GL_BLEND);
        // Additive blending: output = source + destination, so overlapping particles brighten.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);

        // Seconds since prepareParticle; for example, 1,500,000,000 ns elapsed gives 1.5.
        float currentTime = (System.nanoTime() - globalStartTime) / 1000000000f;

        // Each shooter adds shootCount particles per position every frame, so under steady use the
        // 5000-slot ring recycles its oldest entries.
        leftParticleShooter.addParticles(particleSystem, currentTime, shootCount, vectorColor, alpha);
        rightParticleShooter.addParticles(particleSystem, currentTime, shootCount, vectorColor, alpha);

        particleProgram.useProgram();
        particleProgram.setUniforms(mViewProjectionMatrixImage
                , currentTime, texture_id);

        particleSystem.bindData(particleProgram);


        particleSystem.draw(particleProgram);

        GLES20.glDisable(GLES20.GL_BLEND);
    }

    public void prepareParticle() {
        // Already prepared; release nulls the program so that a later call rebuilds everything.
        if (particleProgram != null) return;
        int vertexShaderResId = -1, fragmentShaderResId = 0;
        if (("2").equals(ConfigManager.getInstance().getDancePropsUsedGid())) {
            vertexShaderResId = R.raw.body_particle_vertex_shader_star2;
            fragmentShaderResId = R.raw.body_particle_fragment_shader_star2;
        } else if (("3").equals(ConfigManager.getInstance().getDancePropsUsedGid())) {
            vertexShaderResId = R.raw.body_particle_vertex_shader_star3;
            fragmentShaderResId = R.raw.body_particle_fragment_shader_star3;
        }
        if (vertexShaderResId == -1) {
            return;
        }

        particleProgram = new ParticleShaderProgram(context, vertexShaderResId, fragmentShaderResId);

        // Both shooters start at the same point and fire in all directions (360-degree variance)
        // until updatePosition supplies positions.
        particleSystem = new ParticleSystem(5000);
        globalStartTime = System.nanoTime();


        Geometry.Vector particleDirection = new Geometry.Vector(0f, 0.5f, 0.0f);

        leftParticleShooter = new ParticleShooter(
                new Geometry.Point(-2f, -2f, 0f),
                particleDirection,
                360
        );

        rightParticleShooter = new ParticleShooter(
                new Geometry.Point(-2f, -2f, 0f),
                particleDirection,
                360
        );

    }


    public void updatePosition(LinkedBlockingDeque<Geometry.Point> linkedBlockingDeque,LinkedBlockingDeque<Geometry.Point> linkedBlockingDeque2) {

        leftParticleShooter.updatePosition(linkedBlockingDeque);
        rightParticleShooter.updatePosition(linkedBlockingDeque2);

    }

    /**
     * Only the GL program is freed; resetting the field lets prepareParticle run again.
     */
    public void release() {
        if (particleProgram != null) {
            particleProgram.deleteProgram();
            particleProgram = null;
        }
    }

    public void setColor(Geometry.Vector v, float alpha) {
        vectorColor = v;
        this.alpha = alpha;
    }

    private static final long shoot_min_time = 100;
}

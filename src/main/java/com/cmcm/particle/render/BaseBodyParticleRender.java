package com.cmcm.particle.render;

public abstract class BaseBodyParticleRender {
    public abstract void onRenderParticle(int pFrameWidth, int pFrameHeight);

    public abstract void release();

    /**
     * Default does nothing; only subclasses that track shoulders override it.
     */
    public void mapPoint(Float leftShoudlerX, Float leftShoudlerY, Float rightShoudlerX,
                         Float rightShoudlerY) {
    }

    public void setParticleColor(float r, float g, float b, float a) {
    }
}

/*
 * Gives each new particle a lifetime of life ± lifeRange, drawn uniformly; Particle.configLife
 * multiplies it by 1000 into the time to live.
 */
package com.cmcm.particle.initializers;

import com.cmcm.particle.model.Particle;

import java.util.Random;

public class LifeInitializer implements ParticleInitializer{
    private final float life, lifeRange;

    public LifeInitializer(float life, float lifeRange){
        this.life = life;
        this.lifeRange = lifeRange;
    }
    @Override
    public void initParticle(Particle particle, Random random) {
        float life = this.life;
        // A zero range keeps the fixed life.
        if(lifeRange != 0){
            life = (this.life - this.lifeRange) + random.nextFloat()*((this.life + this.lifeRange) - (this.life - this.lifeRange));
        }
        particle.configLife(life);
    }
}

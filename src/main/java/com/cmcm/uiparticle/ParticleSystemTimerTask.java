/*
 * Timer task that, when run, resets a system's emission count, sets a rate of one particle per
 * second with unbounded emission, and registers the system's active queue with the manager under
 * its hashCode.
 */
package com.cmcm.uiparticle;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ParticleSystemTimerTask extends TimerTask {
    final ParticleSystem system;
    final float particlesPerSecond;

    public ParticleSystemTimerTask(ParticleSystem particleSystem) {
        this.system = particleSystem;
        this.particlesPerSecond = 1.0f;

    }

    @Override
    public final void run() {
        // Resetting the count restarts update's emission budget from zero.
        this.system.activatedCount = 0;
        this.system.particlesPerMillis = this.particlesPerSecond / 1000.0f;
        this.system.emittingTime = -1;
        ParticleSystemManager instance = ParticleSystemManager.getInstance();
        // 与 ParticleSystem.destroy() 移除时使用同一个 key
        int hashCode = this.system.hashCode();
        ConcurrentLinkedQueue conLinkedQue = this.system.activeParticles;
        if (conLinkedQue != null) {
            synchronized (instance.queuesById) {
                instance.queuesById.put(hashCode, conLinkedQue);
            }
        }
    }
}

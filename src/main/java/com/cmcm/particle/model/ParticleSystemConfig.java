/*
 * Top-level holder naming a set of particle systems, each described by a ParticleSystemBean.
 */
package com.cmcm.particle.model;

import java.util.List;

public class ParticleSystemConfig {
    public String name;
    public String mark;
    public String ver;
    public List<ParticleSystemBean> systems;
}

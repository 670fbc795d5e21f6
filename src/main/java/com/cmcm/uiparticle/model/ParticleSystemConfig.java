/*
 * Top-level configuration: a name and its list of ParticleSystemBean entries.
 */
package com.cmcm.uiparticle.model;

import java.util.List;

public class ParticleSystemConfig {
    public String name;
    public List<ParticleSystemBean> beans;
}

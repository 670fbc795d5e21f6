/*
 * Holds a particle effect list reply: status, message, and a page of ParticleEffectBean items with
 * a hasnext value.
 */
package com.cmcm.shortvideo.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 粒子特效列表实体类
 */
public class ParticleStickerListBean implements Serializable {
    public int status;
    public String msg;

    public class Data {
        public int hasnext;
        public List<ParticleEffectBean> list = new
                ArrayList<>();
    }

    public Data data = new Data();
}

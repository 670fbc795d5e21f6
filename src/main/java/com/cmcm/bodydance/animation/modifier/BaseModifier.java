package com.cmcm.bodydance.animation.modifier;

import com.cmcm.bodydance.msg.bean.BodyRenderBean;

public interface BaseModifier {
    /**
     * @param renderTime project current position
     * @param realTime real time
     */
    void modify(BodyRenderBean target, long renderTime, long realTime);
}

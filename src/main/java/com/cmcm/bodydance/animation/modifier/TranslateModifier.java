/*
 * Moves a render target by its speed: each call whose third argument lies inside the target's
 * translate window adds the distance covered since the previous call to the target's X and Y
 * offsets.
 */
package com.cmcm.bodydance.animation.modifier;

import com.cmcm.bodydance.animation.BaseAnimation;
import com.cmcm.bodydance.msg.bean.BodyRenderBean;

public class TranslateModifier implements BaseModifier {
    private BaseAnimation.AnimationConfig config;
    /**
     * Time of the previous call, kept per modifier instance; 0 means unset and is replaced by the
     * translate start time.
     */
    private float lastTime;
    public TranslateModifier(BaseAnimation.AnimationConfig config) {
        this.config = config;
    }

    @Override
    public final void modify(BodyRenderBean target, long projectCurrentPositionNow, long projectCurrentPositionDuration) {
        if (projectCurrentPositionDuration > target.getTranslateEndTime()) {
            return;
        }
        if (projectCurrentPositionDuration < target.getTranslateStartTime()) {
            return;
        }
        if(config.duration<=0){
            return;
        }

        if (lastTime == 0) {
            lastTime = target.getTranslateStartTime();
        }
        if (target.getSpeed().speedX != 0) {
            // Both axes are scaled by screen height: 40 ms at speedX 0.5 on a 1920-pixel screen
            // adds 38.4.
            float offset = (projectCurrentPositionDuration - lastTime) / 1000f * target.getSpeed().speedX * target.getScreenHeight();
            target.setIncreaseX(target.getIncreaseX() + offset);
        }
        if (target.getSpeed().speedY != 0) {
            // The sign flip makes a positive speedY decrease the Y offset.
            float offset = (projectCurrentPositionDuration - lastTime) * -1 / 1000f * target.getSpeed().speedY * target.getScreenHeight();
            target.setIncreaseY(target.getIncreaseY() + offset);
        }
        lastTime = projectCurrentPositionDuration;
    }
}

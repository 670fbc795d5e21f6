/*
 * Alpha keyframe animation whose setValues replaces the config values with the array and returns
 * this; an empty array keeps the old values.
 */
package com.cmcm.bodydance.animation;

public class AlphaAnimation extends BaseAnimation {
    public final AlphaAnimation setValues(float[] values) {
        int index = 0;
        if(values.length == index) {
            return this;
        }

        this.config.values.clear();
        float[] array = values;
        int length = array.length;
        while(index < length) {
            this.config.values.add(array[index]);
            ++index;
        }

        return this;
    }
}

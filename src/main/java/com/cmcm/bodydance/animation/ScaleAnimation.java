/*
 * Scale keyframe animation whose setValues replaces the stored values with the array. A null or
 * empty array is ignored, and this is returned for chaining.
 */
package com.cmcm.bodydance.animation;

public class ScaleAnimation extends BaseAnimation {
    public final ScaleAnimation setValues(float[] values) {
        if(values != null) {
            if(values.length == 0) {
                return this;
            }

            this.config.values.clear();
            float[] array = values;
            int length = array.length;
            int index = 0;
        while(index < length) {
            this.config.values.add(array[index]);
            ++index;
        }
        }

        return this;
    }
}

/*
 * Static helpers: a nearest-index search over particles ordered by start time, and a bounded
 * random float.
 */
package com.cmcm.uiparticle;

import com.cmcm.uiparticle.model.Particle;

import java.util.List;
import java.util.Random;

public class ParticleUtils {

    /**
     *   二分法查询通过 startTime  取得 list 中的最近的index ，没有相同的index
     */
    public static int binarySearchIndex(List<Particle> list, long millis) {
        if(list == null || list.size() <= 0){
            return -1;
        }

        if(millis < 0){
            return -1;
        }
        // Locks the list itself while reading it.
        synchronized (list) {
            int availableBegin = 0;
            int availableEnd = list.size() - 1;
            while (availableBegin != availableEnd) {
                int i = (availableBegin + availableEnd) / 2;
                int status = (availableEnd - availableBegin);

                long iTime = list.get(i).startTime;
                if (millis == iTime)
                {
                    return i;
                }
                else
                {
                    if (millis > iTime)
                    {
                        availableBegin = i;
                    }
                    else
                    {
                        availableEnd = i;
                    }
                }
                // when the searched range size <= 2,  stop searching
                if(status <= 2){
                    break;
                }
            }
            System.out.println("和要查找的数：" + millis + "    最接近的数：" + list.get(0));
            if (list.get(availableEnd).startTime == millis) {
                return availableEnd;
            }
            return availableBegin;
        }
    }

    /**
     * Returns min when both bounds are equal and throws when min > max; each call makes a new
     * Random.
     */
    public static float randomFloat(float min , float max) {

        if (min == max){
            return min;
        } else if(min > max){
            throw new RuntimeException("nextFloat:  max can not be smaller than min");
        }

        return min + (max - min) * new Random().nextFloat();
    }

}

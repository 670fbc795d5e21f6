/*
 * Static helpers for particle timing: a binary search over particle lists ordered by start time,
 * and uniform random numbers within a range.
 */
package com.cmcm.particle;

import com.cmcm.particle.model.Particle;

import java.util.List;
import java.util.Random;

public class ParticleUtils {
  /**
   * 对于已经按开始时间从小到大排好序的粒子队列进行二分查找。
   * 队列为空或时间为负时返回-1；找到相同开始时间时返回该位置，否则返回查找结束时的下界位置。
   *
   * @param c 按开始时间排好序的粒子队列
   * @param _if 要查找的开始时间
   * @return 查找到的位置，或-1
   */
  public static int binarySearch(List<Particle> c, long _if) {
    int l = 0;
    int h = 0;
    int m = 0;
    if (c != null && c.size() > 0 && _if >= 0) {

      // Holds the list's own lock while reading, so writers that lock the same list cannot change
      // it during the search.
      synchronized (c) {
        h = c.size() - 1;
        // l and h move onto m rather than past it, and the loop stops once the span was 2 or less.
        // For start times 0, 10, 20, 30 and a target of 25, m=1 sets l=1, then m=2 sets l=2 with a
        // span of 2, so the loop breaks; h=3 holds 30, so 2 is returned.
        while (l != h) {
          m = (l + h) / 2;
          int length = h - l;
          long mark = c.get(m).mStartTime;
          if (_if == mark) {
            return m;
          } else if (_if > mark) {
            l = m;
          } else {
            h = m;
          }

          if (length <= 2) {
            break;
          }
        }

        // Only h gets an exact-match check after the loop; otherwise the lower bound l is
        // returned.
        if (c.get(h).mStartTime == _if) {
          return h;
        }
        System.out.println("和要查找的数：" + _if + "    最接近的数：" + String.valueOf(c.get(0)));
        return l;
      }
    }
    return -1;
  }

  public static float nextFloat(float min, float max) {

    if (min == max) {
      return min;
    }

    if (min > max) {
      throw new RuntimeException("nextFloat:  max can not be smaller than min");
    }

    // A new Random is made on every call, and the result lies in [min, max). Equal bounds return
    // min, and reversed bounds throw.
    Random random = new Random();
    float result = min + ((max - min) * random.nextFloat());
    return result;
  }

  public static double nextDouble(double min, double max) {

    if (min == max) {
      return min;
    }

    if (min > max) {
      throw new RuntimeException("nextDouble:  max can not be smaller than min");
    }

    Random random = new Random();
    double result = min + ((max - min) * random.nextFloat());
    return result;
  }
}

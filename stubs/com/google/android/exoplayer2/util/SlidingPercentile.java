// Stand-in for ExoPlayer 2.8 (com.google.android.exoplayer2; only 2.14+ is served, without this API): the weighted percentile of the most recent
// samples, keeping at most maxWeight of total weight.
package com.google.android.exoplayer2.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlidingPercentile {
    private static final class Sample {
        final int weight;
        final float value;

        Sample(int weight, float value) {
            this.weight = weight;
            this.value = value;
        }
    }

    private final int maxWeight;
    private final List<Sample> samples = new ArrayList<>();
    private int totalWeight;

    public SlidingPercentile(int maxWeight) {
        this.maxWeight = maxWeight;
    }

    public void addSample(int weight, float value) {
        samples.add(new Sample(weight, value));
        totalWeight += weight;
        while (totalWeight > maxWeight && !samples.isEmpty()) {
            Sample oldest = samples.get(0);
            int excess = totalWeight - maxWeight;
            if (oldest.weight <= excess) {
                samples.remove(0);
                totalWeight -= oldest.weight;
            } else {
                samples.set(0, new Sample(oldest.weight - excess, oldest.value));
                totalWeight -= excess;
            }
        }
    }

    public float getPercentile(float percentile) {
        List<Sample> sorted = new ArrayList<>(samples);
        Collections.sort(sorted, (a, b) -> Float.compare(a.value, b.value));
        float desiredWeight = percentile * totalWeight;
        int accumulated = 0;
        for (Sample sample : sorted) {
            accumulated += sample.weight;
            if (accumulated >= desiredWeight) {
                return sample.value;
            }
        }
        return sorted.isEmpty() ? Float.NaN : sorted.get(sorted.size() - 1).value;
    }
}

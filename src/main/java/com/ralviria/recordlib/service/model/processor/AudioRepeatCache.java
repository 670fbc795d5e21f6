/*
 * Keeps an ordered set of timestamps and, on each pop, mixes cached audio into the given frame for
 * every timestamp the base cache can serve. Timestamps are visited in ascending order; ones marked
 * as lying past the cached audio are removed, and one marked as lying before it stops the walk.
 */
package com.ralviria.recordlib.service.model.processor;

import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AudioRepeatCache extends AudioCache {
    /**
     * Ordered only by timestamp, so two states with equal timestamps count as one and a duplicate
     * add is ignored.
     */
    private Set<FramePopState> mPopStateSet = new TreeSet(new Comparator<FramePopState>() {
        public int compare(FramePopState lhs, FramePopState rhs) {
            int result;
            if (lhs.timestamp > rhs.timestamp) {
                result = 1;
            } else if (lhs.timestamp < rhs.timestamp) {
                result = -1;
            } else {
                result = 0;
            }

            return result;
        }
    });
    private List<FramePopState> mDelTimestampList = new ArrayList();


    public AudioRepeatCache() {
        super(0.0F, 5.0F);
    }

    public AudioRepeatCache(List<Long> timestampList) {
        super(0.0F, 5.0F);
        if (timestampList != null) {
            for (Long timestamp : timestampList) {
                this.mPopStateSet.add(new FramePopState(timestamp));
            }
        }

    }

    @Override
    protected void addTimestamp(long timestamp) {
        this.mPopStateSet.add(new FramePopState(timestamp));
    }

    /**
     * Classifies the request against the cached frames: pop=1 when the first frame plus
     * frameDuration ends after timestamp, e.g. first at 1000, duration 500, timestamp 1200; pop=2
     * when timestamp lies beyond the last frame's end plus frameDuration; an empty list returns
     * false and leaves the state untouched.
     */
    protected boolean interruptPop(LinkedList<PCMStandardFrame> list, long timestamp, long frameDuration, FramePopState state) {
        if (list.size() > 0) {
            long frameTimestamp = list.getFirst().timeStamp();
            if (frameTimestamp + frameDuration > timestamp) {
                state.pop = 1;
                return true;
            } else {
                frameTimestamp = list.getLast().timeStamp();
                if (list.getLast().durationNanos() + frameTimestamp + frameDuration < timestamp) {
                    state.pop = 2;
                    return true;
                } else {
                    state.pop = 0;
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public boolean pop(long durationNanos, PCMStandardFrame modifiedFrame, PCMStandardFrame refFrame, float weight) {
        ShortBuffer mixRefData = Mixer.shortBufferFromFrame(refFrame);
        ShortBuffer modifiedData = Mixer.shortBufferFromFrame(modifiedFrame);
        boolean modified = false;

        for (FramePopState popState : this.mPopStateSet) {
            if (super.pop(durationNanos, modifiedFrame, refFrame, popState.timestamp, popState, weight)) {
                // Both buffers are rewound so each mix starts from the first sample.
                mixRefData.rewind();
                modifiedData.rewind();
                Mixer.mix(mixRefData, modifiedData, weight);
                modified = true;
            } else {
                if (popState.pop == 1) {
                    break;
                }

                if (popState.pop == 2) {
                    mDelTimestampList.add(popState);
                }
            }
        }

        // Removal waits until the loop is done because removing from the TreeSet while iterating
        // it would throw ConcurrentModificationException.
        for (FramePopState delState : this.mDelTimestampList) {
            this.mPopStateSet.remove(delState);
        }

        this.mDelTimestampList.clear();
        return modified;
    }

    protected void popEnd(FramePopState state) {
    }
}

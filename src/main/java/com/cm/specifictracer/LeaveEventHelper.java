/*
 * Measures how long something was active, leaving out the spans it spent paused or hidden, in
 * whatever time unit the caller passes. Callers call start, then any mix of hide and pause
 * begin/end pairs, then stop, which stores the result for getDuration. Each ended pause or hide
 * moves startTime forward by its length, so stop only has to subtract once. All methods lock on
 * the instance, and -1 marks an unset time.
 */
package com.cm.specifictracer;

public class LeaveEventHelper {
    private long duration;
    private long startTime = -1L;
    private long stopTime = -1L;
    private long pauseStart = -1L;
    private long pauseEnd = -1L;
    private long hideStart = -1L;
    private long hideEnd = -1L;

    public LeaveEventHelper() {
    }

    public final synchronized long getDuration() {
        return this.duration;
    }

    public final synchronized void start(long time) {
        if(this.stopTime == -1L) {
            this.startTime = time;
        }

    }

    public final synchronized void stop(long time) {
        if(this.startTime != -1L) {
            // A hide or pause still open at stop is closed at the stop time. An open pause wins
            // because endPause clears the hide as well.
            if(this.hideStart != -1L && this.pauseStart == -1L) {
                this.endHide(time);
            } else if(this.pauseStart != -1L) {
                this.endPause(time);
            }

            this.stopTime = time;
            // Example: start(1000), beginHide(3000) and endHide(5000) move startTime to 3000.
            // stop(9000) then gives 6000, which is the 8000 elapsed less the 2000 hidden.
            this.duration = this.stopTime - this.startTime;
            this.startTime = -1L;
            this.stopTime = -1L;
        }

    }

    public final synchronized void beginPause(long time) {
        if(this.pauseEnd == -1L) {
            // a pause that follows a hide counts from the moment of hiding
            if(this.hideStart != -1L) {
                this.pauseStart = this.hideStart;
            } else {
                this.pauseStart = time;
            }
        }

    }

    public final synchronized void endPause(long time) {
        if(this.pauseStart != -1L) {
            this.pauseEnd = time;
            // move the start forward so the paused span is not counted
            this.startTime += this.pauseEnd - this.pauseStart;
            this.pauseStart = -1L;
            this.pauseEnd = -1L;
            // When a hide was open, the pause began at hideStart. Clearing the hide here stops
            // that span from being subtracted a second time.
            this.hideStart = -1L;
            this.hideEnd = -1L;
        }

    }

    public final synchronized void beginHide(long time) {
        if(this.hideEnd == -1L) {
            this.hideStart = time;
        }

    }

    public final synchronized void endHide(long time) {
        if(this.hideStart != -1L) {
            this.hideEnd = time;
            // move the start forward so the hidden span is not counted
            this.startTime += this.hideEnd - this.hideStart;
            this.hideStart = -1L;
            this.hideEnd = -1L;
        }

    }
}

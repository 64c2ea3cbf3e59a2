package com.brivivia.video3d.maker.util;

/**
 * Moving average of the last frame intervals.
 */
public class FrameTimer {

    private final long[] intervals;
    private int count;
    private int next;
    private long sum;

    /** @param size How many of the latest intervals are averaged. */
    public FrameTimer(int size) {
        intervals = new long[Math.max(1, size)];
    }

    public void add(long interval) {
        if (count == intervals.length) {
            sum -= intervals[next];
        } else {
            count++;
        }
        intervals[next] = interval;
        sum += interval;
        next = (next + 1) % intervals.length;
    }

    /** The average interval with its fraction, 0 before the first one. */
    public float getAverage() {
        return count == 0 ? 0 : (float) sum / count;
    }
}

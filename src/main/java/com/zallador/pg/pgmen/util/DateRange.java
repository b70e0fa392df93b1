package com.zallador.pg.pgmen.util;

import java.io.Serializable;

/**
 * A span of time in milliseconds, started and stopped by the clock or set from outside. A range
 * that is not started has start 0.
 */
public class DateRange implements Serializable {
    private static final long serialVersionUID = 1L;

    private long start;
    private long stop;

    /**
     * The current time in milliseconds.
     */
    public long now() {
        return System.currentTimeMillis();
    }

    public void start() {
        start(now());
    }

    public void start(long startMillis) {
        this.start = startMillis;
        this.stop = 0;
    }

    public void stop() {
        this.stop = now();
    }

    public void clear() {
        start = 0;
        stop = 0;
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }

    /**
     * Length of the range; a range still open is measured up to now.
     */
    public long getDuration() {
        if (start == 0) {
            return 0;
        }
        return (stop == 0 ? now() : stop) - start;
    }

    @Override
    public String toString() {
        return "DateRange[start=" + start + ", stop=" + stop + "]";
    }
}

/*
 * A mutable holder of a tick count, built by PolicyActionRegistry from a minute interval and read
 * when an action's frequency is set.
 */
package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * How often an aggregate policy is evaluated: every given number of engine ticks.
 */
public class Schedule implements Serializable {
    private static final long serialVersionUID = 1L;

    private int tickIntervalFrequency;

    /**
     * Leaves the frequency at zero until the setter is called.
     */
    public Schedule() {
    }

    public Schedule(int tickIntervalFrequency) {
        this.tickIntervalFrequency = tickIntervalFrequency;
    }

    public int getTickIntervalFrequency() {
        return tickIntervalFrequency;
    }

    public void setTickIntervalFrequency(int tickIntervalFrequency) {
        this.tickIntervalFrequency = tickIntervalFrequency;
    }

    @Override
    public String toString() {
        // A frequency of 10 prints as "Schedule[every 10 ticks]".
        return "Schedule[every " + tickIntervalFrequency + " ticks]";
    }
}

/*
 * Holds an Accumulator together with its MacMapHashkey and the interval number it started in; the
 * fields never change after construction. Serializing an entry also serializes the key and
 * accumulator it holds.
 */
package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.pgmen.util.MacMapHashkey;

import java.io.Serializable;

/**
 * An accumulator with its key in the metric accumulator cache and the interval it started in.
 */
public class MacEntry implements Serializable {
    private static final long serialVersionUID = 1L;

    private final MacMapHashkey macMapHashkey;
    private final Accumulator accumulator;
    private final int startInterval;

    public MacEntry(MacMapHashkey macMapHashkey, Accumulator accumulator, int startInterval) {
        this.macMapHashkey = macMapHashkey;
        // Held by reference, so updates to the accumulator show through this entry.
        this.accumulator = accumulator;
        this.startInterval = startInterval;
    }

    public MacMapHashkey getMacMapHashkey() {
        return macMapHashkey;
    }

    public Accumulator getAccumulator() {
        return accumulator;
    }

    public int getStartInterval() {
        return startInterval;
    }
}

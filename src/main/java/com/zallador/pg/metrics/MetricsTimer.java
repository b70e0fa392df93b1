package com.zallador.pg.metrics;

/**
 * Measures the time since it was created.
 */
public class MetricsTimer {

    private final long start = System.nanoTime();

    /**
     * @return the milliseconds elapsed since this timer was created.
     */
    public long getElapsedMs() {
        return (System.nanoTime() - start) / 1_000_000L;
    }
}

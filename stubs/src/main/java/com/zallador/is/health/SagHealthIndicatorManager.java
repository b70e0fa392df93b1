// Stand-in for the host server's health indicators (not served by any registry): only the members this project calls.
package com.zallador.is.health;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Locale;

/**
 * Runs the host's health indicators and returns them as JSON:
 * {"status":"UP","DiskSpace":{...},"Memory":{...},"ServiceThread":{...}}. Disk space is UP while
 * the working directory's disk has at least 5% free; memory while the heap in use is below 95% of
 * its maximum; service threads while the live thread count is below "watt.server.threadPool"
 * (default 750).
 */
public final class SagHealthIndicatorManager {

    private static final SagHealthIndicatorManager CURRENT = new SagHealthIndicatorManager();

    private SagHealthIndicatorManager() {
    }

    public static SagHealthIndicatorManager current() {
        return CURRENT;
    }

    public String executeHealthIndicators() throws SagHealthIndicatorException {
        try {
            File dir = new File(".").getAbsoluteFile();
            long total = dir.getTotalSpace();
            long free = dir.getUsableSpace();
            boolean diskUp = total == 0 || free * 100 / total >= 5;

            MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
            boolean memUp = heap.getUsed() < max * 0.95d;

            int threads = ManagementFactory.getThreadMXBean().getThreadCount();
            int maxThreads = Integer.getInteger("watt.server.threadPool", 750);
            boolean threadsUp = threads < maxThreads;

            String overall = diskUp && memUp && threadsUp ? "UP" : "DOWN";
            return String.format(Locale.US,
                    "{\"status\":\"%s\",\"DiskSpace\":{\"status\":\"%s\",\"free\":%d,\"total\":%d},"
                            + "\"Memory\":{\"status\":\"%s\",\"used\":%d,\"max\":%d},"
                            + "\"ServiceThread\":{\"status\":\"%s\",\"live\":%d,\"max\":%d}}",
                    overall, up(diskUp), free, total, up(memUp), heap.getUsed(), max, up(threadsUp), threads, maxThreads);
        } catch (RuntimeException e) {
            throw new SagHealthIndicatorException("health indicators failed", e);
        }
    }

    private static String up(boolean b) {
        return b ? "UP" : "DOWN";
    }
}

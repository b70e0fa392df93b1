// Stand-in for the host server's dashboard controller (not served by any registry): only the members this project calls.
package com.zallador.is.admin.res.dashboard;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;

import com.zallador.is.admin.AdminAPIException;
import com.zallador.util.IDataMap;

/**
 * Current JVM metrics from the platform MXBeans: process and system CPU load (percent),
 * heap in use and the heap threshold (90% of the maximum heap), in bytes. Metrics can be turned
 * off with the system property "watt.server.metrics.enabled=false".
 */
public class DashboardController {

    public static final String PROCESS_CPU_LOAD = "processCpuLoad";
    public static final String SYSTEM_CPU_LOAD = "systemCpuLoad";
    public static final String IN_USE_MEMORY = "inUseMemory";
    public static final String THRESHOLD_MEMORY = "thresholdMemory";

    public IDataMap retrieveCurrentMetrics(IDataMap out) throws AdminAPIException {
        if ("false".equalsIgnoreCase(System.getProperty("watt.server.metrics.enabled"))) {
            throw new AdminAPIException("metrics disabled");
        }
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        int processLoad = 0;
        int systemLoad = 0;
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
            processLoad = percent(sun.getProcessCpuLoad());
            systemLoad = percent(sun.getSystemCpuLoad());
        }
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        out.put(PROCESS_CPU_LOAD, processLoad);
        out.put(SYSTEM_CPU_LOAD, systemLoad);
        out.put(IN_USE_MEMORY, heap.getUsed());
        out.put(THRESHOLD_MEMORY, max * 0.9d);
        return out;
    }

    private static int percent(double load) {
        return load < 0 ? 0 : (int) Math.round(load * 100);
    }
}

/*
 * Runs one background daemon thread that periodically asks the microgateway registration manager
 * bean to remove the registrations of inactive microgateways. startCleanupThread creates the
 * scheduler once, reading the delay from the extended configuration first, and later calls return
 * at once because the static scheduler field is set. Each run looks the bean up again, and a
 * failure is only logged at debug level, so the schedule keeps going.
 */
package com.zallador.pg.proxy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.zallador.apigateway.api.model.microgateway.IMicroGatewayRegistrationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.BaseUtils;

/**
 * Removes the registrations of the microgateways that stopped reporting, in the background: once a
 * minute, or every pg_Microgateway_CleanupInterval seconds (extended setting).
 */
public final class ProxyCleanup {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ProxyCleanup.class,
            ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    private static final long DEFAULT_INTERVAL_SECONDS = 60L;

    private static ScheduledExecutorService scheduler;

    private ProxyCleanup() {
    }

    /**
     * Starts the cleanup; does nothing when it is running already.
     */
    public static synchronized void startCleanupThread() {
        // The method is synchronized, so two concurrent first calls cannot both create a
        // scheduler.
        if (scheduler != null) {
            return;
        }
        long interval = getInterval();
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "microgateway-proxy-cleanup");
            // Daemon thread, so the scheduler does not keep the JVM alive at shutdown.
            t.setDaemon(true);
            return t;
        });
        // The first run waits one full interval, and with a fixed delay a slow run postpones the
        // next rather than overlapping it: interval 60 and a 5 s run give runs at about 60 s, 125
        // s and 190 s.
        scheduler.scheduleWithFixedDelay(ProxyCleanup::cleanup, interval, interval, TimeUnit.SECONDS);
    }

    static void cleanup() {
        try {
            Object bean = BeanConfigUtil.getInstance().getBean("microGatewayRegistrationManager");
            if (bean instanceof IMicroGatewayRegistrationManager) {
                ((IMicroGatewayRegistrationManager) bean).checkAndCleanupInactiveMicroGateways();
            }
        } catch (Exception e) {
            LOG_RES.logger().debugString(() -> "Microgateway cleanup failed: " + e.getMessage());
        }
    }

    private static long getInterval() {
        try {
            Object value = BaseUtils.getConfigurationPropertyValue("extended", "pg_Microgateway_CleanupInterval");
            // A missing, zero or negative value falls back to 60; a non-numeric one throws
            // NumberFormatException, caught below, giving the same default. " 45 " gives 45, "0"
            // gives 60.
            long seconds = value == null ? DEFAULT_INTERVAL_SECONDS : Long.parseLong(value.toString().trim());
            return seconds > 0 ? seconds : DEFAULT_INTERVAL_SECONDS;
        } catch (RuntimeException e) {
            return DEFAULT_INTERVAL_SECONDS;
        }
    }
}

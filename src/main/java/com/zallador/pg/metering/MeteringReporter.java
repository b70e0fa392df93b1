package com.zallador.pg.metering;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts API invocations for usage metering. Counting starts once metering has been initialized
 * with a licence key file and the "meteringEnabled" system property is true; before that (and
 * without a licence key file) invocations are not metered.
 */
public final class MeteringReporter {

    private static final AtomicLong INVOCATIONS = new AtomicLong();
    private static volatile boolean initialized;

    private MeteringReporter() {
    }

    /**
     * Starts metering for the given licence key file; nothing happens without one.
     */
    public static void initializeMeteringMeasurements(String licenseKeyFile) {
        if (licenseKeyFile == null || licenseKeyFile.trim().isEmpty()) {
            initialized = false;
            return;
        }
        INVOCATIONS.set(0);
        initialized = true;
    }

    /**
     * Counts one invocation when metering is active.
     */
    public static void reportInvocation() {
        if (initialized && Boolean.getBoolean("meteringEnabled")) {
            INVOCATIONS.incrementAndGet();
        }
    }

    /**
     * @return the number of invocations metered since metering was initialized.
     */
    public static long getInvocationCount() {
        return INVOCATIONS.get();
    }
}

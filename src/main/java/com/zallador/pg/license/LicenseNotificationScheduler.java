package com.zallador.pg.license;

/**
 * Licence notifications for transaction-based licences.
 */
public final class LicenseNotificationScheduler {

    private LicenseNotificationScheduler() {
    }

    /**
     * Transaction-based licensing is in force only under a valid transaction-based licence. This
     * installation has no such licence, so the answer is always false.
     *
     * @return false
     */
    public static boolean isTransactionBasedLicenseEnabled() {
        return false;
    }
}

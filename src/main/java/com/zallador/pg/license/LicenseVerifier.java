package com.zallador.pg.license;

/**
 * Reads the product data of the installed licence.
 */
public final class LicenseVerifier {

    private LicenseVerifier() {
    }

    /**
     * The product code comes from a valid licence key. This installation has no valid licence, so
     * there is no product code: the answer is always the empty string.
     *
     * @return the empty string (not licensed)
     */
    public static String getProductCode() {
        return "";
    }
}

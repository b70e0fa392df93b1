package com.zallador.pg.license;

/**
 * Tells what the installed licence allows for usage metering.
 */
public interface ILicenseVerifier {

    /**
     * @return true when usage of this gateway is to be metered.
     */
    boolean isMeteringEnabled();
}

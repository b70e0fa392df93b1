package com.zallador.apigateway.core.exceptions;

/**
 * An exception reporting a failed or missing license.
 */
public class InvalidLicenseException extends Exception {
    /**
     * This is a checked exception, unlike DataStoreException, so callers must catch or declare it.
     */
    public InvalidLicenseException(String s) {
        super(s);
    }
}

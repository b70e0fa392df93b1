/*
 * Declares operations, exposed under BEAN_NAME, for loading state from a file and reading client,
 * host, access-check, limit and month-date values.
 */
package com.zallador.apigateway.core.utils;

public interface ISUtilities {
    String BEAN_NAME = "isUtilities";

    void initISState( String isStateFile ) throws Exception;

    String getClientIPAddress();

    boolean needAccessCheck();

    void setCheckAccess(boolean isCheckAccess);

    String getHost();

    /**
     * The limit comes back as a String, so callers must parse it before doing any numeric
     * comparison.
     */
    String getFreeForeverTransactionLimit();

    String getStartDateOfMonth();

    String getEndDateOfMonth();
}

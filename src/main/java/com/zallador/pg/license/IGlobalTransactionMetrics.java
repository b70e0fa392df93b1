package com.zallador.pg.license;

import com.zallador.apigateway.cloud.model.metering.ApiUsageDetails;
import com.zallador.apigateway.cloud.model.metering.LicenseMetricsInfo;

/**
 * Transaction counts of the whole installation, for transaction-based licences.
 */
public interface IGlobalTransactionMetrics {

    /**
     * @return the API usage between the two dates (inclusive).
     */
    ApiUsageDetails getApiUsageDetails(String fromDate, String toDate) throws Exception;

    /**
     * Publishes the licence metrics of this node.
     *
     * @return true when they were published
     */
    boolean publishLicenseMetrics(LicenseMetricsInfo licenseMetrics) throws Exception;
}

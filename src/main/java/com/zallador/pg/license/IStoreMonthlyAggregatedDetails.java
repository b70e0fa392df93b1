package com.zallador.pg.license;

import com.zallador.apigateway.api.model.license.MonthlyAggregatedDetails;

/**
 * Stores the monthly aggregated transaction details used for licence reporting.
 */
public interface IStoreMonthlyAggregatedDetails {

    /**
     * @return true when the details were stored
     */
    boolean storeMonthlyAggregatedDetails(MonthlyAggregatedDetails aggregatedDetails);
}

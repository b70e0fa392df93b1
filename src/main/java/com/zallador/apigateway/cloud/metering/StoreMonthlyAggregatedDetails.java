/*
 * Implements the license storage hook by handing each monthly aggregate to a
 * GlobalMonthlyAggregatedDetailsManager and returning its boolean result unchanged.
 */
package com.zallador.apigateway.cloud.metering;

import com.zallador.apigateway.api.model.license.MonthlyAggregatedDetails;
import com.zallador.apigateway.cloud.metering.managers.GlobalMonthlyAggregatedDetailsManager;
import com.zallador.pg.license.IStoreMonthlyAggregatedDetails;

public class StoreMonthlyAggregatedDetails implements IStoreMonthlyAggregatedDetails {
    @Override
    public boolean storeMonthlyAggregatedDetails(MonthlyAggregatedDetails aggregatedDetails) {
        // A new manager is created on every call, so this class keeps no state between calls.
        GlobalMonthlyAggregatedDetailsManager manager = new GlobalMonthlyAggregatedDetailsManager();

        return manager.storeMonthlyAggregatedDetails(aggregatedDetails);
    }
}

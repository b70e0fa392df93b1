package com.zallador.apigateway.packages;

import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.List;

/**
 * Manager interface holding all quotaAccumulator operations.
 */
public interface IQuotaAccumulatorManager {
    /**
     * Name the implementation bean is registered under; lookups by this string fail if it changes.
     * createQuotaAccumulator declares a checked Exception. count takes an Integer-typed root
     * query, while the list variant takes a QuotaAccumulator one.
     */
    String BEAN_NAME = "quotaAccumulatorManager";

    /**
     * create the quotaAccumulator
     * @param quotaAccumulator
     */
    QuotaAccumulator createQuotaAccumulator(QuotaAccumulator quotaAccumulator) throws Exception;

    /**
     * get the quotaAccumulator
     * @param  id the ID to fetch the quotaAccumulator for
     * @return The existing QuotaAccumulator
     */
    QuotaAccumulator getQuotaAccumulator(String id);

    /**
     * @return A list of QuotaAccumulator objects
     */
    List<QuotaAccumulator> getAllQuotaAccumulators();

    /**
     * delete the quotaAccumulator
     * @param id the ID to delete for the quotaAccumulator
     */
    void deleteQuotaAccumulator(String id);

    /**
     * @return A list of QuotaAccumulator objects satisfying the query
     */
    List<QuotaAccumulator> getAllQuotaAccumulatorsByQuery(GatewayQuery.RootQuery<QuotaAccumulator> query);

    /**
     *
     * @param query  the query
     * @return count of QuotaAccumulator objects satisfying the query
     */
    int count(GatewayQuery.RootQuery<Integer> query);

}

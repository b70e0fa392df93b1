/*
 * Stores, loads, lists, counts and deletes quota accumulator entities through the persistence
 * handler supplied by BaseManager, which the constructor configures for the quota accumulator
 * entity type and notifier. Each method delegates directly to that handler.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.packages.IQuotaAccumulatorManager;
import com.zallador.apigateway.packages.QuotaAccumulator;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.List;

public class QuotaAccumulatorManager extends BaseManager<QuotaAccumulator> implements IQuotaAccumulatorManager {

    /**
     * Logging resources are keyed to the interface class under the gateway commons facility.
     */
    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(IQuotaAccumulatorManager.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    public QuotaAccumulatorManager() {
        super(NotifierType.QUOTA_ACCUMULATOR_MANAGER, GatewayEntityType.QUOTA_ACCUMULATOR);
    }


    @Override
    public QuotaAccumulator createQuotaAccumulator(QuotaAccumulator quotaAccumulator) throws Exception {
        // The entity's own id is the storage key, so saving a second accumulator with the same id
        // targets the same key; the argument itself is returned.
        getPersistenceHandler().saveEntity(quotaAccumulator.getEntityId(), quotaAccumulator);
        return quotaAccumulator;
    }

    @Override
    public QuotaAccumulator getQuotaAccumulator(String policyActionKey) {
        // The policy action key is used directly as the entity id for the load.
        return getPersistenceHandler().load(policyActionKey);
    }

    @Override
    public List<QuotaAccumulator> getAllQuotaAccumulators() {
        // The generic get-all query returns every stored accumulator in one list.
        return getPersistenceHandler().getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
    }

    @Override
    public void deleteQuotaAccumulator(String id) {
        getPersistenceHandler().deleteEntity(id);
    }

    @Override
    public List<QuotaAccumulator> getAllQuotaAccumulatorsByQuery(GatewayQuery.RootQuery<QuotaAccumulator> rootQuery) {
        return getPersistenceHandler().getAllByQuery(rootQuery);
    }

    @Override
    public int count(GatewayQuery.RootQuery<Integer> rootQuery) {
        return getPersistenceHandler().count(rootQuery);
    }
}

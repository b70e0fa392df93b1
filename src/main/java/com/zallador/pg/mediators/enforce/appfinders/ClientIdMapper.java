/*
 * Turns an application's authentication strategy ids into lookup keys. Each id is resolved to a
 * strategy through a lookup function, and the client ids of those strategies are gathered into one
 * ordered collection without duplicates. Subclasses call collect with false to gather audiences
 * instead. The default lookup asks the "strategyManager" bean on each call, so strategies are read
 * as they stand when the application is indexed.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.function.Function;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.pg.init.BeanConfigUtil;

/**
 * Indexes an application by the OAuth2/JWT client ids of its authentication strategies.
 */
public class ClientIdMapper implements Mapper<Application> {

    private final Function<String, BaseStrategy> strategySupplier;

    public ClientIdMapper(Function<String, BaseStrategy> strategySupplier) {
        // A null argument is replaced by the strategy manager lookup, so the field is never null
        // after construction.
        this.strategySupplier = strategySupplier == null ? getStrategySupplier() : strategySupplier;
    }

    /**
     * @return a lookup of the stored strategies by id, through the strategy manager
     */
    public static Function<String, BaseStrategy> getStrategySupplier() {
        return id -> {
            // The bean is fetched inside the function, on every lookup, not once when the function
            // is built; with no manager each id resolves to null and is skipped by collect.
            IStrategyManager manager = BeanConfigUtil.getInstance().getBean("strategyManager");
            return manager == null ? null : manager.getStrategy(id);
        };
    }

    protected Function<String, BaseStrategy> getSupplier() {
        return strategySupplier;
    }

    @Override
    public Collection<String> index(Application application) {
        return collect(application, true);
    }

    /**
     * @return the client ids (or audiences) of the application's strategies
     */
    protected Collection<String> collect(Application application, boolean clientIds) {
        // The LinkedHashSet keeps first-seen order and drops repeats: strategies with client ids
        // [a, b] and [b, c] give [a, b, c].
        Collection<String> keys = new LinkedHashSet<String>();
        if (application == null || application.getAuthStrategyIds() == null) {
            return keys;
        }
        for (String id : application.getAuthStrategyIds()) {
            // Null ids and ids with no stored strategy are skipped instead of failing the whole
            // index.
            BaseStrategy strategy = id == null ? null : strategySupplier.apply(id);
            if (strategy == null) {
                continue;
            }
            Collection<String> values = clientIds ? strategy.indexClientId() : strategy.indexAudience();
            if (values != null) {
                for (String value : values) {
                    // Null and empty values are dropped, so no application gets an empty key.
                    if (value != null && !value.isEmpty()) {
                        keys.add(value);
                    }
                }
            }
        }
        return keys;
    }
}

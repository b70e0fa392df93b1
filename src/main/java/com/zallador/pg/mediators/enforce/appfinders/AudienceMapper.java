/*
 * Reuses the strategy walk of ClientIdMapper but gathers each strategy's audiences instead of its
 * client ids; a null lookup function falls back in the same way.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import java.util.Collection;
import java.util.function.Function;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;

/**
 * Indexes an application by the audiences of its authentication strategies.
 */
public class AudienceMapper extends ClientIdMapper {

    public AudienceMapper(Function<String, BaseStrategy> strategySupplier) {
        super(strategySupplier);
    }

    @Override
    public Collection<String> index(Application application) {
        // False makes collect call indexAudience; audiences shared by several strategies are
        // merged by its set.
        return collect(application, false);
    }
}

package com.zallador.pg.security.strategy;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Indexes an application under the ids of the strategies it references, so the applications of a
 * strategy can be found by the strategy id.
 */
public class StrategyMapper implements Mapper<Application> {
    @Override
    public Collection<String> index(Application application) {
        if (application == null || application.getAuthStrategyIds() == null || application.getAuthStrategyIds().isEmpty()) {
            return Collections.emptyList();
        }
        return application.getAuthStrategyIds().stream().filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }
}

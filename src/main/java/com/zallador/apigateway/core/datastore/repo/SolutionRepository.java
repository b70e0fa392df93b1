package com.zallador.apigateway.core.datastore.repo;

import com.zallador.apigateway.api.model.solution.Solution;
import com.zallador.apigateway.core.datastore.GatewayElasticsearchRepository;

/**
 * Repository for handling Solution related administrative data used in the Gateway
 *
 */
public class SolutionRepository extends GatewayElasticsearchRepository<Solution> {

    /**
     * Bean name constant for this repository. Every lookup by name must match it exactly.
     */
    public final static String BEAN_NAME = "solutionRepository";

}

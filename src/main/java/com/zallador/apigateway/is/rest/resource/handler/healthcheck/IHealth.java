package com.zallador.apigateway.is.rest.resource.handler.healthcheck;

/**
 * Implementations that don't override checkHealth yield an error result.
 */
public interface IHealth {
    /** performs the actual health check */
    default HealthResult checkHealth() {
        return new HealthErrorResult("not implemented");
    }
}

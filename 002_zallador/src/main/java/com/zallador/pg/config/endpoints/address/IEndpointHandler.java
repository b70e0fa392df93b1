package com.zallador.pg.config.endpoints.address;

/**
 * Marks the handler a service uses to reach its target endpoints (beans "pgAddressEndpointHandler"
 * for SOAP services and "pgHttpEndpointHandler" for REST, OData and GraphQL services).
 */
public interface IEndpointHandler {
}

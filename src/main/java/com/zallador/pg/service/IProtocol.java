package com.zallador.pg.service;

import com.zallador.apigateway.api.model.ServiceType;

/**
 * A protocol the gateway serves APIs on, giving their endpoints.
 */
public interface IProtocol {

    String[] getEndpoints(ServiceType type) throws Exception;
}

/*
 * Contract each lifecycle executor implements: act on an ImporterContext and return the resulting
 * API, which may be null.
 */
package com.zallador.apigateway.core.api.operations;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.importer.ImporterContext;

public interface OperationExecutor<T extends GatewayAPI> {

    public T execute(ImporterContext context) throws Exception;
}

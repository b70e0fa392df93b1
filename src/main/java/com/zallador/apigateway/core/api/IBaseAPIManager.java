/*
 * Binds an API type T to an operations manager typed on T.
 */
package com.zallador.apigateway.core.api;

import com.zallador.apigateway.core.api.apis.BaseGatewayAPI;

public interface IBaseAPIManager<T extends BaseGatewayAPI, O extends IAPIOperationsManager<T>> {

    O getAPIOperationsManager();
}

/*
 * Declares the callback that fetches one asset by its id.
 */
package com.zallador.apigateway.core.deployer;

interface ISearchAPIGatewayWithID<T> {
    public T findAssetWithIds(String id) throws Exception;
}

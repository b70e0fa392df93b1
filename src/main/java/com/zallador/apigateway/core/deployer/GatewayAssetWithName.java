/*
 * Declares the callback that turns an asset object into its display name.
 */
package com.zallador.apigateway.core.deployer;

interface GatewayAssetWithName{
    public String getName(Object asset);
}

/*
 * Base class for OAuth2 entities that holds their primary node and shell flag. shell starts false
 * and has no setter here, so only subclasses, through the protected field, can change it.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.zallador.apigateway.api.model.GatewayEntity;

public abstract class OAuth2Entity implements GatewayEntity.DistributedEntity {

    protected GatewayEntity.DistributedValue.Node primaryNode;
    protected boolean shell = false;

    @Override
    public GatewayEntity.DistributedValue.Node getPrimaryNode() {
        return primaryNode;
    }

    @Override
    public void setPrimaryNode(GatewayEntity.DistributedValue.Node node) {
        this.primaryNode = node;
    }

    @Override
    public boolean isShell() {
        return shell;
    }
}

package com.zallador.apigateway.is.deployment.deployer.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.deployment.IBasicDeploymentInput;

/**
 * Maps deployment requests onto alias objects; persisting is left to the caller.
 */
public interface IBasicAliasCreator<A extends Alias, R extends IBasicDeploymentInput> {

    /**
     * creates an Alias from the request without persisting it
     * @param request
     * @return the new, not persisted Alias
     */
    Alias createAlias(R request);

    /**
     * Copies the request fields onto the given alias without persisting it.
     */
    void updateAlias(R request, A alias);
}

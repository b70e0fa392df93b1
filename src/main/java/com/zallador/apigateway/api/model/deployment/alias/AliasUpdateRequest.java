package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.deployment.AbstractBasicDeploymentInput;

public class AliasUpdateRequest extends AbstractBasicDeploymentInput {
    private String description;

    /**
     * Base of the alias create/update requests of a deployment; each subclass sets its alias type.
     */
    protected AliasType aliasType;

    public AliasType getAliasType() {
        return aliasType;
    }

    public void setAliasType(AliasType aliasType) {
        this.aliasType = aliasType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

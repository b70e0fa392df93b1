/*
 * Request naming an alias to remove, using the inherited key and name plus an alias type; inspect
 * prints all three, one per line, for diagnostics.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.deployment.AbstractBasicDeploymentInput;

/**
 * {@code AliasRemoveRequest} identifies an alias to be removed.
 */
public class AliasRemoveRequest extends AbstractBasicDeploymentInput
{

    /**
     * Holds a single AliasType value, exposed through getAliasTypes and setAliasTypes; it is null
     * until set, and inspect prints it as null.
     */
    private AliasType types;

    public String inspect()
    {
        final StringBuilder buff = new StringBuilder("AliasRemoveRequest:");
        buff.append(NL).append("...aliasKey(").append(getKey()).append(")");
        buff.append(NL).append("...aliasName(").append(getName()).append(")");
        buff.append(NL).append("...aliasType(").append(types).append(")");
        return buff.toString();
    }

    public AliasType getAliasTypes()
    {
        return types;
    }

    public void setAliasTypes(final AliasType types)
    {
        this.types = types;
    }
}

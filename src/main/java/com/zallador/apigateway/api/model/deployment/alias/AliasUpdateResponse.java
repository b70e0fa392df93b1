/*
 * Result of an alias update: the alias key plus the inherited status code and message. Its fields
 * and inspect layout match AliasRemoveResponse, and only the header line differs.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.apigateway.api.model.deployment.AbstractDeploymentResponse;

/**
 * {@code AliasUpdateResponse} reports the result of updating an alias.
 */
public class AliasUpdateResponse
    extends AbstractDeploymentResponse
{

    protected String key;

    public String getKey()
    {
        return key;
    }

    public void setKey(final String inKey)
    {
        key = inKey;
    }

    @Override
    public String inspect()
    {
        // The "AliasUpdateResponse:" header is what tells this output apart from the removal
        // response, whose other lines are identical.
        final StringBuilder buff = new StringBuilder("AliasUpdateResponse:");
        buff.append(NL).append("...aliasesKey(").append(key).append(")");
        buff.append(NL).append("...statusCode(").append(getStatusCode()).append(")");
        buff.append(NL).append("...statusMsg(").append(getStatusMessage()).append(")");
        return buff.toString();
    }
}

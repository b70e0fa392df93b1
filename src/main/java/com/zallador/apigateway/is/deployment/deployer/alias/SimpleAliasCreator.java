/*
 * Creates and updates simple aliases, whose only type-specific field is a string value copied from
 * the request; isSame lets an update be skipped when id, name, description and value all match.
 */
package com.zallador.apigateway.is.deployment.deployer.alias;

import com.zallador.apigateway.api.model.alias.SimpleAlias;
import com.zallador.apigateway.api.model.deployment.alias.SimpleAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;

public class SimpleAliasCreator
extends BasicAliasCreator<SimpleAlias, SimpleAliasUpdateRequest>
{
    @Override
    public SimpleAlias createAlias(SimpleAliasUpdateRequest request)
    {
        LOG_RES.logger().traceString("SimpleAliasCreator.createAlias() called");
        SimpleAlias alias = new SimpleAlias();
        createIdAndUpdateAlias(request, alias);

        LOG_RES.logger().traceString("SimpleAliasCreator.createAlias() completed");
        return alias;
    }

    @Override
    public void updateAlias(SimpleAliasUpdateRequest request, SimpleAlias simpleAlias)
    {
        LOG_RES.logger().traceString("SimpleAliasCreator.updateAlias() called");

        updateCommonAliasParameters(request, simpleAlias);
        String value = request.getValue();
        // Only null is rejected, and only after name and description were already copied; an empty
        // string is accepted as a value.
        if (value == null)
        {
            LOG_RES.logger().error("0030.0399", new Object[]{"value"});
            
            LocalizedMessage msg = LOG_RES.newMessage("0030.0399", new Object[]
            { "value" });
            throw new IllegalArgumentException(msg.getMessage());
        }
        simpleAlias.setValue(value);

        LOG_RES.logger().traceString("SimpleAliasCreator.updateAlias() completed");

    }

    @Override
    public boolean isSame(SimpleAliasUpdateRequest request, SimpleAlias alias) 
    {
        // same treats two nulls as equal, so a stored null value matches a request with no value.
        return sameBasics(request, alias) && same(request.getValue(), alias.getValue());
    }
}

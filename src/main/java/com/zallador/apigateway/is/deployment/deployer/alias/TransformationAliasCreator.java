/*
 * Creates and updates transformation aliases that hold XSLT content and a file name taken from the
 * request. The content is required and the file name is not. isSame compares both on top of id,
 * name and description, so an unchanged request leaves the stored alias alone.
 */
package com.zallador.apigateway.is.deployment.deployer.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.TransformationAlias;
import com.zallador.apigateway.api.model.deployment.alias.XSLTAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;

public class TransformationAliasCreator 
extends BasicAliasCreator<TransformationAlias, XSLTAliasUpdateRequest>
{
    @Override
    public Alias createAlias(XSLTAliasUpdateRequest request)
    {
        LOG_RES.logger().traceString("TransformationAliasCreator.createAlias() called");
        TransformationAlias alias = new TransformationAlias();
        createIdAndUpdateAlias(request, alias);

        LOG_RES.logger().traceString("TransformationAliasCreator.createAlias() completed");
        return alias;
    }

    @Override
    public void updateAlias(XSLTAliasUpdateRequest request, TransformationAlias transformationAlias) 
    {
        LOG_RES.logger().traceString("TransformationAliasCreator.updateAlias() called");
        updateCommonAliasParameters(request, transformationAlias);

        String xsltContent = request.getXSLTContent();
        // A null content throws with name, type and field name in the message; an empty string
        // passes.
        if (xsltContent == null)
        {
            Object[] msgParams = { request.getName(), request.getAliasType(), "xsltContent" };

            LOG_RES.logger().error("0030.0419", msgParams);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0419", msgParams);
            throw new IllegalArgumentException(msg.getMessage());
        }
        transformationAlias.setContent(xsltContent);
        // The file name is copied even when null, which clears any earlier name on an existing
        // alias.
        transformationAlias.setFileName(request.getXSLTFilename());
        LOG_RES.logger().traceString("TransformationAliasCreator.updateAlias() completed");
    }

    @Override
    public boolean isSame(XSLTAliasUpdateRequest request, TransformationAlias alias) {
        // A changed file name alone is enough to make isSame false and trigger an update.
        return sameBasics(request, alias) && same(request.getXSLTContent(), alias.getContent()) && 
                same(request.getXSLTFilename(), alias.getFileName());
    }
}

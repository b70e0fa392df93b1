/*
 * Builds and refreshes endpoint aliases from update requests, and tells whether a request would
 * change a stored alias. createAlias makes an empty EndpointAlias and passes it to the inherited
 * createIdAndUpdateAlias. updateAlias copies the common fields, then the endpoint URI, timeouts,
 * key and store aliases and SOAP optimization. isSame checks the same fields, so a request that
 * isSame accepts should leave the alias unchanged when applied.
 */
package com.zallador.apigateway.is.deployment.deployer.alias;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.EndpointAlias;
import com.zallador.apigateway.api.model.alias.SOAPOptimizationType;
import com.zallador.apigateway.api.model.deployment.alias.EndpointAliasUpdateRequest;
import com.webmethods.sc.LocalizedMessage;

/**
 * Creator for endpoint aliases; the endpoint value is required.
 */
public class EndpointAliasCreator 
extends BasicAliasCreator<EndpointAlias,EndpointAliasUpdateRequest> 
{
    /**
     * Returns the new alias only if createIdAndUpdateAlias completes; any exception it raises,
     * such as a missing endpoint value, propagates and no alias is returned.
     */
    @Override
    public Alias createAlias(EndpointAliasUpdateRequest request)
    {
        LOG_RES.logger().traceString("HTTPTransportSecurityAliasCreator.createAlias() called");
        EndpointAlias alias = new EndpointAlias();
        createIdAndUpdateAlias(request, alias);
        
        LOG_RES.logger().traceString("HTTPTransportSecurityAliasCreator.createAlias() completed");
        return alias;
    }
    
    /**
     * @param request
     * @param endpointAlias
     */
    @Override
    public void updateAlias(EndpointAliasUpdateRequest request, EndpointAlias endpointAlias) 
    {
        LOG_RES.logger().traceString("HTTPTransportSecurityAliasCreator.updateAlias() called");
        updateCommonAliasParameters(request, endpointAlias);
        String value = request.getEndpointValue();
        // Common fields are already copied when this throws, but the caller then skips persisting.
        if (value == null)
        {
            // The same message key and argument go to both the error log and the exception text,
            // so the caller sees the message that was logged.
            LOG_RES.logger().error("0030.0412", new Object[]{"value"});
            
            LocalizedMessage msg = LOG_RES.newMessage("0030.0412", new Object[]{"value"});
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        endpointAlias.setEndPointURI(value);
        // A null timeout keeps the alias's current value, for example a null connection timeout
        // over a stored 30 leaves 30.
        endpointAlias.setConnectionTimeout(request.getConnectionTimeout() != null ? request.getConnectionTimeout() : endpointAlias.getConnectionTimeout());
        endpointAlias.setReadTimeout(request.getReadTimeout() != null ? request.getReadTimeout() : endpointAlias.getReadTimeout());
        // Unlike the timeouts, these three fields are copied even when null, so a request without
        // them clears the stored values.
        endpointAlias.setKeyAlias(request.getKeyAlias());
        endpointAlias.setKeystoreAlias(request.getKeystoreAlias());
        endpointAlias.setTruststoreAlias(request.getTrustStoreAlias());
        endpointAlias.setOptimizationTechnique(SOAPOptimizationType.getSOAPOptimization(request.getSoapOptimzation()));
        LOG_RES.logger().traceString("HTTPTransportSecurityAliasCreator.updateAlias() completed");
    }
    
    /**
     * Compares field by field and stops at the first mismatch; timeouts are compared as int
     * values, so a request read timeout of 60 matches a stored 60.
     */
    @Override
    public boolean isSame(EndpointAliasUpdateRequest request, EndpointAlias alias) {
        // A null timeout in the request keeps the stored one.
        return sameBasics(request, alias) &&
                same(request.getEndpointValue(), alias.getEndPointURI()) &&
                same(request.getKeyAlias(), alias.getKeyAlias()) &&
                same(request.getKeystoreAlias(), alias.getKeystoreAlias()) &&
                same(request.getTrustStoreAlias(), alias.getTruststoreAlias()) &&
                same(request.getSoapOptimzation(), getSoapOptimzation(alias)) &&
                (request.getConnectionTimeout() == null ||
                request.getConnectionTimeout().intValue() == alias.getConnectionTimeout()) &&
                (request.getReadTimeout() == null ||
                request.getReadTimeout().intValue() == alias.getReadTimeout());
    }
    
    /**
     * Turns the enum into a string so same() can compare it with the request value; a null
     * technique maps to null.
     */
    private String getSoapOptimzation(EndpointAlias alias) {
        // Checking for null first means toString is only called on a present technique.
        if (alias.getOptimizationTechnique() == null) {
            return null;
        }
        return alias.getOptimizationTechnique().toString();
    }
}

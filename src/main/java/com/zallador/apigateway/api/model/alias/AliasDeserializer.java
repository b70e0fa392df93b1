/*
 * One overload per alias kind with its own properties; each alias passes itself in
 * deserializeProperties to pick its overload.
 */
package com.zallador.apigateway.api.model.alias;

public interface AliasDeserializer {

    public void deserialize(SimpleAlias alias);
    public void deserialize(EndpointAlias alias);
    public void deserialize(SOAPMessageSecurityAlias alias);
    public void deserialize(HTTPTransportSecurityAlias alias);
    public void deserialize(WebmethodsAlias alias);
    public void deserialize(TransformationAlias alias);
}

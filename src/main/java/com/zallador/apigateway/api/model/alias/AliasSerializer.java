/*
 * Writing counterpart of AliasDeserializer: one overload per alias kind with its own properties,
 * chosen by the static type an alias passes from serializeProperties; each may throw.
 */
package com.zallador.apigateway.api.model.alias;

public interface AliasSerializer {

    public void serialize(SimpleAlias alias)throws Exception;
    public void serialize(EndpointAlias alias)throws Exception ;
    public void serialize(SOAPMessageSecurityAlias alias)throws Exception;
    public void serialize(HTTPTransportSecurityAlias alias)throws Exception;
    public void serialize(WebmethodsAlias alias)throws Exception;
    public void serialize(TransformationAlias alias)throws Exception;

}

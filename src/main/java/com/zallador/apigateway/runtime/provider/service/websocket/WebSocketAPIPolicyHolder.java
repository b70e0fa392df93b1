package com.zallador.apigateway.runtime.provider.service.websocket;

import com.zallador.apigateway.runtime.provider.service.AbstractPolicyHolder;

/**
 * The Class WebSocketAPIPolicyHolder.
 */
public class WebSocketAPIPolicyHolder extends AbstractPolicyHolder
{
    /**
     * apiId is not stored. getIdentifier always returns an empty string and getResourceID always
     * returns null.
     */
    public WebSocketAPIPolicyHolder( String apiId)
    {
    }
    
    /**
     * Gets the identifier.
     *
     * @return the identifier
     */
    @Override
    public String getIdentifier()
    {
        return "";
    }

    /**
     * Gets the resourceID.
     *
     * @return the resourceID
     */
    @Override
    public String getResourceID ()
    {
        return null;
    }

    
}

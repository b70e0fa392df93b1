/*
 * Copies authorization-server settings into a pipeline as flat string entries that OAuth
 * introspection services read. Input can be an AuthorizationServer or an AuthServerAlias. The
 * configurable user held by this bean overrides the server's own user only on the
 * AuthorizationServer path.
 */
package com.zallador.apigateway.is.converter;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.oauth2.AuthorizationServer;
import com.webmethods.core.util.StringUtils;
import com.wm.data.IDataCursor;

/**
 * This converter is primarily used to propagate configurable data
 * to OAuth introspection services
 */
public class OAuthIntrospectionConverter 
{
    public static final String BEAN_NAME = "oauthIntrospectionConverter";
    /**
     * Override user; when it is blank (null, empty or whitespace only), the server's own user is
     * written instead.
     */
    private String user;

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * Objects that are not an AuthorizationServer are ignored, and the pipeline is left unchanged.
     * insertAfter adds new entries and does not overwrite existing keys of the same name.
     */
    public void convertToIData(Object object, IDataCursor pipelineCursor) throws Exception
    {
        if(object instanceof AuthorizationServer)
        {
            AuthorizationServer server = (AuthorizationServer) object;
            pipelineCursor.insertAfter("name", server.getName());
            pipelineCursor.insertAfter("introspection_endpoint", server.getIntrospectionEndpoint());
            pipelineCursor.insertAfter("client_id", server.getClientId());
            pipelineCursor.insertAfter("client_secret", server.getClientSecret());
            // For example, a configured "svc" is written as "user" even when the server names a
            // different user.
            if(StringUtils.isNotBlank(user))
            {
                pipelineCursor.insertAfter("user", user);
            }else
            {
                pipelineCursor.insertAfter("user", server.getUser());
            }
            pipelineCursor.insertAfter("keystoreAlias", server.getKeyStoreAlias());
            pipelineCursor.insertAfter("keyAlias", server.getKeyAlias());
            pipelineCursor.insertAfter("truststoreAlias", server.getTrustStoreAlias());
        }
    }

    /**
     * "name" is always written. The four introspection entries appear only when a remote
     * introspection config exists, and the three SSL entries only when an SSL config exists, so
     * consumers must treat them as optional. The configured override user is not applied here.
     */
    public void convertToIData(AuthServerAlias authServerAlias, IDataCursor pipelineCursor) throws Exception
    {
        pipelineCursor.insertAfter("name", authServerAlias.getName());
        if(authServerAlias.getRemoteIntrospectionConfig() != null) {
            pipelineCursor.insertAfter("introspection_endpoint", authServerAlias.getRemoteIntrospectionConfig().getIntrospectionEndpoint());
            pipelineCursor.insertAfter("client_id", authServerAlias.getRemoteIntrospectionConfig().getClientId());
            pipelineCursor.insertAfter("client_secret", authServerAlias.getRemoteIntrospectionConfig().getClientSecret().getSecret());
            pipelineCursor.insertAfter("user", authServerAlias.getRemoteIntrospectionConfig().getUser());
        }
        if(authServerAlias.getSslConfig() != null) {
            pipelineCursor.insertAfter("keystoreAlias", authServerAlias.getSslConfig().getKeyStoreAlias());
            pipelineCursor.insertAfter("keyAlias", authServerAlias.getSslConfig().getKeyAlias());
            pipelineCursor.insertAfter("truststoreAlias", authServerAlias.getSslConfig().getTrustStoreAlias());
        }
    }
}

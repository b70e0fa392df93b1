/*
 * Alias update request for a service alias, adding the target service name and the user the
 * service runs as.
 */
package com.zallador.apigateway.api.model.deployment.alias;

import com.zallador.apigateway.api.model.alias.AliasType;

/**
 * This class represents an ESBService alias when updating via the API Gateway API methods.
 */
public class ESBServiceAliasUpdateRequest 
extends AliasUpdateRequest 
{

    private String serviceName, runAsUser;

    public ESBServiceAliasUpdateRequest() 
    {
        super();
        // Assigned after super(), so this subclass's alias type replaces whatever the parent
        // constructor sets.
        this.aliasType = AliasType.webmethods;
    }

    public String getServiceName() {
        return serviceName;
    }
    public void setServiceName(String esbServiceName) {
        this.serviceName = esbServiceName;
    }
    public String getRunAsUser() {
        return runAsUser;
    }
    public void setRunAsUser(String runAsUser) {
        this.runAsUser = runAsUser;
    }
}

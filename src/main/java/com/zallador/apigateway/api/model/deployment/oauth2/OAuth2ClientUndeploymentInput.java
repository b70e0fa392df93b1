/*
 * Deployment input that adds, to the inherited basic fields, the client ID of the OAuth2 client to
 * undeploy, stored and returned unchanged.
 */
package com.zallador.apigateway.api.model.deployment.oauth2;

import com.zallador.apigateway.api.model.deployment.AbstractBasicDeploymentInput;

public class OAuth2ClientUndeploymentInput extends AbstractBasicDeploymentInput {
    private String clientID;

    public String getClientID() {
        return clientID;
    }

    public void setClientID(String clientID) {
        this.clientID = clientID;
    }
}

/*
 * Extends the consumer-application update response with a collection of access token request URIs,
 * kept through a plain getter and setter.
 */
package com.zallador.apigateway.api.model.deployment.oauth2;

import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateResponse;

import java.util.Collection;

public class OAuth2ClientDeploymentResponse extends ConsumerApplicationUpdateResponse {

   /**
    * Null until set; no default collection is created, and the setter keeps the caller's
    * collection itself.
    */
   protected Collection<String> accessTokenRequestUri;

   public Collection<String> getAccessTokenRequestUri() {
      return accessTokenRequestUri;
   }

   public void setAccessTokenRequestUri(Collection<String> accessTokenRequestUri) {
      this.accessTokenRequestUri = accessTokenRequestUri;
   }


}

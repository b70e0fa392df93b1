/*
 * Holds the values for deploying an OAuth2 client on top of the inherited consumer-application
 * update fields. These are a client id and name, secret, access token, scope, redirect URIs, a
 * retry limit and a token refresh interval. Each property is a plain field with a getter and
 * setter and no validation. The access token can be reached under two names.
 */
package com.zallador.apigateway.api.model.deployment.oauth2;

import com.zallador.apigateway.api.model.deployment.ConsumerApplicationUpdateInput;

import java.util.List;

public class OAuth2ClientDeploymentInput extends ConsumerApplicationUpdateInput {

   protected String            clientId;
   
   protected String            clientName;

   /**
    * Kept as a String, so no numeric range or format is checked here.
    */
   protected String            accessTokenRetryLimit;

   /**
    * The setter keeps the caller's list itself and the getter hands it back, so later changes to
    * that list show up here; it is null until set.
    */
   protected List<String>      redirectUriList;

   protected String            clientSecret;

   /**
    * Backs two accessor pairs: getAccessToken/setAccessToken and
    * getOauth2AccessToken/setOauth2AccessToken both read and write this one field, so a value set
    * through either pair is seen by both.
    */
   protected String            oauth2AccessToken;

   protected String            serviceName;

   protected String            oauthScope;
   
   /**
    * Boxed, so it stays null until set, where an int would read as 0.
    */
   protected Integer           tokenRefreshInterval;

   public String getClientId() {
      return clientId;
   }

   public void setClientId(String client) {
      this.clientId = client;
   }

   /**
    * Same field as getOauth2AccessToken.
    */
   public String getAccessToken() {
      return oauth2AccessToken;
   }

   public void setAccessToken(String accessToken) {
      this.oauth2AccessToken = accessToken;
   }

   public String getServiceName() {
      return serviceName;
   }

   public void setServiceName(String name) {
      this.serviceName = name;
   }

   public String getClientName() {
      return clientName;
   }
   
   public void setClientName(String clientName) {
      this.clientName = clientName;
   }
   
   public Integer getTokenRefreshInterval() {
      return tokenRefreshInterval;
   }
   
   public void setTokenRefreshInterval(Integer tokenRefreshInterval) {
      this.tokenRefreshInterval = tokenRefreshInterval;
   }

   public String getAccessTokenRetryLimit() {
      return accessTokenRetryLimit;
   }

   public void setAccessTokenRetryLimit(String accessTokenRetryLimit) {
      this.accessTokenRetryLimit = accessTokenRetryLimit;
   }



   
   public List<String> getRedirectUriList() {
      return redirectUriList;
   }

   
   public void setRedirectUriList(List<String> redirectUriList) {
      this.redirectUriList = redirectUriList;
   }

   public String getClientSecret() {
      return clientSecret;
   }

   public void setClientSecret(String clientSecret) {
      this.clientSecret = clientSecret;
   }
   
   public String getOauth2AccessToken() {
      return oauth2AccessToken;
   }

   public void setOauth2AccessToken(String oauth2AccessToken) {
      this.oauth2AccessToken = oauth2AccessToken;
   }

   public String getOauthScope() {
      return oauthScope;
   }

   public void setOauthScope(String oauthScope) {
      this.oauthScope = oauthScope;
   }
   
}

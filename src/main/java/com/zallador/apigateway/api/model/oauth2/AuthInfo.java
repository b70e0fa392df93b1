/*
 * Models the credentials the gateway uses to call an outside service, and turns each kind into an
 * HTTP Authorization header value. Jackson reads the JSON "type" property to pick one of five
 * subclasses and fills each through its builder. Basic and token credentials build the header
 * directly. The refresh-token and client-credentials kinds look up a string-to-string supplier
 * keyed by the auth server alias name, send it a form payload and take "access_token" from its
 * JSON reply. setMaskable and writeSecret pass down to every GatewaySecret that is present, and
 * setAuthServerAlias must run before getAuthHeader on the two token-fetching kinds.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.DefaultSupplierContext;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.alias.SecretsStore;

import io.swagger.annotations.ApiModelProperty;

import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Function;

import org.apache.axiom.om.util.Base64;

/**
 * Class for different authentication methods
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // The "type" value picks the subclass, e.g. {"type":"basic",...} is read as BasicAuth and
        // "client_credentials" as ClientCredentialsAuth.
        @JsonSubTypes.Type(value = AuthInfo.BasicAuth.class, name = "basic"),
        @JsonSubTypes.Type(value = AuthInfo.TokenAuth.class, name = "token"),
        @JsonSubTypes.Type(value = AuthInfo.RefreshTokenAuth.class, name = "refresh_token"),
        @JsonSubTypes.Type(value = AuthInfo.ClientCredentialsAuth.class, name = "client_credentials"),
        @JsonSubTypes.Type(value = AuthInfo.NoAuth.class, name = "none")
})
public abstract class AuthInfo implements Serializable, MaskableEntity {
    // Kept out of JSON and set afterwards through setAuthServerAlias; RefreshTokenAuth and
    // ClientCredentialsAuth read its name in getAuthHeader and throw NullPointerException if it
    // was never set.
    @JsonIgnore
    protected AuthServerAlias authServerAlias;
    // Returns the whole header value including the scheme word, or null when no header should be
    // sent; only BasicAuth uses charsetEncoding.
    @JsonIgnore
    public abstract String getAuthHeader(String charsetEncoding) throws Exception;
    public void setAuthServerAlias(AuthServerAlias authServerAlias) {
        this.authServerAlias = authServerAlias;
    }

    public static class NoAuth extends AuthInfo {
        public NoAuth() {
            super();
        }

        @Override
        public String getAuthHeader(String charsetEncoding) throws Exception {
            // Null tells the caller to send no Authorization header.
            return null;
        }

        /**
         * There is no secret here, so masking and secret storage have nothing to do.
         */
        @Override
        public void setMaskable(Maskable maskable) {

        }

        @Override
        public void writeSecret(SecretsStore.Writer writer) {

        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = BasicAuth.Builder.class)
    public static class BasicAuth extends AuthInfo {

        @ApiModelProperty(name = "username", value = "Username for the basic authentication")
        private final String username;
        @ApiModelProperty(name = "password", value = "Specify base64 encoded password of the corresponding username")
        private final GatewaySecret password;


        public BasicAuth(String username, GatewaySecret password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public GatewaySecret getPassword() {
            return password;
        }

        @Override
        public void setMaskable(Maskable maskable) {
            // password stays null when the JSON omits it, so it is guarded here; getAuthHeader has
            // no such guard.
            if (password != null) {
                password.setMaskable(maskable);
            }
        }

        @Override
        public void writeSecret(SecretsStore.Writer writer) {
            if (password != null) {
                password.writeSecret(writer);
            }
        }

        @Override
        @JsonIgnore
        public String getAuthHeader(String charsetEncoding) throws Exception {
            // For username "user" and secret "pass" the bytes of "user:pass" encode to "Basic
            // dXNlcjpwYXNz"; an unknown charset name makes getBytes throw, which is why the method
            // declares Exception.
            return "Basic " + Base64.encode((username + ":" + password.getSecret()).getBytes(charsetEncoding));
        }

        @JsonPOJOBuilder
        public static class Builder {
            /**
             * Fields left unset stay null and reach the constructor as null.
             */
            private String username;
            private GatewaySecret password;

            public Builder withUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder withPassword(GatewaySecret password) {
                this.password = password;
                return this;
            }

            public BasicAuth build() {
                return new BasicAuth(username, password);
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = TokenAuth.Builder.class)
    public static class TokenAuth extends AuthInfo {

        public TokenAuth(String tokenType, GatewaySecret token) {
            this.tokenType = tokenType;
            this.token = token;
        }

        public String getTokenType() {
            return tokenType;
        }

        public GatewaySecret getToken() {
            return token;
        }

        /**
         * Scheme word placed before the token in the header, e.g. "Bearer".
         */
        @ApiModelProperty(name = "tokenType", value = "Type of token", example = "SSWS/Bearer")
        protected final String tokenType;
        @ApiModelProperty(name = "token", value = "Corresponding token value")
        protected final GatewaySecret token;

        @Override
        public void setMaskable(Maskable maskable) {
            if (this.token != null){
                this.token.setMaskable(maskable);
            }
        }

        @Override
        public void writeSecret(SecretsStore.Writer writer)  {
            if (this.token != null){
                this.token.writeSecret(writer);
            }
        }

        @Override
        @JsonIgnore
        public String getAuthHeader(String charsetEncoding) {
            // For tokenType "Bearer" and secret "abc" this returns "Bearer abc"; the charset
            // argument is not used.
            return tokenType + " " + token.getSecret();
        }

        @JsonPOJOBuilder
        public static abstract class BaseBuilder<T extends TokenAuth> {

            protected String tokenType;
            protected GatewaySecret token;

            public BaseBuilder withTokenType(String tokenType) {
                this.tokenType = tokenType;
                return this;
            }

            public BaseBuilder withToken(GatewaySecret token) {
                this.token = token;
                return this;
            }

            public abstract T build();
        }

        public static class Builder extends TokenAuth.BaseBuilder<TokenAuth> {
            @Override
            public TokenAuth build() {
                return new TokenAuth(tokenType, token);
            }
        }

    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = RefreshTokenAuth.Builder.class)
    public static class RefreshTokenAuth extends TokenAuth {

        protected final String clientId;
        protected final GatewaySecret clientSecret;

        public RefreshTokenAuth(String tokenType, GatewaySecret token, String clientId, GatewaySecret clientSecret) {
            super(tokenType, token);
            this.clientId = clientId;
            this.clientSecret = clientSecret;
        }

        public String getClientId() {
            return clientId;
        }

        public GatewaySecret getClientSecret() {
            return clientSecret;
        }

        @Override
        public void setMaskable(Maskable maskable) {
            super.setMaskable(maskable);
            if (this.clientSecret != null){
                // The client secret gets its own mask handle made from the parent's handle with
                // "_rat_clientSecret" added, e.g. "h1" becomes "h1_rat_clientSecret", with the
                // same base64 flag, so it never shares the token's handle. The lambda reads the
                // parent handle each time it is asked.
                this.clientSecret.setMaskable(() -> new Maskable.MaskHandle(
                        maskable.getMaskHandle().handle + "_rat_clientSecret",
                        maskable.getMaskHandle().isBase64));
            }
        }

        @Override
        public void writeSecret(SecretsStore.Writer writer)  {
            // The inherited call stores the refresh token first, then the client secret follows.
            super.writeSecret(writer);
            if (this.clientSecret != null){
                this.clientSecret.writeSecret(writer);
            }
        }

        @Override
        @JsonIgnore
        public String getAuthHeader(String charsetEncoding) {
            // The supplier is looked up again on every call, and nothing here caches the access
            // token it returns.
            Function<String, String> tokenRefresher = DefaultSupplierContext.getInstance().getSupplier(
                    NonGatewayEntitySupplierType.ACCESS_TOKEN_REFRESHER, authServerAlias.getName(), String.class);
            try {
                // The supplier's reply is parsed as a JSON object. A reply such as
                // {"access_token":"xyz"} with tokenType "Bearer" gives "Bearer xyz". The scheme
                // comes from tokenType, not from the reply, and a missing access_token or
                // unparsable reply gives null.
                Map response = new ObjectMapper().readValue(tokenRefresher.apply(getPayload()), Map.class);
                Object accessToken = response.get("access_token");
                return accessToken == null ? null : tokenType + " " + accessToken;
            } catch (IOException e) {
                //TODO log error message
                e.printStackTrace();
                return null;
            }
        }

        private String getPayload() {
            StringBuilder payload = new StringBuilder();
            // Builds an x-www-form-urlencoded body; String.valueOf turns a null value into the
            // text "null". For clientId "app" and refresh token "r t" the result is
            // "client_id=app&grant_type=refresh_token&refresh_token=r+t", because URLEncoder
            // writes a space as "+".
            payload.append("client_id=").append(URLEncoder.encode(String.valueOf(clientId), StandardCharsets.UTF_8)).append("&grant_type=refresh_token")
                    .append("&refresh_token=").append(URLEncoder.encode(String.valueOf(token.getSecret()), StandardCharsets.UTF_8));
            // client_secret is added only when one is configured, so the body carries no empty
            // value.
            if (clientSecret != null) {
                payload.append("&client_secret=").append(URLEncoder.encode(clientSecret.getSecret(), StandardCharsets.UTF_8));
            }
            return payload.toString();
        }

        /**
         * Adds the client id and secret to the shared token builder for RefreshTokenAuth and its
         * subclasses.
         */
        public static abstract class BaseRefreshTokenAuthBuilder<T extends RefreshTokenAuth> extends BaseBuilder<T> {

            protected String clientId;
            protected GatewaySecret clientSecret;

            public BaseRefreshTokenAuthBuilder withClientId(String clientId) {
                this.clientId = clientId;
                return this;
            }

            public BaseRefreshTokenAuthBuilder withClientSecret(GatewaySecret clientSecret) {
                this.clientSecret = clientSecret;
                return this;
            }
        }

        @JsonPOJOBuilder
        public static class Builder extends BaseRefreshTokenAuthBuilder<RefreshTokenAuth> {
            @Override
            public RefreshTokenAuth build() {
                return new RefreshTokenAuth(tokenType, token, clientId, clientSecret);
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = ClientCredentialsAuth.Builder.class)
    public static class ClientCredentialsAuth extends RefreshTokenAuth {

        private final String scope;

        public ClientCredentialsAuth(String tokenType, String scopes, String clientId, GatewaySecret clientSecret) {
            // token is passed as null; the null checks in the inherited setMaskable and
            // writeSecret then skip it and handle only the client secret.
            super(tokenType, null, clientId, clientSecret);
            this.scope = scopes;
        }

        public String getScope() {
            return scope;
        }

        /**
         * Overridden only to add JsonIgnore, so the always-null token is left out of the JSON.
         */
        @Override
        @JsonIgnore
        public GatewaySecret getToken() {
            return token;
        }

        @Override
        @JsonIgnore
        public String getAuthHeader(String charsetEncoding) {
            // Same flow as RefreshTokenAuth.getAuthHeader, but it uses the fetcher supplier and
            // the client-credentials payload.
            Function<String, String> tokenRefresher = DefaultSupplierContext.getInstance().getSupplier(
                    NonGatewayEntitySupplierType.ACCESS_TOKEN_FETCHER, authServerAlias.getName(), String.class);
            try {
                Map response = new ObjectMapper().readValue(tokenRefresher.apply(getClientCredentialsPayload()), Map.class);
                Object accessToken = response.get("access_token");
                return accessToken == null ? null : tokenType + " " + accessToken;
            } catch (IOException e) {
                //TODO log error message
                e.printStackTrace();
                return null;
            }
        }

        private String getClientCredentialsPayload() {
            StringBuilder payload = new StringBuilder();
            // Unlike the other values, scope is not run through URLEncoder. Each whitespace
            // character becomes "%20", so "read write" is sent as "scope=read%20write", and any
            // other characters pass through unchanged.
            payload.append("client_id=").append(URLEncoder.encode(String.valueOf(clientId), StandardCharsets.UTF_8)).append("&grant_type=client_credentials");
            if (scope != null) {
                payload.append("&scope=").append(scope.replaceAll("\\s", "%20"));
            }
            if (clientSecret != null) {
                payload.append("&client_secret=").append(URLEncoder.encode(clientSecret.getSecret(), StandardCharsets.UTF_8));
            }
            return payload.toString();
        }

        @JsonPOJOBuilder
        public static class Builder extends BaseRefreshTokenAuthBuilder<ClientCredentialsAuth> {
            /**
             * Scope is the one field this builder adds; it is passed to the constructor's scopes
             * parameter.
             */
            private String scope;

            public Builder withScope(String scope) {
                this.scope = scope;
                return this;
            }
            @Override
            public ClientCredentialsAuth build() {
                return new ClientCredentialsAuth(tokenType, scope, clientId, clientSecret);
            }
        }
    }

}

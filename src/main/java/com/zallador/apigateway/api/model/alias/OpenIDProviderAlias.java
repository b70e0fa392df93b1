/*
 * Models an OpenID Connect provider alias as a JSON bean. Jackson fills the endpoint, client and
 * prompt settings, and null fields are left out on output. The client secret arrives and leaves in
 * Base64. saveSecrets decodes it into the secret store under a handle built from the alias id and
 * leaves a mask in the field, and retrieveSecrets reverses that. computeHandles reports the same
 * handle, so all three must build the key the same way. Enum fields are written through their own
 * string forms.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.Api;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.util.Base64;

/**
 * NON_NULL makes Jackson skip null fields, so unset endpoints or enums are absent from the JSON
 * rather than written as null. includeUserinfoClaims is a primitive and is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
@Api(hidden = true)
public class OpenIDProviderAlias extends Alias implements ConfigMapper {

    private static final long serialVersionUID = -6723334011069895523L;

    private String issuer;
    private String authorizationEndpoint;
    private String tokenEndpoint;
    private String userinfoEndpoint;
    private String jwksUri;
    private ArrayList<String> openIDScopes;
    private OpenIDResponseType openIDResponseType;
    private String clientId;
    /**
     * Holds the Base64 form of the secret when received or restored, and the fixed mask after
     * saveSecrets has moved the plain value into the store.
     */
    private String clientSecret;
    private OpenIDPrompt prompt;
    private OpenIDGrantType openIDGrantType;
    private OpenIDDisplayValue openIDDisplayValue;
    private OpenIDTokenEndpointAuthMode openIDTokenEndpointAuthMode;
    private String maxAge;
    private String redirectionEndpointHost;
    private String redirectionEndpointPort;
    private String uiLocales;

    /**
     * Primitive, so it is false when the JSON omits it.
     */
    private boolean includeUserinfoClaims;
    private String trustStoreAlias;

    @Override
    public AliasType getType() {
        return AliasType.openIDProvider;
    }

    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
        if (secretsStoreWriter == null) return;
        // Only a non-null value that the Axiom Base64 check accepts is moved to the store. A value
        // the check rejects stays in the field and nothing is written.
        if (getClientSecret() != null && Base64.isValidBase64Encoding(getClientSecret())) {
            // The handle is the fixed prefix plus the alias id with no separator, e.g. id "42"
            // gives "OPENID_CLIENT_SECRET42". retrieveSecrets and computeHandles must build it the
            // same way.
            String pwdHandle = "OPENID_CLIENT_SECRET" + getId();
            // Decodes the Base64 text to bytes and reads them as UTF-8, so the store gets the
            // plain secret, e.g. "c2VjcmV0" becomes "secret".
            String decodedClientSecret = new String(java.util.Base64.getDecoder().decode(
                    getClientSecret()), "UTF-8");
            secretsStoreWriter.storeSecret(decodedClientSecret, pwdHandle);
            // The mask is set only after storeSecret returns, so if storing throws the field keeps
            // its Base64 value.
            setClientSecret("********************************");
        }
    }

    @Override
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
        if (secretsStoreReader == null) return;
        // A null result means nothing is stored under this alias id's handle, and the field is
        // then masked rather than left with whatever it held.
        String clientSecret = secretsStoreReader.readSecret("OPENID_CLIENT_SECRET" + getId());
        if (clientSecret != null) {
            try {
                // Re-encodes the plain secret as Base64, giving callers the same form saveSecrets
                // accepted, e.g. "secret" back to "c2VjcmV0".
                String encodeString = java.util.Base64.getEncoder().encodeToString(clientSecret.getBytes("UTF-8"));
                setClientSecret(encodeString);
            } catch (UnsupportedEncodingException e) {
                setClientSecret("********************************");
            }
        } else {
            setClientSecret("********************************");
        }
    }

    @Override
    public void serializeProperties(AliasSerializer serializer) {
    }

    @Override
    public void deserializeProperties(AliasDeserializer serializer) {
    }

    public String getRedirectionEndpointHost() {
        return redirectionEndpointHost;
    }

    public void setRedirectionEndpointHost(String redirectionEndpointHost) {
        this.redirectionEndpointHost = redirectionEndpointHost;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getAuthorizationEndpoint() {
        return authorizationEndpoint;
    }

    public void setAuthorizationEndpoint(String authorizationEndpoint) {
        this.authorizationEndpoint = authorizationEndpoint;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public void setTokenEndpoint(String tokenEndpoint) {
        this.tokenEndpoint = tokenEndpoint;
    }

    public String getUserinfoEndpoint() {
        return userinfoEndpoint;
    }

    public void setUserinfoEndpoint(String userinfoEndpoint) {
        this.userinfoEndpoint = userinfoEndpoint;
    }

    public String getJwksUri() {
        return jwksUri;
    }

    public void setJwksUri(String jwksUri) {
        this.jwksUri = jwksUri;
    }

    public OpenIDResponseType getOpenIDResponseType() {
        return openIDResponseType;
    }

    public void setOpenIDResponseType(OpenIDResponseType openIDResponseType) {
        this.openIDResponseType = openIDResponseType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public OpenIDPrompt getPrompt() {
        return prompt;
    }

    public void setPrompt(OpenIDPrompt prompt) {
        this.prompt = prompt;
    }

    public OpenIDGrantType getOpenIDGrantType() {
        // always authorization_code; the stored value is not used
        return OpenIDGrantType.authorization_code;
    }

    public void setOpenIDGrantType(OpenIDGrantType openIDGrantType) {
        this.openIDGrantType = openIDGrantType;
    }

    public OpenIDDisplayValue getOpenIDDisplayValue() {
        return openIDDisplayValue;
    }

    public void setOpenIDDisplayValue(OpenIDDisplayValue openIDDisplayValue) {
        this.openIDDisplayValue = openIDDisplayValue;
    }

    public OpenIDTokenEndpointAuthMode getOpenIDTokenEndpointAuthMode() {
        return openIDTokenEndpointAuthMode;
    }

    public void setOpenIDTokenEndpointAuthMode(OpenIDTokenEndpointAuthMode openIDTokenEndpointAuthMode) {
        this.openIDTokenEndpointAuthMode = openIDTokenEndpointAuthMode;
    }

    public String getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(String maxAge) {
        this.maxAge = maxAge;
    }

    public String getRedirectionEndpointPort() {
        return redirectionEndpointPort;
    }

    public void setRedirectionEndpointPort(String redirectionEndpointPort) {
        this.redirectionEndpointPort = redirectionEndpointPort;
    }

    public String getUiLocales() {
        return uiLocales;
    }

    public void setUiLocales(String uiLocales) {
        this.uiLocales = uiLocales;
    }

    @Override
    @JsonIgnore
    public String getConfigId() {
        return AliasType.openIDProvider.name();
    }

    public ArrayList<String> getOpenIDScopes() {
        return openIDScopes;
    }

    public void setOpenIDScopes(ArrayList<String> openIDScopes) {
        this.openIDScopes = openIDScopes;
    }

    public boolean isIncludeUserinfoClaims() {
        return includeUserinfoClaims;
    }

    public void setIncludeUserinfoClaims(boolean includeUserinfoClaims) {
        this.includeUserinfoClaims = includeUserinfoClaims;
    }

    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    @Override
    public void computeHandles(List<String> passmanHandles) {
        // Adds the handle whether or not a secret was ever stored. The caller's list must be
        // non-null and accept additions.
        passmanHandles.add("OPENID_CLIENT_SECRET" + getId());
    }

}

/*
 * Models a third-party OAuth2 alias: a provider name, endpoint details, auth info, URL metadata
 * and an authorization server. Its secret hooks move secrets between the object and a secrets
 * store. saveSecrets decodes the auth-server client secret from Base64, stores it and leaves a
 * mask on the object; retrieveSecrets encodes the stored value back; cleanSecrets deletes the
 * stored entries. Two store handles are derived from the alias id, one for authInfo and one for
 * the auth server, and computeHandles reports one of them. Metadata and its Builder carry the
 * authorize, access-token and refresh-token URLs.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.oauth2.AuthInfo;
import com.zallador.apigateway.api.model.oauth2.AuthorizationServer;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.axiom.om.util.Base64;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Deprecated
@Api(hidden = true)
public class ThirdPartyOAuth2Alias extends Alias implements ConfigMapper {

    private static final long serialVersionUID = 3897051000934518488L;

    private String providerName;
    private OAuth2Endpoints endpointDetails;
    private AuthInfo authInfo;
    private Metadata metadata;

    @ApiModelProperty(name = "authServer", hidden = true)
    private AuthorizationServer authServer;

    public AuthorizationServer getAuthServer() {
        return authServer;
    }

    public void setAuthServer(AuthorizationServer authServer) {
        this.authServer = authServer;
    }

    public ThirdPartyOAuth2Alias() {}

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public OAuth2Endpoints getEndpointDetails() {
        return endpointDetails;
    }

    public void setEndpointDetails(OAuth2Endpoints endpoints) {
        this.endpointDetails = endpoints;
    }

    public void setAuthInfo(AuthInfo authInfo) {
        this.authInfo = authInfo;
    }

    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public AliasType getType() {
        return AliasType.thirdpartyOAuth2;
    }

    @Override
    public void saveSecrets(SecretsStore.Writer secretsStoreWriter) throws Exception {
        // A null writer makes the whole save a no-op, so neither authInfo nor the auth server is
        // touched.
        if (secretsStoreWriter == null)
            return;

        if (authInfo != null) {
            // Binds authInfo to this alias's own handle before writing, so its secret lands under
            // getPassmanHandle() and not under a handle chosen elsewhere.
            authInfo.setMaskable(() -> new MaskableEntity.Maskable.MaskHandle(getPassmanHandle(), true));
            authInfo.writeSecret(secretsStoreWriter);
        }

        // Only a non-null value that is valid Base64 is stored; a value whose characters fall
        // outside the Base64 alphabet, such as the asterisk mask set below, is skipped, so saving
        // twice does not overwrite the stored secret with the mask.
        if (authServer != null && authServer.getClientSecret() != null
                && Base64.isValidBase64Encoding(authServer.getClientSecret())) {
            String passmanHandle = getAuthServerPassmanHandle();
            String pwd = authServer.getClientSecret();
            // The store receives the decoded text, not the Base64 form; for example a client
            // secret of "YWJj" is stored as "abc".
            String plainText = new String(java.util.Base64.getDecoder().decode(pwd), "UTF-8");
            secretsStoreWriter.storeSecret(plainText, passmanHandle);
            // Overwrites the Base64 value with a fixed mask once it is stored, so the object no
            // longer holds the secret.
            authServer.setClientSecret("********************************");
        }
    }

    @Override
    public void retrieveSecrets(SecretsStore.Reader secretsStoreReader) {
        // A null reader leaves the object as it is.
        if (secretsStoreReader == null)
            return;

        if (authInfo != null) {
            // Only rebinds authInfo to its handle; unlike the auth-server secret, nothing is read
            // back into authInfo here.
            authInfo.setMaskable(() -> new MaskableEntity.Maskable.MaskHandle(getPassmanHandle(), true));
        }

        // Puts back the text that saveSecrets stored under the auth-server handle, Base64 encoded
        // again, replacing the mask.
        if (authServer != null) {
            String secret = secretsStoreReader.readSecret(getAuthServerPassmanHandle());
            authServer.setClientSecret(secret == null ? null
                    : java.util.Base64.getEncoder().encodeToString(secret.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Override
    public void cleanSecrets(SecretsStore.Cleaner secretsStoreCleaner) {
        // A null cleaner removes nothing.
        if (secretsStoreCleaner == null)
            return;

        if (authServer != null) {
            // The auth-server entry is removed only when an auth server is set, while the authInfo
            // handle below is removed in every case.
            secretsStoreCleaner.removeSecret(getAuthServerPassmanHandle());
        }
        secretsStoreCleaner.removeSecret(getPassmanHandle());
    }

    @JsonIgnore
    public String getPassmanHandle() {
        // Joins the string form of getType(), an underscore and the alias id, so each alias of
        // this type gets its own handle.
        return getType() + "_" + getId();
    }

    @JsonIgnore
    private String getAuthServerPassmanHandle() {
        // Separate prefix from getPassmanHandle(), so the auth-server secret and the authInfo
        // secret of one alias never share a store entry.
        return "oauth2_introspectionEndpoint_" + getId();
    }

    /**
     * Both serializer hooks are empty, so this alias adds nothing through them, unlike aliases
     * that pass themselves to the serializer.
     */
    @Override
    public void serializeProperties(AliasSerializer serializer) {}

    @Override
    public void deserializeProperties(AliasDeserializer deserializer) {}

    @Override
    public void updateInternals() {
        // Copies the alias name onto the authorization server so the two stay in step; authServer
        // is dereferenced directly, so it must be set before this is called.
        authServer.setName(getName());
    }

    @Override
    @JsonIgnore
    public String getConfigId() {
        // Returns the enum constant's name, so every instance of this alias shares one config id.
        return AliasType.thirdpartyOAuth2.name();
    }

    /**
     * Holds the three OAuth2 URLs; the two-argument constructor leaves refreshTokenURL null.
     */
    public static class Metadata implements Serializable {
        private static final long serialVersionUID = -6809920907483328664L;

        @ApiModelProperty(name = "authorizeURL", value = "URL to get the approval from the resource owner")
        private String authorizeURL;

        @ApiModelProperty(name = "accessTokenURL", value = "URL to get the access token from the authorization server")
        private String accessTokenURL;

        @ApiModelProperty(name = "refreshTokenURL", value = "URL to get the new access token from the refresh token")
        private String refreshTokenURL;

        public Metadata(String authorizeURL, String accessTokenURL) {
            this.authorizeURL = authorizeURL;
            this.accessTokenURL = accessTokenURL;
        }

        public Metadata(String authorizeURL, String accessTokenURL, String refreshTokenURL) {
            this.authorizeURL = authorizeURL;
            this.accessTokenURL = accessTokenURL;
            this.refreshTokenURL = refreshTokenURL;
        }

        public Metadata() {}

        public String getRefreshTokenURL() {
            return refreshTokenURL;
        }

        public void setRefreshTokenURL(String refreshTokenURL) {
            this.refreshTokenURL = refreshTokenURL;
        }

        public String getAuthorizeURL() {
            return authorizeURL;
        }

        public void setAuthorizeURL(String authorizeURL) {
            this.authorizeURL = authorizeURL;
        }

        public String getAccessTokenURL() {
            return accessTokenURL;
        }

        public void setAccessTokenURL(String accessTokenURL) {
            this.accessTokenURL = accessTokenURL;
        }

        public static class Builder {
            private String authorizeURL;
            private String accessTokenURL;
            private String refreshTokenURL;

            /**
             * A null source yields an empty builder, so build() then gives a Metadata with all
             * three URLs null.
             */
            public Builder(Metadata that) {
                if (that == null)
                    return;

                this.authorizeURL = that.authorizeURL;
                this.accessTokenURL = that.accessTokenURL;
                this.refreshTokenURL = that.refreshTokenURL;
            }

            public Builder() {}

            public Builder withAuthorizeURL(String authorizeURL) {
                this.authorizeURL = authorizeURL;
                return this;
            }

            public Builder withAccessTokenURL(String accessTokenURL) {
                this.accessTokenURL = accessTokenURL;
                return this;
            }

            public Builder withRefreshTokenURL(String refreshTokenURL) {
                this.refreshTokenURL = refreshTokenURL;
                return this;
            }

            public Metadata build() {
                // Always uses the three-argument constructor, so a refresh URL that was never set
                // comes out null.
                return new Metadata(authorizeURL, accessTokenURL, refreshTokenURL);
            }
        }
    }

    @Override
    public void computeHandles(List<String> passmanHandles) {
        // Adds at most one handle: the authInfo handle when authInfo is set, else the auth-server
        // handle when only the auth server is set, else nothing.
        if (authInfo != null) {
            passmanHandles.add(getPassmanHandle());
        } else if (authServer != null) {
            passmanHandles.add(this.getAuthServerPassmanHandle());
        }
    }
}

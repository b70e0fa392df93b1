/*
 * Serves as a template method that turns one alias JSON payload into an AuthServerAlias JSON
 * string during migration. exec expects its first argument to be a sequence holding the alias map
 * at index 0 and the gateway model at index 1, which may supply a password manager. The map is
 * re-serialized and read back as an Alias, and the thirdpartyOAuth2 and openIDProvider types are
 * each rebuilt as an AuthServerAlias. Secrets are read from the password manager before any value
 * is used and written back through it just before the result is serialized. Client secrets are
 * Base64 encoded on the way, with convertToBase64EncodedSecret doing this for the registration
 * auth info.
 */
package com.zallador.apigateway.core.migration.transformation.alias;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.alias.OpenIDProviderAlias;
import com.zallador.apigateway.api.model.alias.ThirdPartyOAuth2Alias;
import com.zallador.apigateway.api.model.oauth2.AuthInfo;
import com.zallador.apigateway.api.model.oauth2.OAuth2Endpoints;
import com.zallador.apigateway.core.manager.helper.PassmanStore;
import com.zallador.apigateway.core.migration.transformation.TemplateAPIGatewayModel;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class Alias102to103Transformation implements TemplateMethodModelEx {
    final String gatewayESIndex = "gateway_default";

    // Replaces the client registration secret of the auth info with its Base64 encoded form
    private void convertToBase64EncodedSecret(ThirdPartyOAuth2Alias oAuth2Alias) throws UnsupportedEncodingException {
        // Builds a fresh auth object instead of editing the old one, so the alias ends up pointing
        // at the new instance. For example, a secret "abc" becomes "YWJj".
        AuthInfo authInfo = oAuth2Alias.getAuthInfo();

        // Only BasicAuth and TokenAuth are rebuilt; any other AuthInfo type is left as it is.
        if (authInfo instanceof AuthInfo.BasicAuth) {
            AuthInfo.BasicAuth basicAuth = (AuthInfo.BasicAuth) authInfo;
            String plainClientRegnSecret = basicAuth.getPassword().getSecret();
            // A null secret is treated as an empty string so that getBytes has a value to work on.
            if (plainClientRegnSecret == null) plainClientRegnSecret = "";
            String base64ClientRegnSecret = Base64.getEncoder().encodeToString(plainClientRegnSecret.getBytes("UTF-8"));
            // The new secret carries a null handle and the encoded value, and the username is
            // copied over unchanged.
            AuthInfo.BasicAuth newAuth =  new AuthInfo.BasicAuth.Builder()
                    .withPassword(new PassmanSecret(null, base64ClientRegnSecret))
                    .withUsername(basicAuth.getUsername()).build();
            // The mask handle is derived from the alias's own passman handle, so the rebuilt auth
            // masks under the same handle as before.
            newAuth.setMaskable(() -> new MaskableEntity.Maskable.MaskHandle(oAuth2Alias.getPassmanHandle(), true));
            oAuth2Alias.setAuthInfo(newAuth);
        } else if (authInfo instanceof AuthInfo.TokenAuth) {
            AuthInfo.TokenAuth tokenAuth = (AuthInfo.TokenAuth) authInfo;
            String plainClientRegnSecret = tokenAuth.getToken().getSecret();
            if (plainClientRegnSecret == null) plainClientRegnSecret = "";
            String base64ClientRegnSecret = Base64.getEncoder().encodeToString(plainClientRegnSecret.getBytes("UTF-8"));
            AuthInfo.TokenAuth newAuth =  new AuthInfo.TokenAuth.Builder()
                    .withToken(new PassmanSecret(null, base64ClientRegnSecret))
                    .withTokenType(tokenAuth.getTokenType()).build();
            newAuth.setMaskable(() -> new MaskableEntity.Maskable.MaskHandle(oAuth2Alias.getPassmanHandle(), true));
            oAuth2Alias.setAuthInfo(newAuth);
        }
    }

    @Override
    public Object exec(List arguments) throws TemplateModelException {
        // Null or empty arguments yield an empty string, not JSON.
        if (CollectionUtils.eitherNullOrEmpty(arguments)) {
            return "";
        }

        // This mapper is used only for reading. Unknown properties are ignored, so fields the
        // Alias model lacks do not stop deserialization. The output is written by the plain mapper
        // created below, so it gets default settings.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        Alias alias=null;
        IPasswordManager passman=null;
        // The first argument must be a SimpleSequence, otherwise the cast throws before any work
        // is done.
        SimpleSequence sequence = (SimpleSequence) arguments.get(0);
        TemplateModel jsonPayload = sequence.get(0);

        if (jsonPayload instanceof DefaultMapAdapter) {
            try {
                // The map goes to JSON and back so that Jackson builds the Alias. The casts chosen
                // by getType below rely on this producing the matching subclass.
                alias = mapper.readValue(mapper.writeValueAsString(((DefaultMapAdapter) jsonPayload).getWrappedObject()), Alias.class);
            } catch (IOException e) {
                throw new TemplateModelException(e);
            }

            TemplateModel apiGwModel = sequence.get(1);
            ObjectMapper objectMapper = new ObjectMapper();
            // If index 1 is not a TemplateAPIGatewayModel, passman stays null and no stored
            // secrets are retrieved.
            if (apiGwModel instanceof TemplateAPIGatewayModel) {
                passman = ((TemplateAPIGatewayModel) apiGwModel).getPasswordManager();
            }
            if (alias.getType() == AliasType.thirdpartyOAuth2) {
                try{
                ThirdPartyOAuth2Alias oAuth2Alias =  (ThirdPartyOAuth2Alias) alias;
                // Fills in the plain secret values so they can be read and encoded below.
                if (passman != null) oAuth2Alias.retrieveSecrets(new PassmanStore.PassmanStoreReader(passman));
                AuthServerAlias authServerAlias = new AuthServerAlias();
                if (oAuth2Alias.getAuthServer() != null) {
                    String plainClientSecret = oAuth2Alias.getAuthServer().getClientSecret();
                    if (plainClientSecret == null) {
                        plainClientSecret = "";
                    }
                    String base64clientSecret = Base64.getEncoder().encodeToString(plainClientSecret.getBytes("UTF-8"));
                    // Overwrites the client secret on the source alias with its encoded form; the
                    // remote introspection config then reads it back from there.
                    oAuth2Alias.getAuthServer().setClientSecret(base64clientSecret);
                    AuthServerAlias.RemoteIntrospectionConfig remoteIntrospectionConfig = new AuthServerAlias.RemoteIntrospectionConfig(oAuth2Alias.getAuthServer().getIntrospectionEndpoint(),
                            oAuth2Alias.getAuthServer().getClientId(), new PassmanSecret(null, oAuth2Alias.getAuthServer().getClientSecret()), oAuth2Alias.getAuthServer().getUser());
                    authServerAlias.setRemoteIntrospectionConfig(remoteIntrospectionConfig);
                }

                // A DCR endpoint is created only when a client registration endpoint exists. Its
                // auth info is encoded first, so the endpoint takes the rebuilt object.
                if (oAuth2Alias.getEndpointDetails() != null && oAuth2Alias.getEndpointDetails().getEndpoint(OAuth2Endpoints.Type.CLIENT_REGISTRATION) != null) {
                    if (oAuth2Alias.getAuthInfo() != null) {
                        convertToBase64EncodedSecret(oAuth2Alias);
                    }
                    AuthServerAlias.DynamicClientRegistrationEndpoint registrationEndpoint = new AuthServerAlias.DynamicClientRegistrationEndpoint(oAuth2Alias.getAuthInfo(),
                            oAuth2Alias.getEndpointDetails().getEndpoint(OAuth2Endpoints.Type.CLIENT_REGISTRATION));
                    authServerAlias.setDcrEndpoint(registrationEndpoint);
                }

                authServerAlias.setMetadata(oAuth2Alias.getMetadata());
                authServerAlias.setProviderName(oAuth2Alias.getProviderName());
                // The SSL config is copied from the key store, key and trust store aliases of the
                // auth server section.
                if(oAuth2Alias.getAuthServer()!=null) {
                    AuthServerAlias.SSLConfig sslConfig = new AuthServerAlias.SSLConfig(oAuth2Alias.getAuthServer().getKeyStoreAlias(), oAuth2Alias.getAuthServer().getKeyAlias(), oAuth2Alias.getAuthServer().getTrustStoreAlias());
                    authServerAlias.setSslConfig(sslConfig);
                }
                authServerAlias.setName(oAuth2Alias.getName());
                // Only the exact name "local" maps to LOCAL_IS; every other name maps to EXTERNAL.
                if(authServerAlias.getName().equals("local")) {
                    authServerAlias.setAuthServerType(AuthServerAlias.AuthServerType.LOCAL_IS);
                }else{
                    authServerAlias.setAuthServerType(AuthServerAlias.AuthServerType.EXTERNAL);
                }
                authServerAlias.setDescription(oAuth2Alias.getDescription());
                    // An existing id is kept, so references to the alias still resolve; a new id
                    // is generated only when none exists.
                    if(alias.getId()==null) {
                        authServerAlias.setId(PGUuidStringGenerator.generate());
                    }else{
                        authServerAlias.setId(alias.getId());
                    }
                // Secrets are stored through the writer before the JSON is produced.
                authServerAlias.saveSecrets(new PassmanStore.PassmanStoreWriter(passman));
                return objectMapper.writeValueAsString(authServerAlias);
                }catch (Exception e){
                    throw new TemplateModelException(e);
                }
            }else if(alias.getType() == AliasType.openIDProvider){
                OpenIDProviderAlias openIDProviderAlias = (OpenIDProviderAlias) alias;
                if(passman!=null) openIDProviderAlias.retrieveSecrets(new PassmanStore.PassmanStoreReader(passman));
                AuthServerAlias authServerAlias=new AuthServerAlias();

                // Issuer, JWKS URI and trust store alias together form a local introspection
                // config.
                AuthServerAlias.LocalIntrospectionConfig.Builder builder = new AuthServerAlias.LocalIntrospectionConfig.Builder();
                builder.withIssuer(openIDProviderAlias.getIssuer());
                builder.withJwksuri(openIDProviderAlias.getJwksUri());
                builder.withTrustStoreAlias(openIDProviderAlias.getTrustStoreAlias());
                authServerAlias.setLocalIntrospectionConfig(builder.build());

                // Only the authorization and token endpoints carry over into the metadata.
                ThirdPartyOAuth2Alias.Metadata metadata = new ThirdPartyOAuth2Alias.Metadata(openIDProviderAlias.getAuthorizationEndpoint(),openIDProviderAlias.getTokenEndpoint());
                authServerAlias.setMetadata(metadata);
                if(openIDProviderAlias.getOpenIDScopes()!=null) {
                    // Each scope string is used for both Scope fields; for example
                    // {"openid","email"} becomes Scope("openid","openid") and
                    // Scope("email","email").
                    authServerAlias.setScopes((Set) openIDProviderAlias.getOpenIDScopes().stream().map(s -> new AuthServerAlias.Scope(s, s)).collect(Collectors.toSet()));
                }
                // The suffix is added without a space before it; for example "myProvider" becomes
                // "myProvider- OpenId".
                authServerAlias.setName(openIDProviderAlias.getName()+"- OpenId");
                authServerAlias.setDescription(openIDProviderAlias.getDescription());
                if(alias.getId()==null) {
                    authServerAlias.setId(PGUuidStringGenerator.generate());
                }else{
                    authServerAlias.setId(alias.getId());
                }
                try {
                    authServerAlias.saveSecrets(new PassmanStore.PassmanStoreWriter(passman));
                    return objectMapper.writeValueAsString(authServerAlias);
                }catch(Exception e){
                    throw new TemplateModelException(e);
                }
            }
        }
        // For other alias types this returns the deserialized Alias object itself; when index 0 is
        // not a map, alias is still null here.
        return alias;
    }
}

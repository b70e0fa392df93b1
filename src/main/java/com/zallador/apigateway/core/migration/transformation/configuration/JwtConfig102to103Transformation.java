/*
 * Copies JWT settings from a configuration payload into auth server aliases. It is called from a
 * FreeMarker template with one sequence holding the payload, the gateway model, a configuration id
 * and a transformation mode. The id picks the path: "jsonWebToken" fills the single alias with id
 * "local" from issuer, key store, key alias, expiry, audience and algorithm, while
 * "externalJWTConfig" makes one alias per certificate mapping. In MIGRATION mode values are read
 * from the payload's "properties" map and aliases are written straight through the data store
 * client taken from the gateway model; in REST mode they go through the "aliasManager" bean. Both
 * handled paths return the whole input payload as JSON.
 */
package com.zallador.apigateway.core.migration.transformation.configuration;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.jwt.CertificateMapping;
import com.zallador.apigateway.api.model.jwt.ThirdPartyJWTConfiguration;
import com.zallador.apigateway.core.datastore.IDataStoreClient;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.migration.transformation.IAssetTransformer;
import com.zallador.apigateway.core.migration.transformation.TemplateAPIGatewayModel;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.SimpleSequence;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Migration util to convert Jwt Configuration details from ES to alias repository in 103
 */
public class JwtConfig102to103Transformation implements TemplateMethodModelEx {

    private static Logger logger = Logger.getLogger(JwtConfig102to103Transformation.class);

    /**
     * Index used for every direct alias read and write; together with the "aliases" type and an id
     * it locates the alias document.
     */
    final String gatewayESIndex = "gateway_default";
    /**
     * Serves as both id and name of the gateway's own auth server alias, so repeated runs load and
     * overwrite the same document.
     */
    private final String LOCAL = "local";

    /**
     * Convert the Jwt configurations and populate them in the alias repository
     * Supports both REST and MIGRATION modes of Configuration transformation
     *
     * @param arguments list of arguments(JSONPayload,API Gateway model,configuration id,transformation mode) passed by Freemarker
     * @return String the original payload as json
     * @throws TemplateModelException
     */
    @Override
    public Object exec(List arguments) throws TemplateModelException {

        logger.info("JwtConfig102to103Transformation migration started");

        if (CollectionUtils.eitherNullOrEmpty(arguments)) {  //Should consist a payload to transform.
            return "";
        }

        // Output is indented, unknown properties are ignored when converting the third-party
        // section, and null fields are left out of the stored alias JSON.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        IDataStoreClient esClient = null;
        // The four inputs arrive as one FreeMarker sequence in the first argument, in the order
        // payload, gateway model, configuration id, mode.
        SimpleSequence ss = (SimpleSequence) arguments.get(0);

        // A payload that is not a wrapped map skips all work and falls through to the empty-string
        // return at the end.
        TemplateModel jsonPayload = ss.get(0);
        if (jsonPayload instanceof DefaultMapAdapter) {

            TemplateModel apiGwModel = ss.get(1);
            String configId = ss.get(2).toString();
            // This runs outside the try block, so a mode name that matches no enum constant throws
            // IllegalArgumentException directly rather than a TemplateModelException.
            IAssetTransformer.AssetTransformationMode mode = IAssetTransformer.AssetTransformationMode.valueOf(ss.get(3).toString());
            Map payload = (Map) ((DefaultMapAdapter) jsonPayload).getWrappedObject();
            if (mode == IAssetTransformer.AssetTransformationMode.MIGRATION) {  //For MIGRATION the configuration values are nested under "properties"
                // The returned JSON still uses the whole document; only the values read below come
                // from the nested map.
                payload = (Map) ((Map) ((DefaultMapAdapter) jsonPayload).getWrappedObject()).get("properties");
            }

            if (apiGwModel instanceof TemplateAPIGatewayModel) {
                esClient = ((TemplateAPIGatewayModel) apiGwModel).getEsClient();
            }
            try {
                logger.info("Configuration id is " + configId);
                if ("jsonWebToken".equals(configId)) {
                    // Loading the stored alias first keeps any of its fields that are not set
                    // below, while the introspection, SSL and token generator configs are each
                    // replaced as a whole.
                    AuthServerAlias local = esClient.getDocument(gatewayESIndex, "aliases", LOCAL, AuthServerAlias.class);
                    // First run with no stored alias: build a LOCAL_IS alias with a fixed id, name
                    // and description.
                    if (local == null) {
                        local = new AuthServerAlias();
                        local.setId(LOCAL);
                        local.setName(LOCAL);
                        local.setAuthServerType(AuthServerAlias.AuthServerType.LOCAL_IS);
                        local.setDescription("API Gateway as an Authorization server.");
                    }
                    AuthServerAlias.LocalIntrospectionConfig.Builder localIntrobuilder = new AuthServerAlias.LocalIntrospectionConfig.Builder();
                    localIntrobuilder.withIssuer((payload.get("issuer").toString()));
                    local.setLocalIntrospectionConfig(localIntrobuilder.build());
                    AuthServerAlias.SSLConfig.Builder sslBuilder = new AuthServerAlias.SSLConfig.Builder();
                    sslBuilder.withKeyStoreAlias(payload.get("keyStore").toString());
                    sslBuilder.withKeyAlias(payload.get("keyAlias").toString());
                    local.setSslConfig(sslBuilder.build());
                    AuthServerAlias.TokenGeneratorConfig.Builder tokenGenBuilder = new AuthServerAlias.TokenGeneratorConfig.Builder();
                    // Expiry is parsed from its string form, so 3600 or "3600" both give 3600L; a
                    // non-numeric value throws NumberFormatException and a missing key a
                    // NullPointerException, both wrapped at the catch below.
                    tokenGenBuilder.withExpiry(Long.valueOf(payload.get("expiry").toString()));
                    tokenGenBuilder.withAudience(payload.get("audience").toString());
                    tokenGenBuilder.withAlgorithm(payload.get("algorithm").toString());
                    local.setTokenGeneratorConfig(tokenGenBuilder.build());
                    // MIGRATION writes the serialized alias straight into the index under id
                    // "local"; REST updates it through the alias manager instead.
                    if (mode == IAssetTransformer.AssetTransformationMode.MIGRATION) {
                        esClient.createDocument(gatewayESIndex, "aliases", LOCAL, mapper.writeValueAsString(local), false);
                    } else {
                        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
                        aliasManager.updateAlias(local);
                    }
                    // Returns the original payload, including any "properties" wrapper, not the
                    // alias.
                    return mapper.writeValueAsString(((DefaultMapAdapter) jsonPayload).getWrappedObject());

                } else if ("externalJWTConfig".equals(configId)) {
                    // Fields of the "thirdPartyJWTConfiguration" object that the model class lacks
                    // are dropped because of the mapper setting above.
                    ThirdPartyJWTConfiguration thirdPartyJWTConfiguration =
                            mapper.convertValue(payload.get("thirdPartyJWTConfiguration"), ThirdPartyJWTConfiguration.class);
                    for (CertificateMapping certificateMapping : thirdPartyJWTConfiguration.getCertificateMappings()) {
                        AuthServerAlias.LocalIntrospectionConfig.Builder localIntrobuilder = new AuthServerAlias.LocalIntrospectionConfig.Builder();
                        localIntrobuilder.withIssuer((certificateMapping.getIssuer()));
                        localIntrobuilder.withCertificateAlias(certificateMapping.getCertificateAlias());
                        localIntrobuilder.withTrustStoreAlias(certificateMapping.getTrustStoreAlias());
                        localIntrobuilder.withJwksuri(certificateMapping.getJwksuri());
                        localIntrobuilder.withDescription(certificateMapping.getDescription());

                        // Each mapping starts as a new alias named after its issuer with a freshly
                        // generated id, so every MIGRATION run adds a new document per mapping.
                        AuthServerAlias authServerAlias = new AuthServerAlias();
                        authServerAlias.setLocalIntrospectionConfig(localIntrobuilder.build());
                        authServerAlias.setName(certificateMapping.getIssuer());
                        authServerAlias.setDescription(certificateMapping.getDescription());
                        authServerAlias.setId(PGUuidStringGenerator.generate());
                        if (mode == IAssetTransformer.AssetTransformationMode.MIGRATION) {
                            esClient.createDocument(gatewayESIndex, "aliases", authServerAlias.getId(), mapper.writeValueAsString(authServerAlias), false);
                        } else {
                            AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
                            // In REST mode, look for an existing auth server alias whose
                            // introspection issuer equals this mapping's issuer; the first match
                            // is reused.
                            for (Alias alias : aliasManager.getAliases()) {
                                if (alias.getType() != AliasType.authServerAlias) {
                                    continue;
                                }
                                AuthServerAlias existingAlias = (AuthServerAlias) alias;
                                // Requires a non-null issuer on the mapping. Auth server aliases
                                // without an introspection config are skipped.
                                if (existingAlias.getLocalIntrospectionConfig() == null) {
                                    continue;
                                }
                                if (certificateMapping.getIssuer().equals(existingAlias.getLocalIntrospectionConfig().getIssuer())) {
                                    // The reused alias keeps its own id, name and description;
                                    // only its introspection config is replaced by the one built
                                    // from the mapping.
                                    authServerAlias = existingAlias;
                                    authServerAlias.setLocalIntrospectionConfig(localIntrobuilder.build());
                                    break;
                                }
                            }
                            // Called whether or not a match was found, so a reused alias is passed
                            // with its existing id and a new one with its generated id.
                            aliasManager.createAlias(authServerAlias);
                        }
                    }
                    logger.info("JwtConfig102to103Transformation migration completed");
                    // Any configuration id other than the two handled falls out of the try block
                    // and ends at the empty-string return.
                    return mapper.writeValueAsString(((DefaultMapAdapter) jsonPayload).getWrappedObject());
                }
            } catch (Exception e) {
                // Any failure in either branch, including data store, alias manager and JSON
                // errors, reaches the template as a TemplateModelException.
                throw new TemplateModelException(e);
            }
        }
        return "";
    }
}

/*
 * Signs gateway-issued JWTs with the "local" authorization-server alias, publishes that alias's
 * public key and endpoints, and resolves verification keys for incoming tokens. generateJWT checks
 * the application, builds claims from the caller's map plus issuer, times, audience and expiry,
 * and signs with the RSA private key from the alias's keystore. getJWKSMetadata publishes the
 * matching public key with the same key alias as kid, so verifiers can pair it with tokens.
 * getJWTConfiguration and buildEndpoint derive token and JWKS URLs from load balancer settings or
 * gateway ports. getCertificate fills the shared DefaultJWKSPublicKeyMap cache lazily on a miss.
 */
package com.zallador.apigateway.is.jwt;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.Requirement;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.jwt.JWTConfiguration;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.security.JWKSPublicKeyMap;
import com.zallador.apigateway.is.internalapi.jwt.GetJWTService;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.common.IAssetManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.security.keystore.ISKeyStoreManager;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

import org.apache.commons.lang.StringUtils;

public final class JsonWebTokenHelper {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(JsonWebTokenHelper.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

    private static final String JWT_CONFIGURATION_IS_EMPTY = "JWT configuration is empty";

    /**
     * Message key shared by every "configuration empty" failure in this class.
     */
    private static final String JWT_CONFIG_EMPTY_LOG_MESSAGE = "0150.0018";

    private JsonWebTokenHelper() {
    }

    /**
     * Shared cache used by getCertificate and removePublicKeys; its data lives in
     * DefaultJWKSPublicKeyMap's static map.
     */
    private static JWKSPublicKeyMap publicKeyMap = new DefaultJWKSPublicKeyMap();

    /**
     * A null or empty app_id gives a token with no app_id claim and no application audience.
     */
    public static String generateJWT(String app_id) throws ServiceException {
        HashMap<String, Object> claimsMap = new HashMap<String, Object>();
        if (StringUtils.isNotEmpty(app_id)) {
            claimsMap.put("app_id", app_id);
        }
        return generateJWT(claimsMap);
    }

    public static String generateJWT(HashMap<String, Object> claimsMap) throws ServiceException {
        List<String> audienceList = new ArrayList<String>();
        if (claimsMap != null) {
            Object appID = claimsMap.get("app_id");
            // app_id must name an existing application; the BadRequestException is thrown before
            // the try, so it reaches the caller unwrapped. A valid ID becomes the first audience
            // entry.
            if (appID != null) {
                IApplicationManager appManager = (IApplicationManager) BeanConfigUtil.getInstance().getBean("applicationManager");
                Application application = appManager.getApplication((String) appID);
                if (application == null) {
                    String errMessage = LOG_RES.newMessage("0150.0016", new Object[]{appID}).getMessage();
                    LOG_RES.logger().traceString(errMessage);
                    throw new BadRequestException(errMessage);
                }
                audienceList.add((String) claimsMap.get("app_id"));
            }
        }
        try {
            AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            AuthServerAlias localJWT = (AuthServerAlias) aliasManager.getAlias("local");
            // A missing introspection config or a blank issuer fails here. Any other failure in
            // this block, such as a missing alias or token generator config, reaches the caller as
            // a ServiceException through the catch below.
            if (localJWT.getLocalIntrospectionConfig() == null) {
                throw new ServiceException(LOG_RES.newMessage(JWT_CONFIG_EMPTY_LOG_MESSAGE).getMessage());
            }
            if (StringUtils.isBlank(localJWT.getLocalIntrospectionConfig().getIssuer())) {
                LOG_RES.logger().traceString(JWT_CONFIGURATION_IS_EMPTY);
                throw new ServiceException(LOG_RES.newMessage(JWT_CONFIG_EMPTY_LOG_MESSAGE).getMessage());
            }
            // The subject is the current server user, and nbf and iat are both the moment of
            // issue.
            JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                    .subject(InvokeState.getCurrentUser().getName())
                    .issuer(localJWT.getLocalIntrospectionConfig().getIssuer())
                    .notBeforeTime(new Date())
                    .issueTime(new Date());
            if (claimsMap != null) {
                // Each non-null entry, including app_id and id_token, is copied as a claim and can
                // replace sub, iss, nbf or iat set above. Expiry and a non-empty audience are set
                // after this loop, so they win over exp or aud entries in the map.
                for (Map.Entry<String, Object> entrySet : claimsMap.entrySet()) {
                    Object value = entrySet.getValue();
                    if (value != null) {
                        builder.claim(entrySet.getKey(), value);
                    }
                }
            }
            Date expiry;
            Date now = new Date();
            if (claimsMap != null) {
                Object idToken = claimsMap.get("id_token");
                // When an id_token is given, the new token expires together with it; a malformed
                // token makes parse throw, and that is wrapped in ServiceException.
                if (idToken != null) {
                    SignedJWT signedJWT = SignedJWT.parse((String) idToken);
                    expiry = signedJWT.getJWTClaimsSet().getExpirationTime();
                } else {
                    // Otherwise expiry comes from the configured value, counted from now.
                    expiry = GetJWTService.getExpiryDateFromJwtConfig(now, localJWT.getTokenGeneratorConfig().getExpiry());
                }
            } else {
                expiry = GetJWTService.getExpiryDateFromJwtConfig(now, localJWT.getTokenGeneratorConfig().getExpiry());
            }
            // Example: app_id "a1" with configured audience "gw" gives aud ["a1","gw"]; with
            // neither, this code sets no audience.
            if (StringUtils.isNotBlank(localJWT.getTokenGeneratorConfig().getAudience())) {
                audienceList.add(localJWT.getTokenGeneratorConfig().getAudience());
            }
            if (!audienceList.isEmpty()) {
                builder.audience(audienceList);
            }
            builder.expirationTime(expiry);

            JWTClaimsSet claimsSet = builder.build();
            JWSAlgorithm algorithm = new JWSAlgorithm(localJWT.getTokenGeneratorConfig().getAlgorithm(), Requirement.REQUIRED);
            // kid is the key alias, the same value getJWKSMetadata publishes as kid.
            JWSHeader jwsHeader = new JWSHeader.Builder(algorithm).keyID(localJWT.getSslConfig().getKeyAlias()).build();
            PrivateKey privateKey = ISKeyStoreManager.getInstance().getPrivateKeyEntry(localJWT.getSslConfig().getKeyStoreAlias(), localJWT.getSslConfig().getKeyAlias())
                    .getPrivateKey();
            SignedJWT signedJWT = new SignedJWT(jwsHeader, claimsSet);
            // RSASSASigner needs an RSA private key, and the configured algorithm must be one it
            // supports, or sign throws; that exception is wrapped below.
            JWSSigner signer = new RSASSASigner(privateKey);
            signedJWT.sign(signer);
            return signedJWT.serialize();
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    public static JSONObject getJWKSMetadata() throws Exception {
        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        AuthServerAlias localJWT = (AuthServerAlias) aliasManager.getAlias("local");
        if (localJWT.getLocalIntrospectionConfig() == null) {
            LOG_RES.logger().traceString(JWT_CONFIGURATION_IS_EMPTY);
            throw new ServiceException(LOG_RES.newMessage(JWT_CONFIG_EMPTY_LOG_MESSAGE).getMessage());
        }

        String issuer = localJWT.getLocalIntrospectionConfig().getIssuer();
        if (StringUtils.isEmpty(issuer)) {
            LOG_RES.logger().traceString("JWT configuration issuer is empty");
            throw new ServiceException(LOG_RES.newMessage(JWT_CONFIG_EMPTY_LOG_MESSAGE).getMessage());
        }

        String keyStore = localJWT.getSslConfig().getKeyStoreAlias();
        String keyAlias = localJWT.getSslConfig().getKeyAlias();
        // Fails only when both values are empty; if just one is set, the keystore lookup goes
        // ahead and any error comes from there.
        if (StringUtils.isEmpty(keyStore) && StringUtils.isEmpty(keyAlias)) {
            LOG_RES.logger().traceString("JWT configuration keystore and keyalias are empty");
            throw new ServiceException(LOG_RES.newMessage(JWT_CONFIG_EMPTY_LOG_MESSAGE).getMessage());
        }

        PublicKey publicKey = ISKeyStoreManager.getInstance().getPrivateKeyEntry(keyStore, keyAlias)
                .getCertificate().getPublicKey();
        Algorithm algorithm = new Algorithm(publicKey.getAlgorithm(), Requirement.REQUIRED);
        // The cast needs an RSA certificate key, and keyID matches the kid that generateJWT puts
        // in token headers.
        RSAKey rsaKey = new RSAKey.Builder((RSAPublicKey) publicKey)
                .keyUse(KeyUse.SIGNATURE)
                .algorithm(algorithm)
                .keyID(keyAlias)
                .build();
        // RSAKey.toString gives the JSON of the public parameters, which is parsed back into a
        // JSONObject.
        String jwksMetadata = rsaKey.toString();
        JSONParser jsonParser = new JSONParser();
        return (JSONObject) jsonParser.parse(jwksMetadata);
    }

    /**
     * Retrieves the JWT token config defined in the JWT alias.
     *
     * @return Returns the {@link JWTConfiguration} instance created from the JWT config of JWT alias.
     * @throws Exception Whenever an error occurs while retrieving the JWT config
     */
    public static JWTConfiguration getJWTConfiguration() throws Exception {

        AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        AuthServerAlias localJWT = (AuthServerAlias) aliasManager.getAlias("local");
        AuthServerAlias.LocalIntrospectionConfig jwtConfig = localJWT.getLocalIntrospectionConfig();
        if (jwtConfig == null) {
            LOG_RES.logger().traceString(JWT_CONFIGURATION_IS_EMPTY);
            throw new ServiceException(LOG_RES.newMessage(JWT_CONFIG_EMPTY_LOG_MESSAGE).getMessage());
        }

        String issuer = jwtConfig.getIssuer();
        if (StringUtils.isEmpty(issuer)) {
            LOG_RES.logger().traceString("JWT configuration issuer is empty");
            throw new ServiceException(LOG_RES.newMessage(JWT_CONFIG_EMPTY_LOG_MESSAGE).getMessage());
        }
        JWTConfiguration jwtConfiguration = new JWTConfiguration();
        if (StringUtils.isNotEmpty(issuer)) {
            jwtConfiguration.setIssuer(issuer);
        }

        List<String> jwtTokenEndpointList = new ArrayList<>();
        List<String> jwksEndpointList = new ArrayList<>();
        for (String endpoint : buildEndpoint()) {
            jwtTokenEndpointList.add(endpoint + "rest/pub/apigateway/jwt/getJsonWebToken");
            jwksEndpointList.add(endpoint + "rest/pub/apigateway/jwt/certs");
        }

        if (!jwksEndpointList.isEmpty()) {
            jwtConfiguration.setTokenEndpoint(jwtTokenEndpointList);
        }
        if (!jwksEndpointList.isEmpty()) {
            jwtConfiguration.setJwksUri(jwksEndpointList);
        }

        AuthServerAlias.TokenGeneratorConfig tokenGeneratorConfig = localJWT.getTokenGeneratorConfig();

        // Without a token generator config, the algorithm and expiry are left unset.
        if (tokenGeneratorConfig == null) {
            return jwtConfiguration;
        }
        String algorithm = tokenGeneratorConfig.getAlgorithm();
        if (StringUtils.isNotEmpty(algorithm)) {
            jwtConfiguration.setAlgorithm(Collections.singletonList(algorithm));
        }
        jwtConfiguration.setExpiry(tokenGeneratorConfig.getExpiry());
        return jwtConfiguration;
    }

    public static List<String> buildEndpoint() throws Exception {
        // If the property is absent or holds any value other than "true" (in any case), it reads
        // as false and both HTTP and HTTPS endpoints are listed.
        boolean isHTTPSRequire = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended", "pg_JWT_isHTTPS"));
        List<String> endponintList = new ArrayList<String>();
        IAssetManager mgr = (IAssetManager) BeanConfigUtil.getInstance().getBean("isAssetManager");
        if (!isHTTPSRequire) {
            String[] httpsEndpoint = CommonUtils.getLoadBalancer("httpsUrls");
            String[] httpEndpoint = CommonUtils.getLoadBalancer("httpUrls");
            // HTTP URLs come before HTTPS. Gateway ports from the asset manager are used only when
            // no load balancer URL is configured at all.
            addToTokenIssuerList(endponintList, httpEndpoint);
            addToTokenIssuerList(endponintList, httpsEndpoint);
            if (endponintList.isEmpty()) {
                endponintList.addAll(mgr.getGatewayEndpointPorts("http"));
                endponintList.addAll(mgr.getGatewayEndpointPorts("https"));
            }
        } else {
            // HTTPS-only mode: load balancer HTTPS URLs, or else the gateway's HTTPS ports.
            String[] httpsEndpoint = CommonUtils.getLoadBalancer("httpsUrls");
            addToTokenIssuerList(endponintList, httpsEndpoint);
            if (endponintList.isEmpty()) {
                endponintList.addAll(mgr.getGatewayEndpointPorts("https"));
            }
        }
        return endponintList;
    }

    private static void addToTokenIssuerList(List<String> endpointList, String[] httpEndpoint) {
        // A null or empty array adds nothing, and duplicates are kept.
        if (httpEndpoint != null && httpEndpoint.length > 0) {
            for (String endpoint : httpEndpoint) {
                endpointList.add(endpoint);
            }
        }
    }

    public static String getCertificate(AuthServerAlias alias, String issuer, String jwksUri, String kid) {
        String certificate = publicKeyMap.getCertificate(issuer, kid);
        // Only a miss triggers a JWKS fetch, so a cached kid costs no HTTP call.
        if (StringUtils.isEmpty(certificate)) {
            try {
                // A failed fetch is only logged, and the truststore step still runs.
                publicKeyMap.loadPublicKeys(jwksUri, issuer);
            } catch (Exception e) {
                LOG_RES.logger().debugString(() ->
                        "Exception occurred while loading certificates from jwksuri: "
                                + jwksUri + " issuer: " + issuer + " " + e.getMessage());
            }
            // Runs after the JWKS load because loadPublicKeys replaces the issuer's map while
            // addPublicKey merges into it; in the other order the truststore key would be dropped.
            try {
                if (alias != null && alias.getLocalIntrospectionConfig() != null) {
                    publicKeyMap.addPublicKey(issuer,
                            alias.getLocalIntrospectionConfig().getTrustStoreAlias(),
                            alias.getLocalIntrospectionConfig().getCertificateAlias()
                    );
                }
            } catch (Exception e) {
                LOG_RES.logger().debugString(() -> "Exception occured while loading certificate from truststore for alias " + alias);
            }
        }
        String certificateAfterLoad = publicKeyMap.getCertificate(issuer, kid);
        // If the kid is still unknown, the truststore key is returned; the result is null when
        // neither is present.
        if (StringUtils.isEmpty(certificateAfterLoad)) {
            return publicKeyMap.getCertificate(issuer, DefaultJWKSPublicKeyMap.SYS_USER_SUPPLIED_CERT);
        }
        return certificateAfterLoad;
    }

    public static void removePublicKeys(String issuer) {
        publicKeyMap.removePublicKeys(issuer);
    }

    public static ConcurrentHashMap<String, HashMap<String, String>> getJwksPublicKeyMap() {
        return DefaultJWKSPublicKeyMap.getJwksPublicKeyMap();
    }

    public static void setJwksPublicKeyMap(ConcurrentHashMap<String, HashMap<String, String>> jwksPublicKeyMap) {
        // Also replaces the cache seen through publicKeyMap, since DefaultJWKSPublicKeyMap reads
        // its static field on each call.
        DefaultJWKSPublicKeyMap.setJwksPublicKeyMap(jwksPublicKeyMap);
    }

    public static JWKSPublicKeyMap getPublicKeyMap() {
        return publicKeyMap;
    }
}

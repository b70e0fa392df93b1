/*
 * Caches JSON Web Keys per issuer in one static map from issuer to a map of key ID to that key's
 * JSON text, and every instance shares it. loadPublicKeys fetches a JWKS document through the
 * gateway client service and replaces the issuer's whole entry. addPublicKey merges one truststore
 * certificate into that entry under the fixed key ID SYS_USER_SUPPLIED_CERT. getCertificate only
 * reads. Inner maps are never edited after they are stored, so a reader holding one sees a fixed
 * snapshot.
 */
package com.zallador.apigateway.is.jwt;

import com.nimbusds.jose.Algorithm;
import com.nimbusds.jose.Requirement;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.zallador.apigateway.core.security.JWKSPublicKeyMap;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.Utils;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;

import java.io.IOException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class DefaultJWKSPublicKeyMap implements JWKSPublicKeyMap {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(DefaultJWKSPublicKeyMap.class,
            ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Key ID under which addPublicKey stores the truststore certificate, so a caller can look it
     * up as a fallback when a token's kid is not found.
     */
    public static final String SYS_USER_SUPPLIED_CERT = "$sys-user-supplied-cert";

    /**
     * Static, so all instances and the setter below share one cache; each value is replaced whole,
     * never edited in place.
     */
    private static ConcurrentHashMap<String, HashMap<String, String>> jwksPublicKeyMap = new ConcurrentHashMap<>();

    public DefaultJWKSPublicKeyMap() {
    }

    @Override
    public void removePublicKeys(String issuer) {

        // A null or blank issuer is ignored, which also avoids the NullPointerException
        // ConcurrentHashMap throws for a null key.
        if (StringUtils.isBlank(issuer)) {
            return;
        }
        jwksPublicKeyMap.remove(issuer);
    }

    @Override
    public void loadPublicKeys(String jwksUri, String issuer) throws Exception {

        // A blank URI leaves the cache unchanged.
        if (StringUtils.isBlank(jwksUri)) {
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");

        // Asks for the body as raw bytes, which getJSONResponseContent later reads from
        // body/bytes.
        Object[][] inputs = {{"url", jwksUri}, {"method", "get"}, {"loadAs", "bytes"}, {"invokingClient", "apigateway"}, {"headers", new IDataMap(headers).getIData()}};
        IData request = IDataFactory.create(inputs);
        IData response = CommonUtils.invokeISServiceRuntime("apigateway", "gatewayClient", request);
        IDataMap responseMap = new IDataMap(response);
        String statusStr = (String) responseMap.getNested(new Object[]{"header", "status"});
        // A non-numeric status makes parseInt throw to the caller; any status outside 200–299,
        // e.g. 404 or 304, returns and keeps the issuer's existing keys.
        int status = Integer.parseInt(statusStr);
        if (status < 200 || status > 299) {
            return;
        }

        IData idPKeys = DefaultJWKSPublicKeyMap.getJSONResponseContent(response);
        IDataMap idPKeyMap = new IDataMap(idPKeys);
        IData[] keys = idPKeyMap.getAsIDataArray("keys");
        // With no keys array, or an empty one, the old entry is kept rather than replaced by an
        // empty map.
        if (keys == null || keys.length == 0) {
            return;
        }

        JSONCoder jcoder = new JSONCoder();
        HashMap<String, String> localMap = new HashMap<>();
        // Each key is re-encoded whole as JSON and stored by its kid; if two keys share a kid, the
        // later one wins.
        for (IData key : keys) {
            IDataMap keyMap = new IDataMap(key);
            String kid = keyMap.getAsNonEmptyString("kid");
            String jwk = new String(jcoder.encodeToBytes(Values.use(key)), Utils.getAPIGatewayCharsetEncoding());
            localMap.put(kid, jwk);
        }

        // Replaces the issuer's map in one step, which drops earlier entries, including a
        // truststore key added by addPublicKey, so that key must be added again afterwards.
        jwksPublicKeyMap.put(issuer, localMap);
    }

    @Override
    public void addPublicKey(String issuer, String trustStoreAlias, String certificateAlias) {
        PublicKey publicKey;
        try {
            // An unknown alias raises ServerException, which is only logged at debug; for a
            // non-RSA key the cast below throws ClassCastException, which is not caught here.
            publicKey = ISKeyStoreManager.getInstance().getCertifcate(trustStoreAlias, certificateAlias).getPublicKey();
            Algorithm algorithm = new Algorithm(publicKey.getAlgorithm(), Requirement.REQUIRED);
            RSAKey rsaKey = new RSAKey.Builder((RSAPublicKey) publicKey)
                    .keyUse(KeyUse.SIGNATURE)
                    .algorithm(algorithm)
                    .keyID(SYS_USER_SUPPLIED_CERT)
                    .build();
            // This adds to a copy of an existing issuer map, so keys fetched from the JWKS URI are
            // kept alongside the truststore key.
            String jwk = rsaKey.toString();
            // compute is atomic per issuer, so a concurrent put from loadPublicKeys cannot
            // interleave, and storing a new copy leaves maps already handed to readers unchanged.
            jwksPublicKeyMap.compute(issuer, (k, old) -> {
                HashMap<String, String> certs = old == null ? new HashMap<>() : new HashMap<>(old);
                certs.put(SYS_USER_SUPPLIED_CERT, jwk);
                return certs;
            });
        } catch (ServerException e) {
            LOG_RES.logger().debugStackTrace(() -> "Unable to load certificate with trustStoreAlias " + trustStoreAlias + " and certificateAlias " + certificateAlias, e);
        }
    }

    @Override
    public String getCertificate(String issuer, String kid) {
        // A null issuer makes ConcurrentHashMap.get throw NullPointerException; an unknown issuer
        // or kid gives null.
        HashMap<String, String> keyMap = jwksPublicKeyMap.get(issuer);
        if (keyMap == null) {
            return null;
        }
        return keyMap.get(kid);
    }

    public static ConcurrentHashMap<String, HashMap<String, String>> getJwksPublicKeyMap() {
        return jwksPublicKeyMap;
    }

    public static void setJwksPublicKeyMap(ConcurrentHashMap<String, HashMap<String, String>> jwksPublicKeyMap) {
        // Swaps the cache for every instance at once, since all of them read this static field.
        DefaultJWKSPublicKeyMap.jwksPublicKeyMap = jwksPublicKeyMap;
    }

    /**
     * Gives null for a null response; otherwise decodes the JSON under body/bytes into IData.
     */
    public static IData getJSONResponseContent(IData response) throws InvalidDatatypeException, IOException {
        IData tokenData = null;
        if (response != null) {
            IDataMap data = new IDataMap(response);
            byte[] bytes = (byte[]) data.getNested(new Object[]{"body", "bytes"});
            JSONCoder coder = new JSONCoder();
            Values tokenValues = coder.decodeFromBytes(bytes);
            tokenData = tokenValues.getIData();
        }
        return tokenData;
    }
}

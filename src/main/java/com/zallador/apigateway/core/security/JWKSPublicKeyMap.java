package com.zallador.apigateway.core.security;

/**
 * Cache of the public keys that sign the tokens of each issuer, keyed by issuer and key id (kid);
 * each key is kept as JWK JSON text.
 */
public interface JWKSPublicKeyMap {

    /** Forgets every key of the issuer. */
    void removePublicKeys(String issuer);

    /** Fetches the JWK set at the URI and keeps its keys for the issuer. */
    void loadPublicKeys(String jwksUri, String issuer) throws Exception;

    /** Adds the public key of a truststore certificate for the issuer. */
    void addPublicKey(String issuer, String trustStoreAlias, String certificateAlias);

    /** The JWK JSON text of the issuer's key with the kid, or null. */
    String getCertificate(String issuer, String kid);
}

/*
 * RSA signature algorithms with SHA-256, SHA-384 or SHA-512 hashing for signing tokens.
 */
package com.zallador.apigateway.api.model.security.jwt;

public enum JwtAlgorithm {
    RS256, RS384, RS512
}

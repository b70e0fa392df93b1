package com.zallador.pg.utils;

import java.text.ParseException;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;

/**
 * Helpers for the tokens of identity providers.
 */
public final class IAMUtility {

    private IAMUtility() {
    }

    /**
     * @return the token parsed as a JWT (signed, encrypted or plain), or null when it is not a
     *         JWT in compact form
     */
    public static JWT getJWT(String token) {
        if (token == null || token.trim().isEmpty()) {
            return null;
        }
        try {
            return JWTParser.parse(token.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}

package com.zallador.apigateway.api.model.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

class ClaimsSetTest {

    /** Required claims built with a whole number match a token's claims read from JSON, by buildFrom or by Jackson. */
    @Test
    void numericClaimMatchesParsedClaims() throws Exception {
        ClaimsSet required = new ClaimsSet().withClaim("iss", "shop").withClaim("tier", 2);
        String token = "{\"iss\":\"shop\",\"tier\":2,\"sub\":\"alice\"}";
        assertTrue(required.matches(ClaimsSet.buildFrom(token)));
        assertTrue(required.matches(new ObjectMapper().readValue(token, ClaimsSet.class)));
    }
}

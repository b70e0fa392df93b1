/*
 * Lists the two supported WS-Trust versions; each constant's JSON form and toString give its
 * stored label, which equals the constant's name.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

public enum WSTrustVersion {

    WS_TRUST_1_0("WS_TRUST_1_0"), WS_TRUST_1_3("WS_TRUST_1_3");

    private final String wsTrustVersion;

    private WSTrustVersion(final String wsTrustVersion) {
        this.wsTrustVersion = wsTrustVersion;
    }
    
    @JsonValue
    @Override
    public String toString() {
        return wsTrustVersion;
    }

}

package com.zallador.apigateway.cloud;

/**
 * Assertion answer of the integration service; assertion is the issued assertion text.
 */
public class ICAssertion {

    private String assertion;

    public String getAssertion() {
        return assertion;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }
}

package com.zallador.apigateway.auth.saml;

/**
 * model for the Json response received from IC.
 *
 */
public class AssertionModel {

    /**
     * Top-level "integration" object of the IC JSON. Gson fills it by field name, so renaming the
     * field breaks parsing.
     */
    private IntegrationRes integration;

    /**
     * @return the integration
     */
    public IntegrationRes getIntegration() {
        return integration;
    }

    /**
     * @param integration the integration to set
     */
    public void setIntegration(IntegrationRes integration) {
        this.integration = integration;
    }
}

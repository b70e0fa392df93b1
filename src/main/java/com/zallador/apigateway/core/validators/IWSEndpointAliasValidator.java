package com.zallador.apigateway.core.validators;

public interface IWSEndpointAliasValidator {

    /**
     * Interface fields are implicitly public static final, so every implementer shares this name.
     */
    String BEAN_NAME = "WSEndpointAliasValidator";

    /**
     * check if endpoint is an alias with valid param
     *
     * @param extractedEndpoint the endpoint to extract alias value from
     * @return bool
     */
    boolean isValidProviderEndpointAlias(String alias, String extractedEndpoint);
}

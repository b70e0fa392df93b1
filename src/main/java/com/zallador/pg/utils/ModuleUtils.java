package com.zallador.pg.utils;

/**
 * Names of the Axis2 modules engaged on every gateway service.
 */
public final class ModuleUtils {

    /**
     * The module of the gateway runtime (message handling of the product).
     */
    public static final String PRODUCT_MODULE = "apigateway";

    /**
     * The module that enforces the message-level policies.
     */
    public static final String POLICY_ENGINE_MODULE = "policyengine";

    private ModuleUtils() {
    }

    public static String getProductModuleName() {
        return PRODUCT_MODULE;
    }

    public static String getPolicyEngineModuleName() {
        return POLICY_ENGINE_MODULE;
    }
}

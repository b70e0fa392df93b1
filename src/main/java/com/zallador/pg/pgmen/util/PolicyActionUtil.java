/*
 * Tells whether a policy action sends to a custom destination, judged by its template key.
 */
package com.zallador.pg.pgmen.util;

import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * Helpers over the policy actions the policy engine reads.
 */
public final class PolicyActionUtil {

    public static final String CUSTOM_DESTINATION = "customDestination";

    private PolicyActionUtil() {
    }

    public static boolean isCustomDestination(PolicyAction policyAction) {
        // Null is never a custom destination; case is ignored.
        return policyAction != null && CUSTOM_DESTINATION.equalsIgnoreCase(policyAction.getTemplateKey());
    }
}

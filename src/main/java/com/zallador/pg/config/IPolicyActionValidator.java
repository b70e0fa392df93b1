package com.zallador.pg.config;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.exceptions.PolicyValidationException;

/**
 * Validates the policy actions of the templates it applies to.
 */
public interface IPolicyActionValidator {

    boolean isApplicable(String policyActionTemplateID);

    void validate(PolicyAction policyAction) throws PolicyValidationException;
}

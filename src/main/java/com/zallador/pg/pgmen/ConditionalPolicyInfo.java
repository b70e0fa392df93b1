package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;

/**
 * A policy whose breach is decided by rules; a breach may reject the request with a code.
 */
public interface ConditionalPolicyInfo {

    PolicyRulesConfig getRules();

    void setRules(PolicyRulesConfig rules);

    String getRejectionCode();

    void setRejectionCode(String code);
}

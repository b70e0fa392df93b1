package com.zallador.pg.security;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;

import org.apache.axiom.om.OMElement;

/**
 * The WS-Security policy assertions loaded from the gateway's policy files, looked up by file name.
 */
public interface ISecurityAssertionsStore {

    void init() throws Exception;

    AssertionConfiguration getBindingConfiguration(String name);

    AssertionConfiguration getTokenAssertionConfiguration(String name);

    AssertionConfiguration getDefaultIssuerPolicy(String name);

    OMElement getDefaultBindingAssertion();
}

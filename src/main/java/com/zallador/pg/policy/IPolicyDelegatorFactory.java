package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import org.apache.axiom.om.OMElement;

/**
 * Creates the delegator that runs a policy action of one policy type.
 */
public interface IPolicyDelegatorFactory {

    IPolicyDelegator createDelegator(PolicyAction action) throws Exception;

    boolean validateAssertion(OMElement element);
}

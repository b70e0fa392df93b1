package com.zallador.apigateway.runtime.provider.factory.convertors;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import org.apache.axiom.om.OMElement;

/**
 * Converts a policy action, or one of its parameters, into the XML configuration of the mediator
 * that enforces it.
 */
public interface OMElementConvertor {

    /** The policy action template (or parameter) id this convertor handles. */
    String getIdentifier();

    OMElement convert(PolicyAction action) throws Exception;

    OMElement convert(PolicyActionParameter action) throws Exception;
}

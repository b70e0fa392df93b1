package com.zallador.pg.policy;

import com.zallador.pg.exceptions.EffectivePolicyException;
import java.util.List;

/**
 * Associates the runtime policies of an API with its policy holders.
 */
public interface IPolicyRuntimeEnforcer {

    void handleRunTimePolicyAssociation(IPolicyHolder policyHolder) throws EffectivePolicyException;

    void handleRunTimePolicyDisassociation(IPolicyHolder policyHolder, List<String> policyAction) throws EffectivePolicyException;

}

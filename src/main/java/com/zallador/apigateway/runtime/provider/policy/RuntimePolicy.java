/*
 * Groups policy actions into one policy: association and type checks fan out to each action in
 * list order, and because run is unsupported, the policy is never executed directly and callers
 * run its actions instead.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.pg.policy.IAssociationCallback;
import com.zallador.pg.policy.IPolicyHolder;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.MessageContext;

public class RuntimePolicy extends AbstractPolicy {

    List<RuntimePolicyAction> policyActions = new ArrayList<>();

    public List<RuntimePolicyAction> getPolicyActions() {
        return policyActions;
    }

    public void setPolicyActions(List<RuntimePolicyAction> policyActions) {
        this.policyActions = policyActions;
    }

    @Override
    public boolean run(MessageContext synCtx) {
        throw new UnsupportedOperationException();

    }

    @Override
    public List<IAssociationCallback> associate(String type, List<IPolicyHolder> apisToUpdate) {
        // Callbacks keep action order; an empty action list gives an empty callback list.
        List<IAssociationCallback> callbacks = new ArrayList<>();
        for (RuntimePolicyAction policyAction : policyActions) {
            callbacks.addAll(policyAction.associate(type, apisToUpdate));
        }
        return callbacks;
    }

    public boolean verifyType(ServiceType type) {
        // Starts at true, so a policy with no actions accepts every type; because &&
        // short-circuits, actions after the first false are not asked.
        boolean result = true;
        for (RuntimePolicyAction action : policyActions) {
            result = result && action.verifyType(type);
        }
        return result;
    }

}

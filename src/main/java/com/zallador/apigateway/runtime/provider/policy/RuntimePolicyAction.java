/*
 * Represents one action of a policy, wrapping an IPolicyDelegator that does the actual work on a
 * Synapse message. run traces each call under the action's template key, recording its definition
 * and result, and hands the message to the delegate. verifyType asks whether a Synapse delegate's
 * mediator class supports a service type. Equality and hashing use only the id, so actions with
 * the same id count as one in sets and maps.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyDelegator;
import com.zallador.pg.service.type.SupportedServiceTypesUtil;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

public class RuntimePolicyAction extends AbstractPolicy {

    private IPolicyDelegator delegate;
    private IPolicy parentPolicy;
    private String policyTemplateKey;

    public IPolicyDelegator getDelegate() {
        return delegate;
    }

    public void setDelegate(IPolicyDelegator delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean run(MessageContext synCtx) {
        // With no delegate the action does nothing and reports success.
        if (delegate != null) {
            // try-with-resources closes the tracer whether the delegate returns or throws.
            try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(policyTemplateKey);) {
                // The definition is passed as a lambda, so it is only built when the tracer calls
                // it.
                tracer.config("policyConfig", () -> {
                    return getDefiniton();
                });
                boolean result = delegate.run(synCtx);
                tracer.output("Result", () -> result ? "SUCCESS" : "FAILURE");
                return result;
            }

        }
        return true;
    }

    public IPolicy getParentPolicy() {
        return parentPolicy;
    }

    public void setParentPolicy(IPolicy parentPolicy) {
        this.parentPolicy = parentPolicy;
    }

    public boolean verifyType(ServiceType type) {
        IPolicyDelegator delegateObject = getDelegate();
        // Only Synapse delegates are checked; any other delegate, or none, is treated as
        // supporting every type.
        if (delegateObject instanceof SynapseDelegator) {
            Mediator mediator = ((SynapseDelegator) delegateObject).getMediator();
            return SupportedServiceTypesUtil.supports(mediator.getClass(), type);
        }
        return true;
    }

    public String getPolicyTemplateKey() {
        return policyTemplateKey;
    }

    public void setPolicyTemplateKey(String policyTemplateKey) {
        this.policyTemplateKey = policyTemplateKey;
    }

    @Override
    public boolean equals(Object o) {
        // Any RuntimePolicyAction, subclasses included, with the same id is equal; delegate,
        // parent policy and template key are ignored.
        if (o instanceof RuntimePolicyAction) {
            return ((RuntimePolicyAction)o).getId().equals(this.getId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }
}

/*
 * Merges an evaluatePolicy action contributed by a package into a policy holder's inbound
 * sequence. update looks for an existing RuntimePolicyAction whose template key is evaluatePolicy.
 * When one exists it is amended in place instead of a second one being added; otherwise the
 * package's policy is appended. Amendment edits the action's PolicyAction definition so it carries
 * an apiKey identification rule and an OR logical connector, then rebuilds the action's delegate
 * from that definition through the synapseDelegatorCreator bean.
 */
package com.zallador.apigateway.runtime.provider.manager;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.factory.SynapseDelegatorCreator;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicyDelegator;
import com.zallador.pg.policy.IPolicyHolder;
import com.zallador.pg.policy.IRuntimePolicyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

class EvaluatePolicyHandler {

    public void update(IPolicyHolder service, IPolicy policyFromPackage) {
        // Only the first matching action is amended; any later evaluatePolicy actions in the same
        // sequence are left as they are.
        RuntimePolicyAction policyAction =
                (RuntimePolicyAction) FluentIterable.from(service.getTargetInLineInSequence().getList())
                        .filter(EvaluatePolicyFilter)
                        .first().orNull();

        if (policyAction != null) {
            EvaluatePolicyAtionHandlerConsumer.accept(policyAction);
        } else {
            // With no evaluatePolicy in the sequence, the package's policy is added as it is,
            // without the amendments the consumer applies.
            service.getTargetInLineInSequence().addPolicy(policyFromPackage);
        }
    }

    /**
     * Static so callers can test a policy before calling update; anything that is not a
     * RuntimePolicyAction is rejected.
     */
    static Predicate EvaluatePolicyFilter = new Predicate<IPolicy>() {
        @Override
        public boolean apply(final IPolicy iPolicy) {
            if (iPolicy instanceof RuntimePolicyAction) {
                return "evaluatePolicy".equals(((RuntimePolicyAction) iPolicy).getPolicyTemplateKey());
            }
            return false;
        }
    };

    private Consumer EvaluatePolicyAtionHandlerConsumer = new Consumer<RuntimePolicyAction>() {
        @Override
        public void accept(RuntimePolicyAction runtimePolicyAction) {
            try {
                List<PolicyActionParameter> parameters =
                        ((PolicyAction) runtimePolicyAction.getDefiniton()).getParameters();

                // The identification rule is added only when no IdentificationRule parameter
                // already selects apiKey. For example, parameters holding just
                // logicalConnector=[AND] gain IdentificationRule with children
                // applicationLookup=[strict] and identificationType=[apiKey], and the connector
                // then becomes [OR].
                if (FluentIterable.from(parameters)
                        .filter(IdentificationRuleAPIKeyFilter).size() == 0) {

                    PolicyActionParameter appLookupParm =
                            new PolicyActionParameter("applicationLookup", Arrays.asList("strict"));
                    PolicyActionParameter idTypeParm =
                            new PolicyActionParameter("identificationType", Arrays.asList("apiKey"));
                    PolicyActionParameter idRuleParm =
                            new PolicyActionParameter("IdentificationRule", null, Arrays.asList(appLookupParm, idTypeParm));
                    parameters.add(idRuleParm);
                }
                // Each logicalConnector parameter whose values lack OR is replaced with the single
                // value OR, so a connector listing both AND and OR is left unchanged.
                parameters.stream()
                        .filter((PolicyActionParameter p) -> "logicalConnector".equals(p.getTemplateKey())
                        && !p.getValues().contains("OR"))
                        .forEach((PolicyActionParameter p) -> p.setValues(Arrays.asList("OR")));

                ((PolicyAction) runtimePolicyAction.getDefiniton()).setParameters(Lists.newArrayList(parameters));

                // The delegate is rebuilt after setParameters so the delegator created from the
                // definition reflects the amended parameter list; it replaces the action's
                // previous delegate.
                IPolicyDelegator delegator = getDeletegatorCreator().createDelegator(
                        (PolicyAction) runtimePolicyAction.getDefiniton());

                runtimePolicyAction.setDelegate(delegator);
            } catch (Exception e) {
                // Any failure while reading, amending or rebuilding is rethrown unchecked and
                // propagates out of update to its caller.
                throw new IllegalStateException("Failed to amend evaluatePolicy action", e);
            }
        }
    };

    private Predicate IdentificationRuleAPIKeyFilter = new Predicate<PolicyActionParameter>() {
        @Override
        public boolean apply(final PolicyActionParameter policyActionParameter) {
            // Null entries and other template keys are rejected; for an IdentificationRule, its
            // identificationType child must list apiKey.
            return policyActionParameter != null
                    && "IdentificationRule".equals(policyActionParameter.getTemplateKey())
                    && getIdentificationTypeParm(policyActionParameter.getParameters()).getValues()
                    .contains("apiKey");
        }
    };

    private PolicyActionParameter getIdentificationTypeParm(List<PolicyActionParameter> parms) {
        // Returns the first identificationType child, or a placeholder with an empty key and no
        // values, so the apiKey check yields false instead of failing when the child is absent.
        return parms.stream()
                .filter((PolicyActionParameter parm) -> "identificationType".equals(parm.getTemplateKey()))
                .findFirst()
                .orElse(new PolicyActionParameter("", Collections.emptyList()));
    }

    private IRuntimePolicyManager getRuntimePolicyManager() {
        return (IRuntimePolicyManager) BeanConfigUtil.getInstance().getBean("runtimePolicyManager");
    }

    private SynapseDelegatorCreator getDeletegatorCreator() {
        return (SynapseDelegatorCreator) BeanConfigUtil.getInstance().getBean("synapseDelegatorCreator");
    }
}

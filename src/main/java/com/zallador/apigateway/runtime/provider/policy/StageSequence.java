/*
 * Holds the ordered policies of one request or response processing stage and runs them against a
 * Synapse message context. Policies live in a ServiceTypeAwareList that setType creates, so the
 * constructor builds it before any add or lookup. mediate records the stage key in the thread's
 * logging state, sets stage-specific context properties for the IAM and routing stages, then runs
 * each policy in list order, tracing its template key and the running result. Once a policy
 * returns false the later ones are not run but are still traced, and the combined result is
 * returned. Every policy is cast to RuntimePolicyAction while mediating, so the list must hold
 * only that type.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.template.PolicyActionSequenceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.LoggerState;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.ServiceTypeAwareList;
import com.zallador.pg.policy.BasePolicyUtils;
import com.zallador.pg.policy.IMediator;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

/**
 * This will have list of policies at Request/Response processing stage. 'list' will have the policies in order of their
 * execution.
 *
 */
public class StageSequence implements IMediator {

    /**
     * Logging resources are registered under IPolicySequence rather than this class, in the policy
     * management facility.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(IPolicySequence.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    /**
     * Chooses the stage-specific setup in populateAdditionalInfo and the sequence type reported
     * when a policy fails; the switch in getSequenceTypeFromStageKey dereferences it, so it must
     * be non-null by then.
     */
    private String stageKey;

    private ServiceTypeAwareList policyList;

    /**
     * Creates the policy list for the given service type.
     */
    public StageSequence(final ServiceType type) {
        // setType is final, so a subclass cannot change how the list is built while this
        // constructor runs.
        setType(type);
    }

    /**
     * Will add policy at the end of list.
     *
     */
    public boolean addPolicy(final IPolicy policy) {
        return policyList.add(policy);
    }

    /**
     * The policy at pos runs before the one that was previously at that position.
     */
    public void addPolicy(final int pos, final IPolicy policy) {
        policyList.add(pos, policy);
    }

    public boolean addAll(final List<IPolicy> policies) {
        return policyList.addAll(policies);
    }

    /**
     * Placing the policy at index 0 makes it the first one run by mediate.
     */
    public void addPolicyAtFirstPosition(final IPolicy policy) {
        policyList.add(0, policy);
    }

    public int getSize() {
        return policyList.size();
    }

    public IPolicy getPolicyAtPosition(final int pos) {
        return policyList.get(pos);
    }

    public int getPositionForPolicy(final IPolicy policy) {
        return policyList.indexOf(policy);
    }

    public boolean removePolicy(final IPolicy policy) {
        return policyList.remove(policy);
    }

    public IPolicy removePolicyAtPosition(final int pos) {
        return policyList.remove(pos);
    }

    /**
     * mediate iterates this collection, so its order is the execution order.
     */
    public Collection<IPolicy> getList() {
        return policyList.getList();
    }

    /**
     * Replaces the current list with a new one for the given type, discarding any policies added
     * before.
     */
    public final void setType(final ServiceType type) {
        policyList = new ServiceTypeAwareList(type);
    }

    /**
     * This performs mediation on Policies, one after another, as per the configured order.
     *
     * @return true or false value indicating result of stage mediation.
     *
     */

    public boolean mediate(final MessageContext ctx) {

        // try-with-resources closes the stage tracer both on a normal return and when a policy
        // throws.
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(stageKey)) {
            boolean mediationResult = true;
            // The stage key is cleared again only after the loop completes normally; a thrown
            // error leaves it set.
            LoggerState state = LoggingContextSupplier.getInstance().getStateForCurrentThread();
            state.setStageKey(stageKey);
            Collection<IPolicy> policyList = getList();
            // Properties are set before any policy runs so policies in this stage can read them
            // from the context.
            populateAdditionalInfo(ctx, policyList);

            // The supplier builds the template key list only when the tracer asks for it.
            tracer.input("policies", () -> policyList.stream()
                    .map(p -> (((RuntimePolicyAction) p).getPolicyTemplateKey())).collect(Collectors.toList()));

            // Use configured order , sorting not needed.
            for (IPolicy policy : policyList) {
                try {
                    // Kept in the logging state so the catch block can still name the failing
                    // policy in its traces.
                    String policyTemplateKey = ((RuntimePolicyAction) policy).getPolicyTemplateKey();
                    state.setPolicyTemplateKey(policyTemplateKey);
                    LOG_RES.logger().debugString(() -> "Start of Mediation of Policy Action " + policy.getId()
                            + ".Template ID: " + policyTemplateKey);
                    // The policy will not be run in case mediationResult is false.
                    mediationResult = mediationResult && policy.run(ctx);
                    // mediationResult is reassigned in the loop and cannot be captured by the
                    // lambda, so a copy is taken. Example: with three policies where the second
                    // returns false, the first and second run, the third is skipped, the traced
                    // results are true, false, false, and mediate returns false.
                    boolean result = mediationResult;
                    tracer.output(policyTemplateKey, () -> result);

                    String loggingString = "Stop of Mediation of Policy Action " + policy.getId() + ".Mediation result "
                            + mediationResult;
                    LOG_RES.logger().debugString(() -> loggingString);
                } catch (Throwable t) {
                    // On any error the failing policy, its message, a false result for it and a
                    // false result for the whole stage are traced before the error is logged and
                    // rethrown.
                    GatewayTracer.instance.get().output("Result", () -> "FAILURE", state.getPolicyTemplateKey());
                    GatewayTracer.instance.get().output("Reason", () -> t.getMessage(), state.getPolicyTemplateKey());
                    tracer.output(state.getPolicyTemplateKey(), () -> false);
                    GatewayTracer.instance.get().output(stageKey, () -> false, getSequenceTypeFromStageKey().name());
                    LOG_RES.logger().errorString(() -> "Unexpected error during mediation" + t.getMessage());
                    LOG_RES.logger().debugStackTrace(() -> "Unexpected error during mediation", t);
                    throw t;
                } finally {
                    // Cleared after every policy, whether it returned or threw, so the next policy
                    // or stage does not inherit the key.
                    state.setPolicyTemplateKey(null);
                }
            }
            state.setStageKey(null);
            return mediationResult;
        }
    }



    /**
     * Used only for failure traces; response keys map to outsequence or faultsequence and every
     * other key, including unknown ones, maps to insequence. Example: "routing" gives insequence.
     */
    private PolicyActionSequenceType getSequenceTypeFromStageKey() {
        PolicyActionSequenceType sequenceType = PolicyActionSequenceType.insequence;
        switch (stageKey) {
            case "responseProcessing":
                sequenceType = PolicyActionSequenceType.outsequence;
                break;

            case "responseFaultProcessing":
                sequenceType = PolicyActionSequenceType.faultsequence;
                break;

            case "requestPayloadProcessing":
            case "IAM":
            case "transport":
            case "LMT":
            case "routing":
            default:
                sequenceType = PolicyActionSequenceType.insequence;
                break;
        }
        return sequenceType;
    }

    /**
     * Sets stage specific properties on the message context before the policies are run.
     */
    private void populateAdditionalInfo(final MessageContext ctx, final Collection<IPolicy> policyList) {

        // For the IAM stage, one policy with template key authorizeUser is enough to set the flag,
        // so the loop stops at the first match.
        if ("IAM".equals(stageKey)) {
            for (IPolicy iPolicy : policyList) {
                RuntimePolicyAction policy = (RuntimePolicyAction) iPolicy;
                String policyTemplateKey = policy.getPolicyTemplateKey();
                if ("authorizeUser".equals(policyTemplateKey)) {
                    ctx.setProperty("authorizeUserConfigured", true);
                    break;
                }
            }
        } else if ("routing".equals(stageKey)) {
            // Other stage keys set no properties.
            checkForRoutingPolicies(ctx, policyList);
        }
    }

    /**
     * Marks routing as done when no routing policy other than the custom or callback URL policy is registered.
     */
    private void checkForRoutingPolicies(final MessageContext ctx, final Collection<IPolicy> policyList) {
        // A null or empty list leaves pg.routing.done unset.
        if (CollectionUtils.eitherNullOrEmpty(policyList)) {
            return;
        }

        boolean otherRoutingPolicyAvailable = false;
        for (IPolicy iPolicy : policyList) {
            RuntimePolicyAction policy = (RuntimePolicyAction) iPolicy;
            String policyTemplateKey = policy.getPolicyTemplateKey();
            // A template key counts only if it is among the routing keys from BasePolicyUtils and
            // is neither customPolicy (compared ignoring case) nor callbackURLReplacer (exact
            // case). Example: a list holding only callbackURLReplacer finds no other routing
            // policy, so pg.routing.done is set.
            if (!("customPolicy".equalsIgnoreCase(policyTemplateKey)
                    || "callbackURLReplacer".equals(policyTemplateKey))
                    && BasePolicyUtils.getRoutingTemplateKeys().contains(policyTemplateKey)) {
                otherRoutingPolicyAvailable = true;
                break;
            }
        }
        if (!otherRoutingPolicyAvailable) {
            // Stored as the string "true", whereas authorizeUserConfigured is stored as a Boolean.
            ctx.setProperty("pg.routing.done", "true");
        }
    }

    public String getStageKey() {
        return stageKey;
    }

    public void setStageKey(final String stageKey) {
        this.stageKey = stageKey;
    }

    @Override
    public String toString() {
        return "StageSequence " + stageKey+", policyList: ["+ policyList + "]";
    }
}

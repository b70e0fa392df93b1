package com.zallador.apigateway.core.api.listener;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.ScopedPolicyAction;
import com.zallador.apigateway.core.policy.GlobalPolicyUtils;
import com.zallador.apigateway.core.policy.PolicyUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * API Listener for validateAPISpec global policy.
 * Provides support for API Level updates by listening on update actions.
 *
 */
public class ValidateAPISpecAPIListener implements GatewayEventListener<GatewayAPI> {

    // The bean name associated with this Listener
    public static final String BEAN_NAME = "ValidateAPISpecAPIListener";

    // Resource to access logging mechanisms
    private static final PGLoggingResources LOGGER = new PGLoggingResources(ValidateAPISpecAPIListener.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    // Listener for global policy actions
    private GatewayEventListener<ScopedPolicyAction> policyActionListener;

    /**
     * Supply the listener that is notified of the validateAPISpec policy actions.
     *
     * @param policyActionListener the listener for scoped policy actions
     */
    public void setPolicyActionListener(GatewayEventListener<ScopedPolicyAction> policyActionListener) {
        // This must be set before onUpdate runs. onUpdate calls it without a null check for every
        // validateAPISpec action it finds.
        this.policyActionListener = policyActionListener;
    }

    /**
     * Triggered whenever API created.
     *
     * @param apiObject the API to be created
     */
    @Override
    public void onCreate(GatewayAPI apiObject) {
        LOGGER.logger().debugString(() -> "onCreate is not supported");
    }

    /**
     * Triggered whenever API is deleted.
     *
     * @param apiObject the API to be deleted
     */
    @Override
    public void onDelete(GatewayAPI apiObject) {
        LOGGER.logger().debugString(() -> "onDelete is not supported");
    }

    /**
     * Triggered whenever API is updated. This should identify if any global policy components
     * need updating based on setup within the API.
     *
     * @param newAPI the API to be updated
     * @param oldAPI the pre-updated state of the API
     */
    @Override
    public void onUpdate(GatewayAPI newAPI, GatewayAPI oldAPI) {

        // Get all policies for consideration
        List<Policy> policies = new ArrayList<>();
        // Assumes the policy id list is non-null. Each id is resolved separately through the
        // policy manager.
        List<String> policyIds = newAPI.getPolicies();
        policyIds.forEach(policyId -> {
            Policy policy = PolicyUtils.getPolicyManager().getPolicy(policyId);
            policies.add(policy);
        });
        // A null result adds nothing. Otherwise global policies are checked alongside the ones
        // attached to the API.
        List<Policy> globalPolicies = GlobalPolicyUtils.getGlobalPoliciesForAPI(newAPI.getId(), false);
        if (globalPolicies != null) {
            policies.addAll(globalPolicies);
        }

        // Obtain service name for this updated API
        String serviceNameWithVersion = RuntimeHttpUtils.getServiceNameWithVersion(newAPI);

        // For any validateAPISpec action in the collected policies, prepare the scoped policy action
        policies.forEach((policy) -> {
            String validateAPISpecPolicyId = "validateAPISpec";
            // Actions from the request payload stage and the response stage are merged. addAll
            // needs the first returned list to be mutable.
            List<PolicyAction> policyActions = PolicyUtils.getPolicyActionsFromPolicy(policy, validateAPISpecPolicyId, "requestPayloadProcessing");
            policyActions.addAll(PolicyUtils.getPolicyActionsFromPolicy(policy, validateAPISpecPolicyId, "responseProcessing"));
            policyActions.forEach((policyAction) -> {
                // Each action found yields one scoped action carrying the policy's scope and this
                // API's versioned service name.
                ScopedPolicyAction scopedPolicyAction = new ScopedPolicyAction();
                scopedPolicyAction.setPolicyAction(policyAction);
                scopedPolicyAction.setPolicyScope(policy.getPolicyScope());
                scopedPolicyAction.setServiceName(serviceNameWithVersion);
                // Always sent as an update with no old value.
                policyActionListener.onUpdate(scopedPolicyAction, null);
            });
        });
    }

    /**
     * Triggered whenever API is loaded in memory from the underlying data store box.
     *
     * @param apiObject the API to be loaded
     */
    @Override
    public void onLoad(GatewayAPI apiObject) {
        LOGGER.logger().debugString(() -> "onLoad is not supported");
    }
}

/*
 * Keeps a conditional error processing policy action inside each service's target inline fault
 * sequence. The engage and disengage calls take the scope from the action's parent policy,
 * defaulting to SERVICE, and fetch the runtime service of each active API through the API manager
 * bean. They then add the runtime form of the action, through handlePolicyAction, or remove it.
 * Only SERVICE and GLOBAL scopes have any effect. The action's position in the sequence is checked
 * first, so it is added only when absent and removed only when present. The lifecycle callbacks do
 * nothing.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.policy.IPolicyActionListeners;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.service.IApiRuntimeManager;
import com.zallador.pg.service.Service;

import java.util.List;

/**
 * IPolicyActionListener to add/remove the conditionalerrorprocessing policy action to/from the target inline fault sequence.
 *
 */
public class ConditionalErrorProcessingListener extends PolicyActionDeploymentHandler implements IPolicyActionListeners, IPolicyActionScopeHandler {
    /**
     * Changes to the sequence happen only through engage, disengage and handlePolicyAction, so the
     * create, delete, update and load events are ignored.
     */
    @Override
    public void onCreate(PolicyAction obj) {}

    @Override
    public void onDelete(PolicyAction obj) {}
    
    @Override
    public void onUpdate(PolicyAction newObj, PolicyAction oldObj) {}

    @Override
    public void onLoad(PolicyAction obj) {}

    @Override
    public void handlePolicyAction(Service service, PolicyAction policyAction, String resourceID, boolean isRestAPI, PolicyScope policyScope) {
        // resourceID and isRestAPI are accepted but not used here. A null service or action is
        // ignored.
        if (service == null || policyAction == null) {
            return;
        }

        //conditionalerrorprocessing is supported only at Service level or Global level
        if (PolicyScope.SERVICE.getDisplayName().equals(policyScope.getDisplayName()) || PolicyScope.GLOBAL.getDisplayName().equals(policyScope.getDisplayName())) {
            // getRuntimePolicyAction comes from PolicyActionDeploymentHandler. The same runtime
            // form is used later for the position lookup and for removal, so add and remove match
            // the same entry.
            RuntimePolicyAction runtimePolicyAction = getRuntimePolicyAction(policyAction);
            IPolicySequence targetInLineFaultSequence = service.getTargetInLineFaultSequence();
            // A position of -1 means the action is not in the sequence. Adding only in that case
            // keeps at most one copy, and services with no inline fault sequence are skipped.
            if (targetInLineFaultSequence != null && targetInLineFaultSequence.getPositionForPolicy(runtimePolicyAction) == -1) {
                targetInLineFaultSequence.addPolicy(runtimePolicyAction);
            }
        }
    }
    
    @Override
    public void disEngagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {
        IAPIManager apiManager = (IAPIManager)BeanConfigUtil.getInstance().getBean("apiManager");
        IApiRuntimeManager runtimeServiceProvider = apiManager.getRuntimeServiceProvider();
        Policy parentPolicy = PolicyUtil.getParentPolicy(policyAction);
        PolicyScope policyScope = PolicyScope.SERVICE;
        // An action with no parent policy is still handled, with SERVICE scope, so it is not
        // skipped by the scope check.
        if (parentPolicy != null) {
            policyScope = parentPolicy.getPolicyScope();
        }

        for (GatewayAPI api : apis) {
            // Inactive APIs are left alone, so their fault sequences keep whatever they hold.
            if (api.getIsActive()) {
                ServiceType serviceType = ServiceType.fromString(api.getType());
                Service service = runtimeServiceProvider.getService(api.getId(), serviceType);
                // APIs with no runtime service are skipped here. On engage, the null service is
                // passed on instead and handlePolicyAction returns at once.
                if (service != null) {
                    removeConditionalErrorProcessing(service, policyAction, policyScope);
                }
            }
        }
    }
    
    @Override
    public void engagePolicyActions(PolicyAction policyAction, List<GatewayAPI> apis) throws Exception {

        IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
        IApiRuntimeManager runtimeServiceProvider = apiManager.getRuntimeServiceProvider();
        Policy parentPolicy = PolicyUtil.getParentPolicy(policyAction);
        PolicyScope policyScope = PolicyScope.SERVICE;
        if (parentPolicy != null) {
            policyScope = parentPolicy.getPolicyScope();
        }

        for (GatewayAPI api : apis) {
            if (api.getIsActive()) {
                ServiceType serviceType = ServiceType.fromString(api.getType());
                // isRestAPI is worked out from the type but handlePolicyAction does not read it.
                boolean isRestAPI = ServiceType.REST == serviceType;
                Service service = runtimeServiceProvider.getService(api.getId(), serviceType);

                // No resource ID is given because the action applies to the whole service.
                handlePolicyAction(service, policyAction, null, isRestAPI, policyScope);
            }
        }
    }
    
    /**
     * Mirrors handlePolicyAction with the same scope rule and position check, but removes the
     * action only when its position is not -1.
     */
    private void removeConditionalErrorProcessing(Service service, PolicyAction action, PolicyScope scope) {
        //conditionalerrorprocessing is supported only at Service level or Global level
        if (PolicyScope.SERVICE.getDisplayName().equals(scope.getDisplayName()) || PolicyScope.GLOBAL.getDisplayName().equals(scope.getDisplayName())) {
            RuntimePolicyAction runtimePolicyAction = getRuntimePolicyAction(action);
            IPolicySequence targetInLineFaultSequence = service.getTargetInLineFaultSequence();
            if (targetInLineFaultSequence != null && targetInLineFaultSequence.getPositionForPolicy(runtimePolicyAction) != -1) {
                targetInLineFaultSequence.removePolicy(runtimePolicyAction);
            }
        }
    }
}

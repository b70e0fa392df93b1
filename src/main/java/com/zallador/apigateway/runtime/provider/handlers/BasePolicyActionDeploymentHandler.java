/*
 * Deploys and undeploys a gateway service's policy actions. On deploy it reads the API's
 * resource-to-actions tree from the association store. Each action whose template key has an entry
 * in the injected policyScopeHandlers map gets its PolicyScope computed and is handed to that
 * handler. On undeploy it removes every scope key the service recorded as enforced, then the API
 * id itself, from the policy action registry, along with cached accumulators.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.BasePgMenFactory;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.policy.PolicyUtil;
import com.zallador.pg.scope.ScopeInformation;
import com.zallador.pg.scope.ScopeResourceIndex;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class BasePolicyActionDeploymentHandler implements IDeploymentHandler<Service> {
    
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(BasePolicyActionDeploymentHandler.class, ILoggerProvider.LoggingFacility.MEN);
    private static final ILogger logger = LOG_RES.logger();

    public static final String BEAN_NAME = "PolicyActionDeploymentHandler";

    /**
     * Keyed by policy action template key and injected through setPolicyScopeHandlers; it must be
     * set before handleDeploy, since a missing map fails inside the try and the deploy then
     * returns false.
     */
    private Map<String, IPolicyActionScopeHandler> policyScopeHandlers;

    @Override
    public boolean handleDeploy(Service service) {
        try {
            IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                    .getBeanProvider().getBean("apiPolicyAssociationStore");
            Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager
                    .getTreeForAPI(service.getApiId());
            // Compares the API type string case-insensitively with "rest"; the result tells
            // getPolicyScope whether resource keys carry an HTTP method.
            boolean isRestAPI = "rest".equalsIgnoreCase(service.getGatewayAPI().getType());
            for (Entry<String, List<PolicyAction>> resourceID: resourceEnforcementForAPI.entrySet()) {
                List<PolicyAction> allActions = resourceID.getValue();
                allActions.stream().forEach(policyAction -> {
                    String templateKey = policyAction.getTemplateKey();
                    // Actions whose template key has no handler are skipped without logging.
                    IPolicyActionScopeHandler scopeHandler = policyScopeHandlers.get(templateKey);
                    if (scopeHandler != null) {
                        PolicyScope policyScope = getPolicyScope(policyAction, service.getApiId(), resourceID.getKey(),
                                isRestAPI);
                        scopeHandler.handlePolicyAction(service, policyAction, resourceID.getKey(), isRestAPI,
                                policyScope);
                    }
                });
            }
        }
        catch (Throwable e) {
            // Any Throwable from the store or a handler ends up here, including an
            // IllegalArgumentException for a missing mediator; it is logged with the service name
            // and version.
            LOG_RES.logger().error("0200.0002", new Object[] { RuntimeHttpUtils.getServiceNameWithVersion(service),
                    e.getMessage() }, e);
            return false;
        }
        // Deploy reports success only when no failure was caught.
        return true;
    }

    /**
     * Does nothing for a null service or when the node itself is shutting down. Otherwise,
     * enforced scope keys are removed first and the API-level scope last.
     */
    @Override
    public void handleUndeploy(Service service, boolean thisNodeShutdown) {
        if (service != null) {
            IPolicyActionRegistry registry = BasePgMenFactory.getRegistry();
            log("handleUndeploy() for: " + service.getApiName());
            if (!thisNodeShutdown) {
                // 1. First remove enforced policy scope
                if (service.getEnforcedScopes() != null) {
                    for (String scopes: service.getEnforcedScopes()) {
                        registry.undeploymentProcessing(scopes);
                        // Remove the accumulators as well
                        PolicyInfoRegisterUtil.removeFromCache(service.getApiId(), null);
                    }
                }
                // 2. Remove service policy scope
                registry.undeploymentProcessing(service.getApiId());
                // Remove the accumulators as well
                PolicyInfoRegisterUtil.removeFromCache(service.getApiId(), null);
            }
        }
    }

    /**
     * For REST, the resource id is a scope key split into a path and an HTTP method. Example: if
     * the scope index holding the parent policy lists GET for the path and the method is GET, the
     * result is METHOD; if only POST is listed, REST gives RESOURCE and other types give
     * OPERATION. With no index, the parent policy's own scope is returned.
     */
    public PolicyScope getPolicyScope(PolicyAction action, String apiID, String resourceID, boolean isRest) {
        Policy parentPolicy = PolicyUtil.getParentPolicy(action);
        String resourcePath = resourceID;
        String httpMethod = null;
        if (isRest) {
            resourcePath = BaseConfigManager.getResourceFromScopeKey(resourceID);
            httpMethod = BaseConfigManager.getMethodFromScopeKey(resourceID);
        }
        ScopeResourceIndex matchingIndex = getScopeResourceIndex(apiID, parentPolicy.getId());
        if (matchingIndex != null) {
            ScopeInformation scopeInformation = matchingIndex.getScopeInformation(resourcePath);
            if (httpMethod != null && scopeInformation.getSupportedOperations().contains(httpMethod)) {
                return PolicyScope.METHOD;
            }
            // We don't have any resources for SOAP API
            if (isRest) {
                return PolicyScope.RESOURCE;
            }
            return PolicyScope.OPERATION;
        }
        return parentPolicy.getPolicyScope();
    }

    /**
     * Returns the first index in store order that contains the policy, or null when none does.
     */
    private ScopeResourceIndex getScopeResourceIndex(String apiID, String policyID) {
        IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                .getBeanProvider().getBean("apiPolicyAssociationStore");
        List<ScopeResourceIndex> scopesForAPI = associationManager.getScopesForAPI(apiID);
        ScopeResourceIndex matchingIndex = null;
        for (ScopeResourceIndex index: scopesForAPI) {
            if (index.containsPolicy(policyID)) {
                matchingIndex = index;
                break;
            }
        }
        return matchingIndex;
    }

    /**
     * Keeps the list free of duplicates by equals and changes it in place;
     * createPolicyActionsAndAccumulator relies on this for the service's enforced scope keys.
     */
    protected <T> void addToList(T action, List<T> enforcementsList) {
        if (!enforcementsList.contains(action)) {
            enforcementsList.add(action);
        }
    }

    protected IRuntimePolicyManager getRuntimePolicyManager() {
        return (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean("runtimePolicyManager");
    }

    /**
     * Looks the runtime action up by the policy action id and casts it to RuntimePolicyAction.
     */
    protected RuntimePolicyAction getRuntimePolicyAction(PolicyAction action) {
        String enforcementObjectId = action.getId();
        log("handleDeploy() next enforcement: " + enforcementObjectId);
        return (RuntimePolicyAction) getRuntimePolicyManager().getRuntimePolicyAction(enforcementObjectId);
    }

    /************************************************************************
     * Utility
     ***********************************************************************/
    protected void log(String txt) {
        logger.traceString(() -> "PolicyActionDeploymentHandler." + txt);
    }

    public Map<String, IPolicyActionScopeHandler> getPolicyScopeHandlers() {
        return policyScopeHandlers;
    }

    /**
     * Injection point for the template-key handler map read by handleDeploy.
     */
    public void setPolicyScopeHandlers(Map<String, IPolicyActionScopeHandler> policyScopeHandlers) {
        this.policyScopeHandlers = policyScopeHandlers;
    }
}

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

public class BasePolicyActionDeploymentHandler implements IDeploymentHandler<Service> {

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BasePolicyActionDeploymentHandler.class, ILoggerProvider.LoggingFacility.MEN);
    private static final ILogger logger = LOG_RES.logger();
    public static final String BEAN_NAME = "PolicyActionDeploymentHandler";

    private Map<String,IPolicyActionScopeHandler> policyScopeHandlers;

    @Override
    public boolean handleDeploy(Service service) {
        try {
            IAPIPolicyAssociationStore associationManager  = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
            Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager.getTreeForAPI(service.getApiId());
            boolean isRestAPI = "rest".equalsIgnoreCase(service.getGatewayAPI().getType());
            //invoke each handler for each present policy action
            for(Map.Entry<String,List<PolicyAction> > resourceID:resourceEnforcementForAPI.entrySet()) {
                List<PolicyAction> allActions = resourceID.getValue();
                allActions.stream().forEach(policyAction->{
                    String templateKey = policyAction.getTemplateKey();
                    IPolicyActionScopeHandler scopeHandler = policyScopeHandlers.get(templateKey);
                    if(scopeHandler != null){
                        //prep work - resource scope
                        PolicyScope policyScope = getPolicyScope(policyAction,service.getApiId(), resourceID.getKey(), isRestAPI);
                        //now call the scope handler for this policy action
                        scopeHandler.handlePolicyAction(service, policyAction, resourceID.getKey(), isRestAPI, policyScope);
                    }
                });
            }
        }catch(Throwable e){
            LOG_RES.logger().error("0200.0002", new Object[] { RuntimeHttpUtils.getServiceNameWithVersion(service),  e.getMessage() }, e);
            return false;
        }
        return true;
    }

    @Override
    public void handleUndeploy(Service service, boolean shuttingDown) {
        if (service == null) {
            return;
        }
        IPolicyActionRegistry registry = BasePgMenFactory.getRegistry();
        log("handleUndeploy() for: " + service.getApiName());
        if(!shuttingDown){
            if (service.getEnforcedScopes() != null) {
                for (String scopes : service.getEnforcedScopes()) {
                    registry.undeploymentProcessing(scopes);
                }
            }
            registry.undeploymentProcessing(service.getApiId());
        }
    }

    public PolicyScope getPolicyScope(PolicyAction action, String apiID, String resourceID, boolean isRest ){
        Policy parentPolicy = PolicyUtil.getParentPolicy(action);
        //get the enclosing resource and method of the resourcePath(APIID/VERB/RESOURCE)
        String resourcePath = resourceID;
        String httpMethod = null;
        if(isRest) {
            resourcePath = BaseConfigManager.getResourceFromScopeKey(resourceID);
            httpMethod = BaseConfigManager.getMethodFromScopeKey(resourceID);
        }
        //get the actual scope indexes(where the actual scopemapping for the API is)
        ScopeResourceIndex matchingIndex = getScopeResourceIndex(apiID, parentPolicy.getId());
        if(matchingIndex != null) {
            ScopeInformation scopeInformation = matchingIndex.getScopeInformation(resourcePath);
            //check to make sure that the HTTP method is a valid HTTP method
            if (httpMethod != null && scopeInformation.getSupportedOperations().contains(httpMethod)) {
                return PolicyScope.METHOD;
            }
            //if it is REST but doesn't have a valid HTTP verb, dealing with resource scope
            if (isRest){
                return PolicyScope.RESOURCE;
            }
            //otherwise, it must be a SOAP service, so it is an operation scope
            return PolicyScope.OPERATION;
        }
        //just return the scope it was set to if no scopemapping found a default scope would being used.
        return parentPolicy.getPolicyScope();
    }

    private ScopeResourceIndex getScopeResourceIndex(String apiID, String policyID){
        //lookup the policy scope index for this API
        IAPIPolicyAssociationStore associationManager  = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
        List<ScopeResourceIndex> scopesForAPI = associationManager.getScopesForAPI(apiID);
        //lookup the policy scope that this policy ID is associated to
        ScopeResourceIndex matchingIndex = null;
        for(ScopeResourceIndex index:scopesForAPI) {
            if(index.containsPolicy(policyID) ) {
                matchingIndex = index;
                break;
            }
        }
        return matchingIndex;
    }

    //helper method to add enforcements to a list only if it isn't already present.
    protected <T> void addToList(T action, List<T> enforcementsList ){
        if(!enforcementsList.contains(action))
            enforcementsList.add(action);
    }

    protected IRuntimePolicyManager getRuntimePolicyManager() {
        return (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider().getBean("runtimePolicyManager");
    }

    protected RuntimePolicyAction getRuntimePolicyAction(PolicyAction action){
        String enforcementObjectId = action.getId();
        log("handleDeploy() next enforcement: " + enforcementObjectId);
        return (RuntimePolicyAction) getRuntimePolicyManager().getRuntimePolicyAction(enforcementObjectId);
    }

    protected void log(final String txt) {
        logger.traceString(() -> "PolicyActionDeploymentHandler." + txt);
    }

    public Map<String, IPolicyActionScopeHandler> getPolicyScopeHandlers() {
        return policyScopeHandlers;
    }

    public void setPolicyScopeHandlers(Map<String, IPolicyActionScopeHandler> policyScopeHandlers) {
        this.policyScopeHandlers = policyScopeHandlers;
    }
}

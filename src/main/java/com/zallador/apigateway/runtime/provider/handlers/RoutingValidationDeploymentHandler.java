/*
 * Rejects deploying a service when a routing policy on its API points at an endpoint that the deny
 * check flags, but only if the extended setting pg.nativeServer.validatePrivateIPs is on.
 * handleDeploy gets the API's policy actions for each resource from the association store and
 * keeps those whose template key is in routingPolicies. It passes each one to
 * validateNativeServerUris, which loads the action's runtime form and checks every parameter whose
 * ID is in routingEndpointParams. Both lists come in through the setters and must be set before
 * deployment runs.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;

import java.util.List;
import java.util.Map;

public class RoutingValidationDeploymentHandler implements IDeploymentHandler<Service> {

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BasePolicyActionDeploymentHandler.class, ILoggerProvider.LoggingFacility.MEN);
    private static final ILogger logger = LOG_RES.logger();
    public static final String BEAN_NAME = "RoutingValidationDeploymentHandler";

    // list of policies that will be investigated for private IP addresses.
    private List<String> routingPolicies;
    // list of the endpoint parameters present in the above policies
    private List<String> routingEndpointParams;

    @Override
    public boolean handleDeploy(Service service) {
        // Boolean.parseBoolean returns false for null and for any text other than "true"
        // (case-insensitive), so a missing property leaves validation off.
        boolean validateNativeServerUris = Boolean.parseBoolean(
                (String) BaseUtils.getConfigurationPropertyValue("extended",
                        "pg.nativeServer.validatePrivateIPs"));
        // only do this step if the feature is enabled, else do nothing.
        if (!validateNativeServerUris) {
            return true;
        }
        IAPIPolicyAssociationStore associationManager = (IAPIPolicyAssociationStore) ConfigProvider.getInstance().getBeanProvider().getBean("apiPolicyAssociationStore");
        Map<String, List<PolicyAction>> resourceEnforcementForAPI = associationManager.getTreeForAPI(service.getApiId());
        // The first denied endpoint throws BadRequestException out of the stream, which stops all
        // remaining checks. The exception is logged with the API name and version and rethrown, so
        // the deploy fails.
        try {
            // look at each uri of the provided enforcements
            for (Map.Entry<String, List<PolicyAction>> resourceID : resourceEnforcementForAPI.entrySet()) {
                List<PolicyAction> allActions = resourceID.getValue();
                allActions.stream().filter(policyAction -> routingPolicies.contains(policyAction.getTemplateKey()))
                                           .forEach(policyAction -> validateNativeServerUris(policyAction));
            }
            return true;
        } catch (BadRequestException e) {
            LOG_RES.logger().error("0001.0169", new Object[] {service.getApiName(), service.getApiVersion()});
            throw e;
        }
    }

    /**
     * Reads parameters from the definition held by the runtime policy manager under the action's
     * ID, not from the action passed in.
     */
    private void validateNativeServerUris(PolicyAction policyAction) {
        IRuntimePolicyManager runtimePolicyManager = (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider().getBean("runtimePolicyManager");
        // get the policy realized at runtime to access any synapse object
        IPolicy runtimePolicy = runtimePolicyManager.getRuntimePolicyAction(policyAction.getId());
        PolicyAction runtimePolicyAction = (PolicyAction) runtimePolicy.getDefiniton();
        // get all the parameter of this runtime that are mentioned here
        for (String templateKey : routingEndpointParams) {
            List<PolicyActionParameter> params = ConvertorHelper.getAllPolicyParametersByID(templateKey,
                    runtimePolicyAction.getParameters());
            for (PolicyActionParameter param : params) {
                // Only the first value of each matching parameter is checked; a parameter with
                // values [a, b] has only a tested.
                String routingEndpoint = param.getValues().get(0);
                boolean isIpDenied = false;
                try {
                    isIpDenied = BaseCommonUtils.isIPDenied(routingEndpoint);
                } catch (Exception e) {
                    logger.error("0001.0170", new Object[] {routingEndpoint, e.getMessage()});
                    isIpDenied = true;
                }
                if (isIpDenied) {
                    // The localized text goes into the exception message, while the same key is
                    // also written to the error log.
                    String localizedMessage = LOG_RES.getLocalizedMessage("0001.0168",
                                                                          new Object[] {routingEndpoint});
                    LOG_RES.logger().error("0001.0168", new Object[] {routingEndpoint});
                    throw new BadRequestException(localizedMessage);
                }
            }
        }
    }

    @Override
    public void handleUndeploy(Service service, boolean shuttingDown) {
        // nothing to do here
    }

    public List<String> getRoutingPolicies() {
        return routingPolicies;
    }

    /**
     * Template keys of the policy actions that handleDeploy validates; the List.contains match
     * needs the keys to be exactly equal.
     */
    public void setRoutingPolicies(List<String> routingPolicies) {
        this.routingPolicies = routingPolicies;
    }

    public List<String> getRoutingEndpointParams() {
        return routingEndpointParams;
    }

    /**
     * IDs of the parameters that ConvertorHelper looks up in each selected policy's runtime
     * parameters.
     */
    public void setRoutingEndpointParams(List<String> routingEndpointParams) {
        this.routingEndpointParams = routingEndpointParams;
    }
}

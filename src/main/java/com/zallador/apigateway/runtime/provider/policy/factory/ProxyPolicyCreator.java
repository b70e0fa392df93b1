/*
 * Decides whether an API is reached through an app mesh or microgateway proxy and builds a load
 * balancer routing PolicyAction aimed at the proxy endpoints. A ProxyEndpoints built from the
 * GatewayAPI is the only state, and every query goes through it. Built actions carry the parent id
 * "proxy", which isProxyPolicAction checks. SynapseDelegatorCreator uses that check to choose a
 * ProxyDelegator.
 */
package com.zallador.apigateway.runtime.provider.policy.factory;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.proxy.ProxyEndpoints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProxyPolicyCreator {
    /**
     * Logging resources are fetched from ConfigProvider when the class loads, so its logging
     * provider must already be available by then.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ProxyPolicyCreator.class,
	    ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final ILogger logger = LOG_RES.logger();

    public static final String DEPLOYMENT_TYPE_APPMESH = "appmesh";
    public static final String DEPLOYMENT_TYPE_MICROGW = "microgateway";
    public static final String DEPLOYMENT_TYPE_APIGWAY = "apigateway";

    private static final String PROXY_PARENT_ID = "proxy";
    private ProxyEndpoints proxyEndpoints;

    public ProxyPolicyCreator(GatewayAPI api) {
	proxyEndpoints = new ProxyEndpoints(api);
    }

    /**
     * True when either microgateway or app mesh endpoints exist. A plain API gateway deployment,
     * with neither, gives false.
     */
    public boolean isProxyUsage() throws EffectivePolicyException {
	return proxyEndpoints.isMicrogatewayEndpoints() || proxyEndpoints.isAppmeshEndpoints();
    }

    public IPolicy createRuntimePolicyAction(IRuntimePolicyManager runtimePolicyManager) throws EffectivePolicyException {
	try {
	    // App mesh wins when both kinds are present, the same order getDeploymentType uses.
	    List<String> endpoints = proxyEndpoints.isAppmeshEndpoints() ? proxyEndpoints.getAppmeshEndpoints() : proxyEndpoints.getMicrogatewayEndpoints();
	    logger.traceString("createRuntimePolicyAction: create routing for endpoints: " + endpoints);

	    PolicyAction proxyPolicyAction = createLoadBalancerPolicyAction(endpoints);
	    return runtimePolicyManager.createRuntimePolicyAction(proxyPolicyAction);

	} catch (Exception e) {
	    // Any failure, including one from the runtime policy manager, reaches callers only as
	    // EffectivePolicyException.
	    throw new EffectivePolicyException(e);
	}
    }

    public PolicyAction recreateMicrogatewayLoadBalancerPolicyAction() throws EffectivePolicyException {
	// reset the cached endpoints and build a fresh load balancer policy action

	proxyEndpoints.reset();

	// Unlike createRuntimePolicyAction, this always uses the microgateway list, even when app mesh
	// endpoints exist. It returns the bare PolicyAction without handing it to a runtime policy
	// manager.
	return createLoadBalancerPolicyAction(proxyEndpoints.getMicrogatewayEndpoints());
    }

    /**
     * The parameter proxyEndpoints hides the field of the same name. The result is a tree: for
     * endpoints [a, b] the action gets two lbRouteTo parameters, each holding one endpointUri
     * parameter whose only value is a or b. An empty list gives an action with an empty parameter
     * list.
     */
    private PolicyAction createLoadBalancerPolicyAction(List<String> proxyEndpoints) {
	// create a load balancer loadBalancerRouting(lbRouting) to proxyEndpoints
	PolicyAction proxyPolicyAction = new PolicyAction();
	// Every action built here gets the same id, so the parent id, not the id, is what marks a
	// proxy action.
	proxyPolicyAction.setId("proxy-policy-action");
	proxyPolicyAction.setParentPolicyId(PROXY_PARENT_ID);
	proxyPolicyAction.setStageKey(null);
	proxyPolicyAction.setTemplateKey("loadBalancerRouting");

	List<PolicyActionParameter> proxyParams = new ArrayList<>();
	for (String proxyEndpoint : proxyEndpoints) {

	    PolicyActionParameter proxyParam = new PolicyActionParameter();
	    proxyParam.setTemplateKey("lbRouteTo");
	    proxyParam.setExtendedProperties(null);
	    List<PolicyActionParameter> endpointParams = new ArrayList<PolicyActionParameter>();

	    PolicyActionParameter endpointParam = new PolicyActionParameter();
	    endpointParam.setTemplateKey("endpointUri");
	    endpointParam.setValues(Collections.singletonList(proxyEndpoint));

	    endpointParams.add(endpointParam);

	    proxyParam.setParameters(endpointParams);
	    proxyParams.add(proxyParam);
	}
	proxyPolicyAction.setParameters(proxyParams);
	return proxyPolicyAction;
    }

    /**
     * Checked in the same order as createRuntimePolicyAction, app mesh first, with apigateway as
     * the fallback. AbstractService compares its stored deployment type against these same
     * constants.
     */
    public String getDeploymentType() throws EffectivePolicyException {
	if (proxyEndpoints.isAppmeshEndpoints()) {
	    return DEPLOYMENT_TYPE_APPMESH;
	} else if (proxyEndpoints.isMicrogatewayEndpoints()) {
	    return DEPLOYMENT_TYPE_MICROGW;
	} else {
	    return DEPLOYMENT_TYPE_APIGWAY;
	}
    }

    /**
     * Matches on the parent policy id alone, so any action whose parent id is "proxy" counts, not
     * only ones built here. The action must not be null.
     */
    public static boolean isProxyPolicAction(PolicyAction action) {
	return PROXY_PARENT_ID.equals(action.getParentPolicyId());
    }
}

package com.zallador.apigateway.core.alias.policyaction;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.archiveimport.acdl.IAssetDeployer;
import com.zallador.apigateway.core.alias.AliasUpdateManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.pg.alias.IAliasReplacementController;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PolicyActionAliasUpdateManager updates the runtime policy actions that are associated with an alias
 * when that alias is updated. After the alias replacement, the active APIs using the affected
 * policies are hot deployed.
 *
 */
public class PolicyActionAliasUpdateManager extends AliasUpdateManager<PolicyActionWrapper> {
	
	/** The Constant BEAN_NAME. */
	public static final String BEAN_NAME = "policyActionAliasUpdateManager";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(PolicyActionAliasUpdateManager.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	
	/**
	 * Instantiates a new PolicyActionAliasUpdateManager.
	 */
	public PolicyActionAliasUpdateManager() {
	}

	/**
	 * Reloads the runtime policy actions tied to the alias, then hot deploys the active APIs that
	 * use their parent policies. The first failing wrapper stops the whole run, so no API is hot
	 * deployed for that call.
	 */
	public void onAliasUpdate(String aliasName) throws Exception {
		
		LOG_RES.logger().debug("0004.0018", aliasName);
		// Reload runtime policies that are affected
		IRuntimePolicyManager rpm =  (IRuntimePolicyManager)BeanConfigUtil.getInstance().getBean("runtimePolicyManager");	
		
		List<PolicyActionWrapper> policyActions = getAssociatedObjects(aliasName);
		
		// A null list means nothing is associated, so nothing is reloaded or deployed. An empty
		// list gives the same result through the empty set check below.
		if(policyActions == null) {
			return;
		}
			
		// A set, so an API shared by several affected policies is hot deployed once per update.
		Set<GatewayAPI> associatedApisSet = new HashSet<>();
		for (PolicyActionWrapper wrapper : policyActions) {
			try{
				// The replacers append their nested parameter to the wrapper's list rather than
				// replacing it, so old parameters are dropped first.
				wrapper.setParameters(null); // delete parameters
				IAliasReplacementController arc = (IAliasReplacementController) BeanConfigUtil.getInstance().getBean("aliasReplacementController");
				PolicyManager policyManager  = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
				String policyId= wrapper.getPolicyAction().getParentPolicyId();
				arc.replace(wrapper);
				// The runtime action is updated only after the alias values have been written into
				// the wrapper.
				IPolicy runtimePolicyAction = rpm.updateRuntimePolicyAction(wrapper);
				runtimePolicyAction.setDefiniton(wrapper.getPolicyAction());
				associatedApisSet.addAll(policyManager.getAssociatedAPIsForPolicy(policyId));
			}catch(Exception e){
				LOG_RES.logger().errorStackTrace("0400.0001", e);
				// Wrappers already processed stay updated, but hot deployment never happens once
				// this throws.
				throw e;
			}
		}
		
		// Hot deployment must follow all alias replacements, as hotDeployAssociatedAPIs requires.
		if(!associatedApisSet.isEmpty()){
			hotDeployAssociatedAPIs(associatedApisSet);
		}
		
	}
	
		
	
	/* Hot deploy the APIs that are associated with a runtime policy. 
	 * Runtime policy replacement for aliases should be done before it is invoked.
	 */
	private static void hotDeployAssociatedAPIs(Set<GatewayAPI> associatedApisList) {

		IAssetDeployer importer = (IAssetDeployer)ConfigProvider.getInstance().getBeanProvider().getBean("assetDeployer");
		
		LOG_RES.logger().debugString("hotDeployAssociatedAPIs");
		
		// Inactive APIs are skipped and keep their current deployment.
		for (GatewayAPI gatewayAPI : associatedApisList) {
			if(gatewayAPI.getIsActive())
				importer.hotDeploy(gatewayAPI);
		}

	}

}

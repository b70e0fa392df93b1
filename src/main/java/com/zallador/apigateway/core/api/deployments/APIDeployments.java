/*
 * Works out which deployment types apply to an API and writes them, together with its endpoint
 * lists, onto the GatewayAPI. The constructor resolves the API's service through the apiManager
 * bean and builds proxy endpoints restricted to basic ones. addApiDeployments derives the type set
 * from both, and clean resets all three API fields to null.
 */
package com.zallador.apigateway.core.api.deployments;

import com.zallador.apigateway.api.model.APIDeploymentTypes;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.pg.exceptions.EffectivePolicyException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.proxy.ProxyEndpoints;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class APIDeployments {

	private final GatewayAPI api;
	private final Service service;
	private final ProxyEndpoints proxyEndpoints;
	private final APIManager apiManager = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
	
	public APIDeployments(GatewayAPI api) {
		this.api = api;
		this.service = apiManager.getService(api);
		this.proxyEndpoints = new ProxyEndpoints(api);
		this.proxyEndpoints.setBasicEndpoints(true);
	}

	public void addApiDeployments() throws EffectivePolicyException {

		// A set keeps each type once, but its iteration order, and so the order of the stored
		// list, is not fixed.
		Set<APIDeploymentTypes> deployments = new HashSet<>();

		List<String> microgatewayEndpoints = proxyEndpoints.getMicrogatewayEndpoints();
		boolean hasAppmeshEndpoints = proxyEndpoints.hasAppmeshEndpoints();

		if (service != null) {
			if (service.isMicrogatewayProxy()) {
				deployments.add(APIDeploymentTypes.MICROGATEWAY_PROXY);
			}
			deployments.add(APIDeploymentTypes.API_GATEWAY);
		}

		if (hasAppmeshEndpoints) {
			deployments.add(APIDeploymentTypes.APPMESH);
		} else if (!deployments.contains(APIDeploymentTypes.MICROGATEWAY_PROXY) && !microgatewayEndpoints.isEmpty()) {
			deployments.add(APIDeploymentTypes.MICROGATEWAY);
		}

		api.setDeployments(new ArrayList<>(deployments));
	}

	public void addMicrogatewayEndpoints() throws EffectivePolicyException {
		api.setMicrogatewayEndpoints(proxyEndpoints.getMicrogatewayEndpointInfos());
	}
	
	public void addAppMeshEndpoints() throws EffectivePolicyException {
		api.setAppMeshEndpoints(proxyEndpoints.getAppmeshEndpoints());
	}

	public void clean() {
		api.setDeployments(null);
		api.setMicrogatewayEndpoints(null);
		api.setAppMeshEndpoints(null);
	}
	
}

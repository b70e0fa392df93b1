/*
 * Holds a map of ServiceManager instances keyed by string, injected through the setter, and a
 * static lookup of the runtime policy manager bean through ConfigProvider; each
 * getRuntimePolicyManager call repeats that bean lookup.
 */
package com.zallador.apigateway.runtime.provider.manager;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.service.ServiceManager;

import java.util.Map;

public class AbstractRuntimeManager {

    protected Map<String, ServiceManager> serviceManagers;
	
	public static IRuntimePolicyManager getRuntimePolicyManager() {
		return (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider().getBean("runtimePolicyManager");
	}
	
	public Map<String, ServiceManager> getServiceManagers() {
		return serviceManagers;
	}

	public void setServiceManagers(Map<String, ServiceManager> serviceManagers) {
		this.serviceManagers = serviceManagers;
	}
}

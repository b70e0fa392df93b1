/*
 * Hands out one shared factory instance whose getFixManagement picks an IFixManagement
 * implementation from the configured cloud platform.
 */
package com.zallador.apigateway.cloud.fixmanagement;

public class FixManagementFactory {

	
	private static final FixManagementFactory FACTORY = new FixManagementFactory();
	
	private FixManagementFactory(){
		
	}
	
	public static FixManagementFactory getInstance() {
		return FACTORY;
	}
	
	/**
	 * Either Kubernetes platform value gives K8SFixManagement, and any other value, including a
	 * missing property, gives S3FixManagement. A new object is returned on each call.
	 */
	public IFixManagement getFixManagement() {
		
		String cloudPlatform = FixManagementConstants.CLOUD_PLATFORM;
		if(FixManagementConstants.PROP_VAL_K8S_ON_AWS.equals(cloudPlatform) || FixManagementConstants.PROP_VAL_K8S_ON_AZURE.equals(cloudPlatform)) {
			return new K8SFixManagement();
		}else {
			return new S3FixManagement();
		}
		
	}
}

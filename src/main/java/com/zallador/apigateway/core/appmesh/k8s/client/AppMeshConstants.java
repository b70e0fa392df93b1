/*
 * String keys shared by the app mesh code: configuration property names, log message keys,
 * Kubernetes annotation keys, resource type labels and a fabric8 system property name. The class
 * cannot be instantiated.
 */
package com.zallador.apigateway.core.appmesh.k8s.client;

public final class AppMeshConstants {

	
	private AppMeshConstants() {}
	
	public static final String APIGATEWAY_URL      		= "apigatewayUrl";
	public static final String APIGATEWAY_USERNAME     	= "apigatewayUsername";
	public static final String APIGATEWAY_PASS_KEY     	= "apigatewayPassword";		
	public static final String MICROGATEWAY_REPO       	= "microgatewayRepo";
	public static final String MICROGATEWAY_PORT       	= "microgatewayPort";
	public static final String NAMESPACES              	= "namespaces";
	public static final String NAMESPACE 				= "namespace";
	/**
	 * Message key the deployer passes to its debug and info log calls.
	 */
	public static final String LOG_KEY                 	= "0300.8889";
	public static final String MGW_DEFAULT_PORT 		= "7071";
    
	/**
	 * The deployer adds "." plus a service port name to it, and under that key stores the port's
	 * original target port.
	 */
	public static final String APP_MESH_MICROSERVICE_PORT = "appmesh.serviceport";
	/**
	 * The deployer sets this deployment annotation to "true" on deploy and removes it on undeploy.
	 */
	public static final String APP_MESH_MICROGATEWAY_DEPLOYED = "appmesh.microgateway.injected";
	public static final String ISTIO_PROXY_NAME 		= "istio-proxy";
	public static final String SERVICE_CLUSTER_LOCAL_PREFIX = ".svc.cluster.local";
	public static final String VIRTUAL_SERVICE_TYPE = "Virtual Service";
	public static final String DESTINATION_RULE_TYPE = "Destination Rule";
	/**
	 * Set to "true" by the config converter before it builds a client configuration.
	 */
	public static final String KUBERNETES_AUTOCONFIG_PROP = "kubernetes.disable.autoConfig";

	public static final String SERVICE_NOT_FOUND = "ServiceNotFound";
	
	public static final String LOGHDR = "AppMesh: ";
}

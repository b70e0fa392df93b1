/*
 * Constants shared by the deployer tasks: the pipeline keys they read from and write into IData,
 * the names of the ACDL root tags, the keys of the message catalog, and one shared logger. Classes
 * that implement this interface can use these names without qualifying them.
 */
package com.zallador.apigateway.deployer;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * 
 * 
 * This interface would contain all the constants used by the plugin.
 *
 */
public interface DeployerConstants {
	/**
	 * Joined to an asset type to form the property key that lists the IDs missing at checkpoint
	 * time. For example, type "ENDPOINT" gives "missing_ENDPOINT". Activating a checkpoint removes
	 * the prefix again to get the type back.
	 */
	public static final String MISSING_ARTIFACTS_PREFIX = "missing_";
	
	/**
	 * The logging resources are bound to DeployerPlugin and the archive export/import facility, so
	 * log output from the tasks is attributed there.
	 */
	public static final PGLoggingResources logRes = new PGLoggingResources(DeployerPlugin.class,
			ILoggerProvider.LoggingFacility.ARCHIVE_EXPORT_IMPORT);

	public static final PGLogger logger = logRes.logger();
	
	/*Parameters*/
	public static final String PARAM_MESSAGES="messages";
	public static final String PARAM_SUCCESSFUL="successful";
	public static final String PARAM_ASSET_IDENTIFIERS="assetIdentifiers";
	/*INPUT Parameters*/
	public static final String ARTIFACTS_IN_PARAM = "artifacts";
	public static final String APIGATEWAY_PACKAGE_NAME = "WmAPIGateway";
	public static final String APIGATEWAY_PRODUCT_NAME = "API Gateway";
	public static final String APIGATEWAY_NAMESPACE = "APIGateway";

	/* ACDL Root tags constants*/
	public static final String VERSION = "version";
	public static final String NAMESPACE = "namespace";
	public static final String PRODUCT_DETAILS = "productDetails";
		
	/*SERVICE INPUT PARAMETERS*/
	public static final String CHECKPOINT_ID_PARAM= "checkpointId";
	public static final String PRODUCT_NAMESPACE_PARAM= "productNamespace";
	public static final String DEPLOYMENT_ID_PARAM= "deploymentId";	
	public static final String ASSET_PARAM = "assets";
	public static final String SIMULATE_PARAM= "simulate";
	public static final String PARAM_ID="id";
	public static final String PARAM_TYPE="type";
	
	
	/*DELIVER ARTIFACTS*/
	public static final String API_GATEWAY_ASSETS="APIGatewayAssets";
	public static final String SUCCESS_MSG_KEY = "0600.0013";
	public static final String ERROR_MSG_KEY = "0600.0015";
	
	/**
	 * ActivateDeployment compares an ACDL's target namespace with this value, ignoring case, and
	 * imports only the ACDLs that match.
	 */
	public static final String APIGATEWAY_ACDL_NAMESPACE = "http://namespaces.zallador.com/webMethods/APIGateway";	
}

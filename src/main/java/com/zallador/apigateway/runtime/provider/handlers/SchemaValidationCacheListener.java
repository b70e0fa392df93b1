/*
 * Caches API schemas when a policy action is deployed, but only if the extended configuration
 * property pg.schema.cacheOnDeploy is true. The flag is checked first. Then the deployed action is
 * resolved to its runtime form, its delegate is unwrapped to reach the schema validation mediator,
 * and that mediator is asked to cache the service's schemas.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.runtime.provider.policy.RuntimePolicyAction;
import com.zallador.apigateway.runtime.provider.policy.SynapseDelegator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.ValidateAPISpecMediator;
import com.zallador.pg.service.Service;

import java.util.Map;

/**
 * This class is used to cache schemas on deploy
 */
public class SchemaValidationCacheListener extends BasePolicyActionDeploymentHandler
        implements IPolicyActionScopeHandler {

	/**
	 * Static, so the logging resources are resolved once at class load and shared by all
	 * instances.
	 */
	static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(SchemaValidationCacheListener.class,
					ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    protected static final ILogger logger = LOG_RES.logger();
    /**
     * Key looked up in the properties of the "extended" configuration.
     */
    private static String SCHEMA_CACHE_ON_DEPLOY = "pg.schema.cacheOnDeploy";
    
    public void handlePolicyAction(Service service,
			PolicyAction policyAction, String resourceID, boolean isRestAPI, PolicyScope policyScope) {
    	// The configuration is read again on each call rather than stored in a field.
    	if (!isCacheOnDeployEnabled()) {
    		return;// if the extended property set as value other than true
    	}
    	
    	RuntimePolicyAction runtimePolicyAction = getRuntimePolicyAction(policyAction);
		// No runtime counterpart for this action means there is no mediator to cache into.
		if(runtimePolicyAction == null){
			return;
		}
		// Both casts assume the action wraps a ValidateAPISpecMediator through a SynapseDelegator;
		// any other type throws ClassCastException here.
		SynapseDelegator delegate = (SynapseDelegator) runtimePolicyAction.getDelegate();
		ValidateAPISpecMediator mediator = (ValidateAPISpecMediator)delegate.getMediator();
		mediator.cacheSchema(service);
	}

	/**
     * Checks whether the extended property {@link #SCHEMA_CACHE_ON_DEPLOY}
     * is set to true.
     * @return true if schemas are to be cached on deploy, else false
     */
    private static boolean isCacheOnDeployEnabled() {
        // Starts false, so a missing config manager, missing extended configuration, missing key
        // or caught exception all disable caching.
        boolean isCacheOnDeploy = false;
        try {
            IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
            if(configuration == null) {
                return isCacheOnDeploy;
            }
            Configuration extendedConfigurations = configuration.getConfiguration("extended");
            if(extendedConfigurations == null) {
                return isCacheOnDeploy;
            }
            Map<String, Object> properties = extendedConfigurations.getProperties();
            String conversionEnabledStr = (String)properties.get(SCHEMA_CACHE_ON_DEPLOY);
            try {
                // parseBoolean gives true only for "true" in any case, so "TRUE" enables caching
                // while "yes" or null leave it false.
                isCacheOnDeploy = Boolean.parseBoolean(conversionEnabledStr);
            } catch (Exception e) {
                logger.errorString(() -> "Exception occured while retrieving " + SCHEMA_CACHE_ON_DEPLOY + ". Reason:" + e);
            }
        } catch (Exception e) {
            // Failures in the bean lookup or the casts end up here, are logged, and leave the flag
            // false.
            logger.errorString(() -> "Exception occured while retrieving " + SCHEMA_CACHE_ON_DEPLOY + ". Reason:" + e);
        }
        return isCacheOnDeploy;
    }

}

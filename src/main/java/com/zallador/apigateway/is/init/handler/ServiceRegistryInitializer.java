/*
 * Makes sure two default service registry aliases, one for ServiceConsul and one for Eureka, exist
 * at startup. Each is built from the model's defaults, tagged with TYPE, and created only when no
 * alias of that name exists, so an existing alias is left unchanged. Each creation runs in its own
 * try block, so a failure is logged and stops neither the other registry nor startup.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

public class ServiceRegistryInitializer implements Initializer {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ServiceRegistryInitializer.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Type stamped on both default models before they are saved.
     */
    private static final String TYPE = "serviceRegistryAlias";
    @Override
    public void initialize() throws RuntimeException {
        LOG_RES.logger().traceString("Initializing Service Registry");
        // ServiceConsul is handled before Eureka. The two share no state, so the order does not
        // change either result.
        initializeServiceConsul();
        initializeEureka();

    }

    private void initializeEureka() {
        try {
            AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            // Skips creation when an alias with this name is already stored.
            if (aliasManager.getAlias("EurekaDefault") == null) {
                LOG_RES.logger().traceString("Creating Eureka service registry with default values");
                ServiceRegistryModel eurekaDefault  = ServiceRegistryModel.getEurekaDefault();
                eurekaDefault.setType(TYPE);
                aliasManager.createAlias(eurekaDefault);
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
    }

    /**
     * Public, so it can be called without initialize, and it applies the same existence check
     * there.
     */
    public void initializeServiceConsul(){
        try {

            AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            if (aliasManager.getAlias("ServiceConsulDefault") == null) {
                LOG_RES.logger().traceString("Creating ServiceConsul service registry with default values");
                ServiceRegistryModel serviceConsulDefault = ServiceRegistryModel.getServiceConsulDefault();
                serviceConsulDefault.setType(TYPE);
                aliasManager.createAlias(serviceConsulDefault);
            }
        } catch (Exception e) {
            LOG_RES.logger().errorStackTrace(e.getMessage(), e);
        }
    }
}

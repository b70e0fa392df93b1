package com.zallador.apigateway.is.rest.resource.handler.policy;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.archiveimport.acdl.IAssetDeployer;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;

import java.util.List;
import java.util.Map;

/**
 * Helper methods for the hot-deployment of APIs associated with policies.
 */
public final class PolicyHotDeploymentHelper {

    // There is no reason to instantiate the helper, methods should be used statically
    private PolicyHotDeploymentHelper() {
    }

    /**
     * Execute an hot-deployment for the specified list of {@code GatewayAPI} object by requesting it to the
     * {@code IAssetDeployer} obtained from the beanprovider. Note that the hot-deployment will occur only for instance
     * of {@code GatewayAPI} defined as Active.
     *
     * @param associatedApisList the list of GatewayAPI object that needs to be hot-deployed
     */
    public static void hotDeployAssociatedAPIs(List<GatewayAPI> associatedApisList) {
        // Deployer is fetched from the bean provider on each call.
        IAssetDeployer importer = (IAssetDeployer) ConfigProvider.getInstance().getBeanProvider().getBean("assetDeployer");

        // The list must not be null; an empty list deploys nothing.
        for (GatewayAPI gatewayAPI : associatedApisList) {
            // Inactive APIs are skipped and left as they are.
            if (gatewayAPI.getIsActive()) {
                importer.hotDeploy(gatewayAPI);
            }
        }
    }

    /**
     * Check whenever the property 'enableHotDeploy' is considered to be true.
     *
     * @return true when its true, false if anything else (including null)
     */
    public static boolean isHotDeploymentEnabled() {
        IConfigurationManager configuration = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        // A missing configuration manager disables hot deployment rather than failing.
        if (configuration == null) {
            return false;
        }

        Configuration extendedConfigurations = configuration.getConfiguration("extended");
        if (extendedConfigurations != null) {
            Map<String, Object> properties = extendedConfigurations.getProperties();
            // The value must be stored as a String; any other type fails this cast with a
            // ClassCastException.
            String property = (String) properties.get("enableHotDeploy");
            if (property != null) {
                // parseBoolean ignores case: "TRUE" gives true, while "yes" or "1" give false.
                return Boolean.parseBoolean(property);
            }
        }

        return false;
    }
}

/*
 * Detaches a deleted API from every package that references it. onDelete asks the packageManager
 * bean for the packages associated with the API's id, removes that id from each package's API id
 * set and saves each package through the same manager. Create, update and load events do nothing.
 */
package com.zallador.apigateway.core.api.listener;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.core.manager.PackageManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Set;

public class PackageAPIListener implements GatewayEventListener<GatewayAPI> {

    public static final String BEAN_NAME = "PackageAPIListener";

    private PackageManager packageManager;

    private static PGLoggingResources LOGGER = new PGLoggingResources(PackageAPIListener.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

    @Override
    public void onCreate(GatewayAPI gatewayAPI) {
    }

    @Override
    public void onUpdate(GatewayAPI gatewayAPI, GatewayAPI gatewayAPI2) {

    }

    @Override
    public void onDelete(GatewayAPI obj) {
        String apiId = obj.getId();
        LOGGER.logger().traceString(() -> "Updating Packages for API " + apiId);
        // The manager is fetched from the bean registry on each delete.
        PackageManager packageManager = (PackageManager) BeanConfigUtil.getInstance().getBean("packageManager");
        for (com.zallador.apigateway.packages.Package associatedPackage : packageManager.getAssociatedPackagesForAPI(apiId)) {
            Set<String> apiIds = associatedPackage.getApiIds();
            apiIds.remove(apiId);
            // The modified set is written back and each package saved one at a time, so a failure
            // part-way leaves the earlier packages already updated.
            associatedPackage.setApiIds(apiIds);
            packageManager.update(associatedPackage);
            LOGGER.logger().traceString(() -> "Removed association with Package: " + associatedPackage.getName() + " and API: " + apiId);
        }
        LOGGER.logger().traceString(() -> "Packages updated successfully.");
    }

    @Override
    public void onLoad(GatewayAPI gatewayAPI) {

    }

}

/*
 * On deploy and undeploy of a service, gets the package IDs linked to the service's API from the
 * package runtime manager bean. It resolves each ID through the package manager bean and adds or
 * removes that package's policies on the service. Both managers are looked up by bean name from
 * BeanConfigUtil on every call instead of being kept in fields.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.packages.IPackageManager;
import com.zallador.pg.config.IDeploymentHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.service.IPackageRuntimeManager;
import com.zallador.pg.service.Service;

/**
 * This class handles the incoming events for deploy and undeploy and adds 
 * or removes corresponding package policies. 
 */
public class API2PackageDeploymentHandler implements
        IDeploymentHandler<Service>{

    @Override
    public boolean handleDeploy(Service service) {
        // Deploy does not null-check the service, while undeploy does.
        for (String packId : getPackageRuntimeManager().getPackages(service.getApiId())) {
            com.zallador.apigateway.packages.Package pack = getPackageManager().get(packId);
            // IDs that the package manager cannot resolve are skipped on deploy.
            if (pack != null) {
                getPackageRuntimeManager().addPackagePolicies(pack, service);
            }
        }
        // The result is false however many packages were applied.
        return false;
    }

    @Override
    public void handleUndeploy(Service service, boolean shuttingDown) {
        if (service != null) {
            for (String packId : getPackageRuntimeManager().getPackages(service.getApiId())) {
                com.zallador.apigateway.packages.Package pack = getPackageManager().get(packId);
                // The package is passed on exactly as the manager returns it, with no null check,
                // unlike deploy.
                getPackageRuntimeManager().removePackagePolicies(pack, service);
            }
        }
    }

    private IPackageRuntimeManager getPackageRuntimeManager() {
        return (IPackageRuntimeManager) BeanConfigUtil.getInstance()
                .getBean("packageDeploymentManager");
    }
    
    private IPackageManager getPackageManager() {
        return (IPackageManager) BeanConfigUtil.getInstance().getBean(
                "packageManager");
    }
}

/*
 * Registers a service's policy-action processing with the registry at deploy time, then hands over
 * to the base handler's deploy. Registry processing runs up to twice: once with true when
 * transaction-based licensing is on, and once with false when any metrics collection is on.
 * WebSocket services skip both. Any throwable is logged with the versioned service name and the
 * deploy returns false.
 */
package com.zallador.apigateway.runtime.provider.handlers;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.pg.license.LicenseNotificationScheduler;
import com.zallador.pg.pgmen.IPolicyActionRegistry;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.config.PgMenCSConfiguration;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.config.PgMenDESConfiguration;
import com.zallador.pg.pgmen.config.PgMenESConfiguration;
import com.zallador.pg.pgmen.config.PgMenJdbcConfiguration;
import com.zallador.pg.pgmen.config.PgMenPortalConfiguration;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.VersioningUtils;

/**
 * Deployment handler to register Policy Actions metrics
 */
public class PolicyActionDeploymentHandler extends BasePolicyActionDeploymentHandler {

    @Override
    public boolean handleDeploy(final Service service) {
        try {
            IPolicyActionRegistry registry = PgMenFactory.getRegistry();

            // Process LMT processing
            if (LicenseNotificationScheduler.isTransactionBasedLicenseEnabled() && service.getServiceType() != ServiceType.WEBSOCKET) {
                // Both passes may run for one service; this one passes true and the one below
                // passes false.
                registry.deploymentProcessing(service.getApiName(), service.getApiId(), service.getApiVersion(),
                    true, service.getDefaultPolicyScope());
            }

            // Process Collecting metrics processing
            if (reportingMetrics() && service.getServiceType() != ServiceType.WEBSOCKET) {
                registry.deploymentProcessing(service.getApiName(), service.getApiId(), service.getApiVersion(), false,
                    service.getDefaultPolicyScope());
            }

            // The base handler runs only after both registry passes complete without throwing, and
            // its result is returned unchanged.
            return super.handleDeploy(service);

        } catch (Throwable e) {
            // Catching Throwable covers errors as well as exceptions, including any thrown by the
            // base handler, so they end as a failed deploy instead of propagating.
            LOG_RES.logger().error("0200.0002", new Object[]{VersioningUtils.getServiceNameWithVersion(service), e.getMessage()}, e);
            return false;
        }
    }

    /**
     * True when any one of the six configurations reports collection enabled.
     */
    private boolean reportingMetrics() {
        return PgMenConfiguration.inst().isPdCollectionEnabled() || PgMenJdbcConfiguration.inst().isPdCollectionEnabled()
            || PgMenPortalConfiguration.inst().isPdCollectionEnabled()
            || PgMenESConfiguration.inst().isPdCollectionEnabled() || PgMenDESConfiguration.inst().isPdCollectionEnabled()
            || PgMenCSConfiguration.inst().isPdCollectionEnabled();
    }
}

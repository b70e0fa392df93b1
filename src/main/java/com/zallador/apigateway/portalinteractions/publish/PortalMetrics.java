/*
 * Records a portal error metric for each gateway REST response whose status code shows a
 * non-success result.
 */
package com.zallador.apigateway.portalinteractions.publish;

import com.zallador.apigateway.portalinteractions.core.ApiGatewayRestResponse;
import com.zallador.pg.metrics.ComponentMetrics;

public final class PortalMetrics {

    private PortalMetrics() {
    }

    static void incrementErrorCountOnHttpErrors(ApiGatewayRestResponse response) {
        // Redirects count too: a 302 increments the count, a 200 does not.
        if (response.getCode() >= 300) {
            ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.PORTAL);
        }
    }
}

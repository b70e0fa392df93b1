/*
 * Resolves a transport name to its protocol and returns the endpoints that protocol lists for the
 * given service type.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.apigateway.runtime.provider.service.Protocols;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ITransportValidator;

import java.util.Arrays;
import java.util.List;

/**
 * Validates Transport
 *
 */
public class TransportValidator implements ITransportValidator {
    public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ITransportValidator.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    public TransportValidator() {
    }

    /**
     * The returned list is fixed-size because it is backed by the array from getEndpoints.
     */
    public List<String> containsValidTransport(final ServiceType serviceType, final String transport) throws Exception {
        try {
            Protocols protocols = Protocols.getEnum(transport);
            return Arrays.asList(protocols.getEndpoints(serviceType));
        } catch (Exception ex) {
            // Transport not found; log and rethrow.
            LOG_RES.logger().debugString(() -> "Endpoint not available for protocol - " + transport + ", ex - " + ex.getMessage());
            // The same exception is rethrown after a debug-level log, so callers still see why the
            // lookup failed.
            throw ex;
        }
    }
}

/*
 * Runs the application's startup initializers one after another once the license check passes.
 * process requires either the policy management gateway flag or the threat protection flag from
 * KeyInfo and throws InvalidLicenseException otherwise, before any initializer runs. The
 * initializer list arrives through Spring autowiring or the setter, and each entry's initialize is
 * called in list order, with its start and completion logged.
 */
package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.core.exceptions.InvalidLicenseException;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.lic.KeyInfo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class StartupHandler {

    /**
     * The order of this list is the order in which initializers run.
     */
    @Autowired
    private List<Initializer> initializers;

    public void setInitializers(List<Initializer> initializers) {
        this.initializers = initializers;
    }

    final static private PGLoggingResources LOG_RES = new PGLoggingResources(StartupHandler.class, ILoggerProvider.LoggingFacility.MEN_RUNTIME);

    public void process() throws InvalidLicenseException {

        final boolean policyManagementGatewayLicensed = KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed() || KeyInfo.getApiGatewayComponentInfo().isPolicyManagementThreatProtectionLicensed();
        LOG_RES.logger().traceString(() -> "policyManagementGatewayLicensed - " + policyManagementGatewayLicensed);

        // If the license is not an API gateway license then we need not proceed
        if (!policyManagementGatewayLicensed) {
            LOG_RES.logger().traceString(() -> "Skipping  Initialization as License is not API Gateway License");
            // Thrown before the null check and the loop, so with an unlicensed key no initializer
            // runs at all.
            throw new InvalidLicenseException("License supplied is not a valid API Gateway license");
        }

        // With no list injected or set, process returns quietly once the license check has passed.
        if (initializers == null) return;
        for (Initializer initializer : initializers){
            LOG_RES.logger().infoString("Initializer " + initializer.getClass().toString() + " started.");
            // Not wrapped in try/catch, so a RuntimeException from one initializer leaves process,
            // skips its completion log and stops the remaining initializers.
            initializer.initialize();
            LOG_RES.logger().infoString("Initializer " + initializer.getClass().toString() + " completed.");
        }
    }
}

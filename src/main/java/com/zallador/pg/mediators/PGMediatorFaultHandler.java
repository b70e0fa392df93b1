package com.zallador.pg.mediators;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.MediatorFaultHandler;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

/**
 * Runs the fault sequence of a gateway service when the processing of a message fails. The message
 * is marked as in error processing ("pg.error.execution") before the fault mediator runs.
 */
public class PGMediatorFaultHandler extends MediatorFaultHandler {

    public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(PGMediatorFaultHandler.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    public static final String ERROR_EXECUTION = "pg.error.execution";

    public PGMediatorFaultHandler(Mediator faultMediator) {
        super(faultMediator);
    }

    @Override
    public void handleFault(MessageContext synCtx, Exception e) {
        synCtx.setProperty(ERROR_EXECUTION, Boolean.TRUE);
        LOG_RES.logger().debugString(() -> "Running the fault sequence for: " + (e == null ? null : e.getMessage()));
        super.handleFault(synCtx, e);
    }

    @Override
    public void onFault(MessageContext synCtx) {
        if (synCtx.getProperty(ERROR_EXECUTION) == null) {
            synCtx.setProperty(ERROR_EXECUTION, Boolean.TRUE);
        }
        super.onFault(synCtx);
    }
}

/*
 * Wraps a Synapse Mediator as a policy delegator: run hands the message context to the mediator
 * and returns its result unchanged, with optional trace logging around it. setMediator has to be
 * called before run, since run calls mediate on the field directly.
 */
package com.zallador.apigateway.runtime.provider.policy;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.IPolicyDelegator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.builtin.SendMediator;

/**
 * Delegator for ESB Policies. Has reference to synapse Mediator Implemented by ESB stages and used for Chaining.
 *
 */
public class SynapseDelegator implements IPolicyDelegator {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(SynapseDelegator.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
    private static final ILogger logger = LOG_RES.logger();

    /**
     * Package-private; set through setMediator.
     */
    Mediator mediator;

    public void setMediator(final Mediator mediator) {
        this.mediator = mediator;
    }

    public Mediator getMediator() {
        return mediator;
    }

    /**
     * This will call the mediate method on the synapse mediator.
     * 
     * @param synCtx
     * @return whether the mediation is successful or not.
     */
    @Override
    public boolean run(final MessageContext synCtx) {
        // Tracing is skipped for MTOM messages, and isDoingMTOM is only consulted when trace
        // logging is enabled.
        if (logger.isTraceEnabled() && !synCtx.isDoingMTOM()) {
            logger.traceString(() -> "SynapseDelegator.run with mediator " + mediator + ", context: " + synCtx);
            // Only a SendMediator has an endpoint whose address can be traced.
            if (mediator instanceof SendMediator) {
                traceEndpoint((SendMediator) mediator);
            }
        }
        
        return mediator.mediate(synCtx);
    }

    private void traceEndpoint(final SendMediator sendMediator) {
        // Endpoints of other types, and DelegatorEndpoints with no definition, are not traced.
        if (sendMediator.getEndpoint() instanceof DelegatorEndpoint) {
            DelegatorEndpoint dep = (DelegatorEndpoint) sendMediator.getEndpoint();
            if (dep != null && dep.getDefinition() != null) {
                logger.traceString(() -> "Send mediator endpoint: " + dep.getDefinition().getAddress());
            }
        }
    }

}

package com.zallador.pg.axis2;

import org.apache.axis2.AxisFault;
import org.apache.axis2.engine.MessageReceiver;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2Sender;
import org.apache.synapse.mediators.base.SequenceMediator;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PGHttpExceptionMediator;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * Receives the requests of a SOAP API: runs the request policies of the API (its in sequence, which
 * routes the request to the native service), then the deferred mediators, then the response
 * policies (its out sequence), and sends the response back with the status set on the message. A
 * failure runs the fault sequence of the API, which ends with the error response.
 */
public class PGProxyMessageReceiver implements MessageReceiver {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGProxyMessageReceiver.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private final Service service;

    private String name;

    public PGProxyMessageReceiver(Service service) {
        this.service = service;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void receive(org.apache.axis2.context.MessageContext axisCtx) throws AxisFault {
        SynapseConfiguration synCfg = PolicyGateway.getPGConfiguration();
        SynapseEnvironment synEnv = PolicyGateway.getPGSynapseEnvironment();
        PGAxis2MessageContext synCtx = new PGAxis2MessageContext(axisCtx, synCfg, synEnv);
        synCtx.setProperty(MessageContextUtils.PG_SERVICE, service);
        synCtx.setProperty("proxy.name", name);
        axisCtx.setProperty(MessageContextUtils.PG_SERVICE, service);
        FaultHandler faultHandler = createFaultHandler(synCtx);
        synCtx.pushFaultHandler(faultHandler);
        try {
            boolean ok = mediate(service.getInsequenceForCurrentInvoke(synCtx), synCtx);
            if (ok) {
                ok = synCtx.getLazyMediatorProcessor().process(synCtx);
            }
            if (ok) {
                synCtx.setResponse(true);
                ok = mediate(service.getOutsequenceForCurrentInvoke(synCtx), synCtx);
            }
            if (!ok) {
                LOG_RES.logger().debugString(() -> "Processing of " + name + " stopped by a policy");
            }
        } catch (RuntimeException e) {
            LOG_RES.logger().debugStackTrace("Processing of " + name + " failed", e);
            faultHandler.handleFault(synCtx, e);
        }
        if (!synCtx.isResponse()) {
            synCtx.setResponse(true);
        }
        // A status the policies or the fault sequence set goes out with the answer.
        if (synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
            axisCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
        }
        synCtx.setTo(null);
        Axis2Sender.sendBack(synCtx);
    }

    private static boolean mediate(IPolicySequence sequence, MessageContext synCtx) {
        return sequence == null || sequence.mediate(synCtx);
    }

    private FaultHandler createFaultHandler(MessageContext synCtx) {
        SequenceMediator faultSequence = new SequenceMediator();
        IPolicySequence configured = service.getFaultsequenceForCurrentInvoke(synCtx);
        if (configured != null && configured.getAsSynapseMediators() != null) {
            faultSequence.addAll(configured.getAsSynapseMediators());
        }
        faultSequence.addChild(new PGHttpExceptionMediator());
        return new PGMediatorFaultHandler(faultSequence);
    }
}

package com.zallador.pg.axis2;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.core.axis2.Axis2MessageContext;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;

/**
 * The Synapse message context of a SOAP API invocation. Its payload is the SOAP envelope; mediators
 * that must run after the request has been converted (SOAP to REST) are queued on its
 * {@link LazyMediatorProcessor}.
 */
public class PGAxis2MessageContext extends Axis2MessageContext implements GatewayMessageContext {

    private final LazyMediatorProcessor lazyMediatorProcessor = new LazyMediatorProcessor();

    public PGAxis2MessageContext(org.apache.axis2.context.MessageContext axisMsgCtx,
            SynapseConfiguration synCfg, SynapseEnvironment synEnv) {
        super(axisMsgCtx, synCfg, synEnv);
    }

    public LazyMediatorProcessor getLazyMediatorProcessor() {
        return lazyMediatorProcessor;
    }

    @Override
    public Service getService() {
        Object service = getProperty(MessageContextUtils.PG_SERVICE);
        if (service == null && getAxis2MessageContext() != null) {
            service = getAxis2MessageContext().getProperty(MessageContextUtils.PG_SERVICE);
        }
        return service instanceof Service ? (Service) service : null;
    }

    /**
     * @return the payload: the cached REST content when there is one, else the SOAP envelope; null
     *         when there is no content factory or no envelope
     */
    @Override
    public IContent createContent() {
        IContentFactory factory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        if (factory == null) {
            return null;
        }
        String contentType = (String) getProperty("ContentType");
        if (contentType == null && getAxis2MessageContext() != null) {
            Object type = getAxis2MessageContext().getProperty("ContentType");
            contentType = type == null ? "text/xml" : type.toString();
        }
        String text;
        if (getAxis2MessageContext() != null && RESTUtil.isContentCached(getAxis2MessageContext())) {
            text = RESTUtil.getAsStringFromCache(getAxis2MessageContext());
        } else {
            SOAPEnvelope envelope = getEnvelope();
            if (envelope == null) {
                return null;
            }
            text = envelope.toString();
        }
        return factory.createContent(contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sets the payload: cached REST content is replaced as text, else the content is read as the new
     * SOAP envelope (or as the XML of its body).
     */
    @Override
    public void setContent(IContent content) throws Exception {
        if (content == null) {
            return;
        }
        String text = content.getAsString();
        if (getAxis2MessageContext() != null && RESTUtil.isContentCached(getAxis2MessageContext())) {
            RESTUtil.putToCache(getAxis2MessageContext(), text);
            return;
        }
        try {
            setEnvelope(com.zallador.pg.mediators.utils.MessageContextSoapWriter.getSOAPEnvelope(this, text));
        } catch (AxisFault e) {
            throw e;
        } catch (Exception e) {
            setEnvelope(RESTUtil.getEnvelopeFromStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
        }
    }

    /**
     * The mediators deferred until the request is ready for them; they run in the order added.
     */
    public static class LazyMediatorProcessor {

        private final List<Mediator> mediators = new ArrayList<Mediator>();

        public synchronized void addMediator(Mediator mediator) {
            if (mediator != null) {
                mediators.add(mediator);
            }
        }

        public synchronized List<Mediator> getMediators() {
            return Collections.unmodifiableList(new ArrayList<Mediator>(mediators));
        }

        public synchronized boolean hasMediators() {
            return !mediators.isEmpty();
        }

        /**
         * Runs the deferred mediators once, in order, stopping at the first that stops the message.
         *
         * @return false when a mediator stopped the message
         */
        public boolean process(MessageContext synCtx) {
            List<Mediator> toRun;
            synchronized (this) {
                toRun = new ArrayList<Mediator>(mediators);
                mediators.clear();
            }
            for (Mediator mediator : toRun) {
                if (!mediator.mediate(synCtx)) {
                    return false;
                }
            }
            return true;
        }
    }
}

/*
 * Implements the Synapse MessageContext contract with in-memory fields only, so gateway contexts
 * can be mediated without an Axis2 message underneath. Sequence, endpoint and entry lookups go to
 * the SynapseConfiguration and give null while none is set. The response flag is the switch shared
 * by createContent and setContent, which use it to choose between the request and the response
 * payload. It must therefore be set before the payload of the current direction is read or
 * replaced. Properties and context entries are plain HashMaps with no synchronization here.
 */
package com.zallador.pg.context;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.service.Service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.endpoints.Endpoint;

/**
 * A Synapse message context that lives without an Axis2 message: the gateway's HTTP and
 * WebSocket contexts keep their addressing data, properties and payloads here, in memory.
 */
public abstract class AbstractGatewayMessageContext implements GatewayMessageContext {

    /**
     * Set by the constructor and replaceable through its setter. It may be null, and every lookup
     * that uses it checks for that.
     */
    private SynapseConfiguration configuration;
    private SynapseEnvironment environment;
    /**
     * Holds no null values, because setProperty removes the key instead of storing null.
     */
    private Map<String, Object> properties = new HashMap<>();
    /**
     * Shadows the configuration's entries in getEntry. setContextEntries turns a null map into an
     * empty one, so this field is never null.
     */
    private Map<String, Object> contextEntries = new HashMap<>();
    /**
     * Final and never reassigned, so the stack returned by getFaultStack is the same live stack
     * that pushFaultHandler adds to.
     */
    private final Stack<FaultHandler> faultStack = new Stack<>();

    /**
     * Stays null unless a caller sets an envelope, and isSOAP11 depends on it.
     */
    private SOAPEnvelope envelope;
    private EndpointReference faultTo;
    private EndpointReference from;
    private EndpointReference replyTo;
    private EndpointReference to;
    /**
     * The whole array is kept, but getRelatesTo exposes only its first element.
     */
    private RelatesTo[] relatesTo;
    private String messageID;
    private String wsaAction;
    private String soapAction;
    private String wsaMessageID;
    private boolean doingMTOM;
    private boolean doingSWA;
    private boolean doingPOX;
    private boolean doingGET;
    private boolean response;
    private boolean faultResponse;
    private int tracingState;

    private Service service;
    /**
     * The two payloads. Which one createContent and setContent touch is decided by the response
     * flag.
     */
    private IContent requestContent;
    private IContent responseContent;

    protected AbstractGatewayMessageContext(SynapseConfiguration configuration, SynapseEnvironment environment) {
        this.configuration = configuration;
        this.environment = environment;
    }

    @Override
    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public IContent getRequestContent() {
        return requestContent;
    }

    public void setRequestContent(IContent requestContent) {
        this.requestContent = requestContent;
    }

    public IContent getResponseContent() {
        return responseContent;
    }

    public void setResponseContent(IContent responseContent) {
        this.responseContent = responseContent;
    }

    @Override
    public IContent createContent() {
        // Creates nothing; it returns the stored payload of the current direction. For example,
        // after setResponse(true) it returns responseContent. The result may be null.
        return isResponse() ? responseContent : requestContent;
    }

    @Override
    public void setContent(IContent content) {
        // Only the payload of the current direction is replaced. The other one keeps its value and
        // shows up again if the response flag is flipped back.
        if (isResponse()) {
            responseContent = content;
        } else {
            requestContent = content;
        }
    }

    @Override
    public SynapseConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(SynapseConfiguration configuration) {
        // From this call on, the sequence, endpoint and entry lookups all read the new
        // configuration.
        this.configuration = configuration;
    }

    @Override
    public SynapseEnvironment getEnvironment() {
        return environment;
    }

    @Override
    public void setEnvironment(SynapseEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public Map<String, Object> getContextEntries() {
        return contextEntries;
    }

    @Override
    public void setContextEntries(Map<String, Object> contextEntries) {
        this.contextEntries = contextEntries == null ? new HashMap<>() : contextEntries;
    }

    @Override
    public Mediator getMainSequence() {
        // A missing configuration yields null instead of an exception. The same holds for the
        // three lookups below and for getEntry's fallback.
        return configuration == null ? null : configuration.getMainSequence();
    }

    @Override
    public Mediator getFaultSequence() {
        return configuration == null ? null : configuration.getFaultSequence();
    }

    @Override
    public Mediator getSequence(String key) {
        return configuration == null ? null : configuration.getSequence(key);
    }

    @Override
    public Mediator getSequenceTemplate(String key) {
        return configuration == null ? null : configuration.getSequenceTemplate(key);
    }

    @Override
    public Endpoint getEndpoint(String key) {
        return configuration == null ? null : configuration.getEndpoint(key);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    /**
     * A context entry wins over the configuration's entry of the same key, as in Synapse.
     */
    @Override
    public Object getEntry(String key) {
        // A key that is missing from contextEntries, or mapped to null there, falls through to the
        // configuration. For example, "a" present in both returns the context's value.
        Object entry = contextEntries.get(key);
        if (entry == null && configuration != null) {
            entry = configuration.getEntry(key);
        }
        return entry;
    }

    @Override
    public void setProperty(String key, Object value) {
        // A null value removes the key, so a later getProperty returns null either way.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public Set getPropertyKeySet() {
        // Returns the HashMap's live key view, so removing a key from it removes that property.
        return properties.keySet();
    }

    /**
     * @return the SOAP envelope set on this context; HTTP and WebSocket messages have none.
     */
    @Override
    public SOAPEnvelope getEnvelope() {
        return envelope;
    }

    @Override
    public void setEnvelope(SOAPEnvelope envelope) {
        this.envelope = envelope;
    }

    @Override
    public EndpointReference getFaultTo() {
        return faultTo;
    }

    @Override
    public void setFaultTo(EndpointReference faultTo) {
        this.faultTo = faultTo;
    }

    @Override
    public EndpointReference getFrom() {
        return from;
    }

    @Override
    public void setFrom(EndpointReference from) {
        this.from = from;
    }

    @Override
    public String getMessageID() {
        return messageID;
    }

    @Override
    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    @Override
    public RelatesTo getRelatesTo() {
        // A null or empty array gives null. Otherwise only index 0 is returned: with two RelatesTo
        // values set, the first one comes back.
        return relatesTo == null || relatesTo.length == 0 ? null : relatesTo[0];
    }

    @Override
    public void setRelatesTo(RelatesTo[] relatesTo) {
        this.relatesTo = relatesTo;
    }

    @Override
    public EndpointReference getReplyTo() {
        return replyTo;
    }

    @Override
    public void setReplyTo(EndpointReference replyTo) {
        this.replyTo = replyTo;
    }

    @Override
    public EndpointReference getTo() {
        return to;
    }

    @Override
    public void setTo(EndpointReference to) {
        this.to = to;
    }

    @Override
    public void setWSAAction(String wsaAction) {
        this.wsaAction = wsaAction;
    }

    @Override
    public String getWSAAction() {
        return wsaAction;
    }

    @Override
    public String getSoapAction() {
        return soapAction;
    }

    @Override
    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

    @Override
    public void setWSAMessageID(String wsaMessageID) {
        this.wsaMessageID = wsaMessageID;
    }

    @Override
    public String getWSAMessageID() {
        return wsaMessageID;
    }

    @Override
    public boolean isDoingMTOM() {
        return doingMTOM;
    }

    @Override
    public boolean isDoingSWA() {
        return doingSWA;
    }

    @Override
    public void setDoingMTOM(boolean doingMTOM) {
        this.doingMTOM = doingMTOM;
    }

    @Override
    public void setDoingSWA(boolean doingSWA) {
        this.doingSWA = doingSWA;
    }

    @Override
    public boolean isDoingPOX() {
        return doingPOX;
    }

    @Override
    public void setDoingPOX(boolean doingPOX) {
        this.doingPOX = doingPOX;
    }

    @Override
    public boolean isDoingGET() {
        return doingGET;
    }

    @Override
    public void setDoingGET(boolean doingGET) {
        this.doingGET = doingGET;
    }

    @Override
    public boolean isSOAP11() {
        // True only when an envelope is set and its namespace is the SOAP 1.1 one. A SOAP 1.2
        // envelope, or no envelope at all as for plain HTTP, gives false.
        return envelope != null
                && SOAP11Constants.SOAP_ENVELOPE_NAMESPACE_URI.equals(envelope.getNamespace().getNamespaceURI());
    }

    @Override
    public void setResponse(boolean response) {
        this.response = response;
    }

    @Override
    public boolean isResponse() {
        // Read by createContent and setContent to pick the payload.
        return response;
    }

    @Override
    public void setFaultResponse(boolean faultResponse) {
        this.faultResponse = faultResponse;
    }

    @Override
    public boolean isFaultResponse() {
        return faultResponse;
    }

    @Override
    public int getTracingState() {
        return tracingState;
    }

    @Override
    public void setTracingState(int tracingState) {
        this.tracingState = tracingState;
    }

    @Override
    public Stack<FaultHandler> getFaultStack() {
        return faultStack;
    }

    @Override
    public void pushFaultHandler(FaultHandler faultHandler) {
        // Pushes onto the same stack that getFaultStack returns. Nothing in this class pops from
        // it.
        faultStack.push(faultHandler);
    }

    @Override
    public Log getServiceLog() {
        // Looks up a commons-logging Log named after the runtime subclass on every call; nothing
        // is cached.
        return LogFactory.getLog(getClass());
    }
}

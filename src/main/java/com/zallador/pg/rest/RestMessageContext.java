package com.zallador.pg.rest;

import com.zallador.apigateway.runtime.tracer.TracerConstants;
import com.zallador.pg.config.IAnalyticsManager;
import com.zallador.pg.context.AbstractGatewayMessageContext;
import com.wm.app.b2b.server.HTTPResponse;

import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;

/**
 * The message context of a REST (HTTP) call through the gateway: besides the Synapse state it
 * keeps the client's HTTP response, the matched resource and method, and the analytics manager
 * of the call.
 */
public class RestMessageContext extends AbstractGatewayMessageContext {

    private Object httpResponse;
    private BiConsumer<Integer, String> responseSetter;
    private IAnalyticsManager analyticsMgr;
    private String methodType;
    private String resourcePath;
    private String responseContentType;
    private String protocol;
    private String sessionId;
    private boolean preflightRequest;

    public RestMessageContext(SynapseConfiguration configuration, SynapseEnvironment environment) {
        super(configuration, environment);
    }

    /**
     * A context with no Synapse configuration or environment, for calls made outside a mediation
     * (e.g. sending to a custom destination).
     */
    public RestMessageContext() {
        this(null, null);
    }

    /**
     * @return the client's HTTP response (a host {@code HTTPResponse}).
     */
    public Object getHttpResponse() {
        return httpResponse;
    }

    public void setHttpResponse(Object httpResponse) {
        this.httpResponse = httpResponse;
    }

    /**
     * @return the status code currently set on the client's HTTP response; 200 while none is set.
     */
    public int getHttpReturnCode() {
        if (httpResponse instanceof HTTPResponse && ((HTTPResponse) httpResponse).getHeader() != null) {
            int code = ((HTTPResponse) httpResponse).getHeader().getResponseCode();
            if (code > 0) {
                return code;
            }
        }
        return 200;
    }

    /**
     * @return the status code the mediation set for the client, or null when none is set.
     */
    public Integer getResponseCode() {
        Object code = getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof String) {
            try {
                return Integer.valueOf(((String) code).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The setter writes a status code and message to the client's HTTP response.
     */
    public BiConsumer<Integer, String> getResponseSetter() {
        return responseSetter;
    }

    public void setResponseSetter(BiConsumer<Integer, String> responseSetter) {
        this.responseSetter = responseSetter;
    }

    public IAnalyticsManager getAnalyticsMgr() {
        return analyticsMgr;
    }

    public void setAnalyticsMgr(IAnalyticsManager analyticsMgr) {
        this.analyticsMgr = analyticsMgr;
    }

    /**
     * @return the HTTP method of the matched operation, in lower case (for example "get").
     */
    public String getMethodType() {
        return methodType;
    }

    public void setMethodType(String methodType) {
        this.methodType = methodType;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * @return the content type set for the response, or else the Content-Type of the response
     *         transport headers (null when neither is there).
     */
    public String getResponseContentType() {
        if (responseContentType != null) {
            return responseContentType;
        }
        Object headers = getProperty("RESPONSE_TRANSPORT_HEADERS");
        if (headers instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) headers).entrySet()) {
                if (entry.getKey() != null && "Content-Type".equalsIgnoreCase(entry.getKey().toString())
                        && entry.getValue() != null) {
                    return entry.getValue().toString();
                }
            }
        }
        return null;
    }

    public void setResponseContentType(String responseContentType) {
        this.responseContentType = responseContentType;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isPreflightRequest() {
        return preflightRequest;
    }

    public void setPreflightRequest(boolean preflightRequest) {
        this.preflightRequest = preflightRequest;
    }

    /**
     * A plain REST call is the API's own call, not a step of another API's call.
     */
    public boolean isParticipatingAPIContext() {
        return false;
    }

    /**
     * @return the kind of external call this context makes to its backend.
     */
    public String getExternalCallType() {
        return TracerConstants.NATIVE_SERVICE_CALL;
    }
}

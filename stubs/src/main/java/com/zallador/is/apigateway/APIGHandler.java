// Stand-in for the host server's API Gateway hook (not served by any registry): only the members this project calls.
package com.zallador.is.apigateway;

import com.wm.app.b2b.server.APIGInvokeDecider;

/**
 * The host's single entry for gateway requests: the gateway registers its request processor (and
 * optionally an invoke decider); the host passes each request state to handle().
 */
public final class APIGHandler {

    private static final APIGHandler INSTANCE = new APIGHandler();

    private volatile APIGRequestProcessor processor;
    private volatile APIGInvokeDecider invokeDecider;

    private APIGHandler() {
    }

    public static APIGHandler getInstance() {
        return INSTANCE;
    }

    public void registerReqProcessor(APIGRequestProcessor processor) {
        this.processor = processor;
    }

    public void deRegisterReqProcessor() {
        this.processor = null;
    }

    public APIGRequestProcessor getReqProcessor() {
        return processor;
    }

    public void registerAPIGInvokeDecider(APIGInvokeDecider decider) {
        this.invokeDecider = decider;
    }

    public APIGInvokeDecider getAPIGInvokeDecider() {
        return invokeDecider;
    }

    /** True when a processor is registered and the URL is one of its APIs. */
    public boolean isGatewayRequest(String requestUrl) {
        APIGRequestProcessor p = processor;
        return p != null && p.isMediatorRequest(requestUrl);
    }

    /** Hands the state to the registered processor; without one, the state is marked as a fault. */
    public APIGState handle(APIGState state) {
        APIGRequestProcessor p = processor;
        if (p == null) {
            state.setFault(true);
            return state;
        }
        return p.processRequest(state);
    }
}

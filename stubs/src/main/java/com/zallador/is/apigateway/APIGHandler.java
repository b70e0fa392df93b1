// Stand-in for the host server's API Gateway hook (not served by any registry): only the members this project calls.
package com.zallador.is.apigateway;

import com.wm.app.b2b.server.APIGInvokeDecider;

/**
 * The host's single entry for gateway requests: the gateway registers its request processor (and
 * optionally an invoke decider).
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

    public void registerAPIGInvokeDecider(APIGInvokeDecider decider) {
        this.invokeDecider = decider;
    }
}

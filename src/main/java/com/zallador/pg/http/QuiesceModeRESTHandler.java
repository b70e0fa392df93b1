/*
 * Wraps REST request handling so that the quiesce processor checks each request first and calls
 * the parent handler only when it is allowed.
 */
package com.zallador.pg.http;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.RESTHandler;

import java.io.IOException;

/**
 * Overrides process method to enforce quiesce mode
 */
public class QuiesceModeRESTHandler extends RESTHandler {

    private final IQuiesceModeProcessor quiesceModeProcesser;

    public QuiesceModeRESTHandler(IQuiesceModeProcessor quiesceModeProcesser) {
        this.quiesceModeProcesser = quiesceModeProcesser;
    }

    @Override
    public boolean process(ProtocolState state) throws IOException, AccessException {
        // The lambda hands the parent's process to the processor, which runs it only after the
        // whitelist check passes.
        return quiesceModeProcesser.process(state, protocolState -> super.process(protocolState));
    }

}

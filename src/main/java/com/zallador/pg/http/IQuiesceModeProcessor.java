package com.zallador.pg.http;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ProtocolState;

import java.io.IOException;

/**
 * Processor that determines whether or not incoming messages should be processed in the current quiesce mode.
 */
public interface IQuiesceModeProcessor {

    /**
     * Process the incoming message in the current quiesce mode.
     *
     * @param protocolState The service protocol state that contains the incoming message.
     * @param handler       The handler responsible to handler incoming messages, when allowed to do so.
     * @return True is the message is processed, otherwise false.
     * @throws IOException     The IOException is thrown when the incoming message cannot be read.
     * @throws AccessException The AccessException is thrown when access to the handler is denied.
     */
    boolean process(ProtocolState protocolState, Handler handler) throws IOException, AccessException;

    /**
     * Handler responsible to handler incoming messages, when allowed to do so.
     */
    interface Handler {

        /**
         * Process the incoming message.
         *
         * @param protocolState The service protocol state that contains the incoming message.
         * @return True is the message is processed, otherwise false.
         * @throws IOException     The IOException is thrown when the incoming message cannot be read.
         * @throws AccessException The AccessException is thrown when access to the handler is denied.
         */
        boolean process(ProtocolState protocolState) throws IOException, AccessException;
    }
}

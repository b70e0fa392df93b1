package com.zallador.pg.jms;

import com.wm.app.b2b.server.AccessException;

import java.io.IOException;
import java.util.HashMap;

import javax.jms.Message;

/**
 * Runs a message received over JMS through the gateway's HTTP mediation, as if it had come in as
 * a REST request.
 */
public interface IMediatorHttpHandler {

    /**
     * @param message the received JMS message
     * @param properties the target API, resource, method and content type of the request
     * @return true when the message was handled
     */
    boolean process(Message message, HashMap<String, String> properties) throws IOException, AccessException;
}

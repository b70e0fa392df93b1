package com.zallador.pg.config;

import java.io.IOException;

import org.apache.synapse.MessageContext;

/**
 * Records the analytics events of one API invocation: the request, the call to the native
 * service, the response and any error.
 */
public interface IAnalyticsManager {

    void createNewRequestEvent(MessageContext context) throws IOException;

    void checkForRejectionByPolicy(MessageContext context);

    void updateNativeRequestEvent(MessageContext context);

    void updateNativeResponseEvent(MessageContext context);

    void updateResponseEvent(MessageContext context);

    void updateErrorEvent(MessageContext context, Exception e);
}

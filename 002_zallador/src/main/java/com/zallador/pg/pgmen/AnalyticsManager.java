package com.zallador.pg.pgmen;

import com.zallador.apigateway.api.model.event.ErrorOrigin;
import com.zallador.pg.config.IAnalyticsManager;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

import org.apache.synapse.MessageContext;

/**
 * Times one API invocation and its call to the native service, notes where an error came from
 * and counts the invocation in the policy engine's accumulators.
 */
public class AnalyticsManager implements IAnalyticsManager {

    static final String REQUEST_START = "pgmen.analytics.requestStart";
    static final String NATIVE_START = "pgmen.analytics.nativeStart";
    static final String NATIVE_TIME = "pgmen.analytics.nativeTime";

    @Override
    public void createNewRequestEvent(MessageContext context) {
        context.setProperty(REQUEST_START, System.currentTimeMillis());
    }

    /**
     * A request turned into a fault before it reached the native service was rejected by a
     * policy of the gateway.
     */
    @Override
    public void checkForRejectionByPolicy(MessageContext context) {
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (sie != null && context.isFaultResponse() && context.getProperty(NATIVE_START) == null
                && sie.getErrorOrigin() == null) {
            sie.setErrorOrigin(ErrorOrigin.APIGATEWAY.toString());
        }
    }

    @Override
    public void updateNativeRequestEvent(MessageContext context) {
        context.setProperty(NATIVE_START, System.currentTimeMillis());
    }

    @Override
    public void updateNativeResponseEvent(MessageContext context) {
        Object start = context.getProperty(NATIVE_START);
        if (start instanceof Long) {
            context.setProperty(NATIVE_TIME, System.currentTimeMillis() - (Long) start);
        }
    }

    @Override
    public void updateResponseEvent(MessageContext context) {
        complete(context, !context.isFaultResponse());
    }

    @Override
    public void updateErrorEvent(MessageContext context, Exception e) {
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (sie != null && sie.getErrorOrigin() == null) {
            sie.setErrorOrigin(context.getProperty(NATIVE_TIME) != null ? ErrorOrigin.NATIVE.toString()
                    : ErrorOrigin.APIGATEWAY.toString());
        }
        complete(context, false);
    }

    private void complete(MessageContext context, boolean success) {
        Object start = context.getProperty(REQUEST_START);
        long elapsed = start instanceof Long ? System.currentTimeMillis() - (Long) start : 0;
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (sie != null) {
            MetricsRecorder.record(sie.getApiId(), success, elapsed);
        }
    }
}

/*
 * Follows one API invocation across the handler callbacks by keeping timestamps and flags as
 * properties on its Synapse message context. It reads the API id, application data and error
 * origin from the thread's current ServiceInvokeEvent. The expected order is createNewRequestEvent
 * first, then updateNativeRequestEvent and updateNativeResponseEvent around the backend call, then
 * updateResponseEvent or updateErrorEvent. A skipped step gives a time of zero rather than an
 * error. Completion runs once per context: it records metrics through MetricsRecorder and
 * publishes a transaction event asynchronously when a log invocation action is cached for the API
 * or its REST method.
 */
package com.zallador.pg.pgmen;

import java.util.List;

import com.zallador.apigateway.api.model.event.ErrorOrigin;
import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.config.IAnalyticsManager;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

/**
 * Times one API invocation and its call to the native service, notes where an error came from
 * and counts the invocation in the policy engine's accumulators. For an API with a log
 * invocation policy it publishes one transaction event of the invocation when it ends.
 */
public class AnalyticsManager implements IAnalyticsManager {

    /**
     * These property keys carry state between the callbacks of one request on its message context.
     */
    static final String REQUEST_START = "pgmen.analytics.requestStart";
    static final String NATIVE_START = "pgmen.analytics.nativeStart";
    static final String NATIVE_TIME = "pgmen.analytics.nativeTime";
    static final String TRANSACTION_LOGGED = "pgmen.analytics.transactionLogged";
    static final String COMPLETED = "pgmen.analytics.completed";

    @Override
    public void createNewRequestEvent(MessageContext context) {
        // If this callback never runs, complete reports an elapsed time of 0.
        context.setProperty(REQUEST_START, System.currentTimeMillis());
    }

    /**
     * A request turned into a fault before it reached the native service was rejected by a
     * policy of the gateway.
     */
    @Override
    public void checkForRejectionByPolicy(MessageContext context) {
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        // A missing NATIVE_START means no backend call had begun, so the fault came from the
        // gateway. An error origin that is already set is kept, so the first origin recorded wins.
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
            // For example, a native start of 1000 and a response at 1250 store a NATIVE_TIME of
            // 250. A start value that is not a Long stores nothing.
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
            // NATIVE_TIME exists only after the backend responded, so a later error is blamed on
            // the native service. If the backend was called but never answered, NATIVE_TIME is
            // absent and the error is blamed on the gateway.
            sie.setErrorOrigin(context.getProperty(NATIVE_TIME) != null ? ErrorOrigin.NATIVE.toString()
                    : ErrorOrigin.APIGATEWAY.toString());
        }
        complete(context, false);
    }

    private void complete(MessageContext context, boolean success) {
        // The handlers report the end of a request more than once; it is completed once.
        if (context.getProperty(COMPLETED) != null) {
            return;
        }
        // The flag is set before any recording, so a repeated call returns early even if the first
        // call throws partway through.
        context.setProperty(COMPLETED, Boolean.TRUE);
        Object start = context.getProperty(REQUEST_START);
        long elapsed = start instanceof Long ? System.currentTimeMillis() - (Long) start : 0;
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        // Without a current ServiceInvokeEvent nothing is recorded or published, yet the request
        // still counts as completed.
        if (sie != null) {
            MetricsRecorder.record(sie.getApiId(), context, success, elapsed);
            // TRANSACTION_LOGGED ensures that at most one transaction event is published per
            // context.
            if (context.getProperty(TRANSACTION_LOGGED) == null && isLogInvocationEnforced(context, sie.getApiId())) {
                context.setProperty(TRANSACTION_LOGGED, Boolean.TRUE);
                EventPublisher.inst().publishEventAsync(createTransactionEvent(context, sie, success, elapsed));
            }
        }
    }

    /**
     * Log invocation actions are cached by policy holder: the API, or one method of a REST API
     * ("apiId_resourcePath_method").
     */
    private static boolean isLogInvocationEnforced(MessageContext context, String apiId) {
        ICacheList<String, String> cache = CacheManager.getCacheList(CacheType.API_LOG_INVOCATION_POLICIES,
                APIGatewayCaches.ListPolicyActionCache.class);
        List<String> actions = cache.get(apiId);
        Object method = context.getProperty("HTTP_METHOD_OBJECT");
        // The method-level key is tried only when the API-level list is empty, the context is REST
        // and HTTP_METHOD_OBJECT is a MethodType. For example, API a1, path /orders and GET give
        // the key "a1_/orders_get".
        if ((actions == null || actions.isEmpty()) && method instanceof MethodType && context instanceof RestMessageContext) {
            actions = cache.get(apiId + "_" + ((RestMessageContext) context).getResourcePath() + "_"
                    + ((MethodType) method).name().toLowerCase());
        }
        return actions != null && !actions.isEmpty();
    }

    private static TransactionEvent createTransactionEvent(MessageContext context, ServiceInvokeEvent sie, boolean success,
            long elapsed) {
        TransactionEvent event = new TransactionEvent();
        event.setEventType("Transactional");
        event.setSourceGateway("APIGateway");
        event.setApiId(sie.getApiId());
        event.setApiVersion(sie.getApiVersion());
        Service service = MessageContextUtils.getService(context);
        if (service != null) {
            event.setApiName(service.getApiName());
        }
        event.setApplicationId(sie.getApplicationId());
        event.setApplicationName(sie.getApplicationName());
        event.setApplicationIp(sie.getApplicationIP());
        event.setConsumerIp(InetAddrUtil.getRemoteAddress(context));
        event.setStatus(success ? "SUCCESS" : "FAILURE");
        // The Axis2 status property takes precedence. The REST return code is used only when that
        // property is absent; if neither is present, the response code stays null.
        Object code = context.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        if (code == null && context instanceof RestMessageContext) {
            code = ((RestMessageContext) context).getHttpReturnCode();
        }
        event.setResponseCode(code == null ? null : code.toString());
        if (context instanceof RestMessageContext) {
            RestMessageContext rest = (RestMessageContext) context;
            event.setHttpMethod(rest.getMethodType());
            event.setOperationName(rest.getResourcePath());
        }
        event.setTotalTime(elapsed);
        Object nativeTime = context.getProperty(NATIVE_TIME);
        // The provider time is 0 when no native response was measured.
        event.setProviderTime(nativeTime instanceof Long ? (Long) nativeTime : 0);
        event.setNativeURL(sie.getNativeURL());
        event.setNativeHttpMethod(sie.getNativeHttpMethod());
        event.setErrorOrigin(sie.getErrorOrigin());
        event.setCorrelationID(PGUuidStringGenerator.getCorrelationIDFromMsgCntx(context));
        return event;
    }
}

/*
 * Unsubscribes an application through the subscription manager bean and records the current server
 * user as requester; getUserName returns null when no user is bound to the invoke state.
 */
package com.zallador.apigateway.is.util;

import com.zallador.apigateway.core.manager.SubscriptionManager;
import com.zallador.apigateway.is.rest.resource.handler.GatewayBeanHolder;
import com.wm.app.b2b.server.InvokeState;

import java.util.HashMap;

public class ApplicationUtils {

    public static void removeSubscription(String appId) throws Exception {
        SubscriptionManager subscriptionManager = GatewayBeanHolder.getSubscriptionManager();
        HashMap<String, String> requestContext = new HashMap<>();
        // When no user is bound, the requesterName entry is null.
        requestContext.put("requesterName", getUserName());
        subscriptionManager.unSubscribe(appId, true, requestContext);
    }

    public static String getUserName() {
        return InvokeState.getCurrentUser() == null ? null : InvokeState.getCurrentUser().getName();
    }
}

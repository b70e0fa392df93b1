package com.zallador.pg.utils;

import java.util.Set;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.MockService;
import com.zallador.apigateway.api.model.ServiceType;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.service.IApiRuntimeManager;
import com.zallador.pg.service.Service;

/**
 * Helpers over the Synapse message context of an API invocation: properties, the invoked service,
 * the Axis2 context behind it.
 */
public final class MessageContextUtils {

    public static final String PG_SERVICE = "PGService";

    public static final String AXIS2_IN_MSG_CONTEXT = "axis2.inMsgContext";

    private static final String RUNTIME_SERVICE_PROVIDER = "runtimeServiceProvider";

    private MessageContextUtils() {
    }

    /**
     * Read and write access to the properties of a message context, as handed to context variable
     * and logging helpers.
     */
    public static class ContextWrapper {

        private final MessageContext messageContext;

        public ContextWrapper(MessageContext messageContext) {
            this.messageContext = messageContext;
        }

        public MessageContext getMessageContext() {
            return messageContext;
        }

        public Object getProperty(String key) {
            return MessageContextUtils.getProperty(messageContext, key);
        }

        public void setProperty(String key, Object value) {
            MessageContextUtils.setProperty(messageContext, key, value);
        }

        @SuppressWarnings("rawtypes")
        public Set getPropertyKeySet() {
            return messageContext.getPropertyKeySet();
        }
    }

    public static ContextWrapper createContextWrapper(MessageContext messageContext) {
        return new ContextWrapper(messageContext);
    }

    /**
     * @return the Axis2 message context behind a Synapse one, or null when there is none
     */
    public static org.apache.axis2.context.MessageContext getAxis2Context(MessageContext messageContext) {
        if (messageContext == null) {
            return null;
        }
        if (messageContext instanceof Axis2MessageContext) {
            return ((Axis2MessageContext) messageContext).getAxis2MessageContext();
        }
        Object axis2Context = messageContext.getProperty(AXIS2_IN_MSG_CONTEXT);
        return axis2Context instanceof org.apache.axis2.context.MessageContext
                ? (org.apache.axis2.context.MessageContext) axis2Context : null;
    }

    /**
     * @return the property of the Synapse context, else the one of the Axis2 context behind it
     */
    public static Object getProperty(MessageContext messageContext, String key) {
        if (messageContext == null) {
            return null;
        }
        Object value = messageContext.getProperty(key);
        if (value == null) {
            org.apache.axis2.context.MessageContext axis2Context = getAxis2Context(messageContext);
            if (axis2Context != null) {
                value = axis2Context.getProperty(key);
            }
        }
        return value;
    }

    public static void setProperty(MessageContext messageContext, String key, Object value) {
        if (messageContext != null) {
            messageContext.setProperty(key, value);
        }
    }

    /**
     * @return the service the message is addressed to, or null when not resolved
     */
    public static Service getService(MessageContext messageContext) {
        if (messageContext instanceof GatewayMessageContext) {
            Service service = ((GatewayMessageContext) messageContext).getService();
            if (service != null) {
                return service;
            }
        }
        Object service = getProperty(messageContext, PG_SERVICE);
        return service instanceof Service ? (Service) service : null;
    }

    /**
     * @return the deployed service of that key (API id), or null when there is none
     */
    public static Service getService(String serviceKey) {
        IApiRuntimeManager manager = getRuntimeManager();
        return manager == null || serviceKey == null ? null : manager.getService(serviceKey);
    }

    /**
     * @return the deployed REST service of that API id, or null when there is none
     */
    public static Service getRestService(String apiId) {
        IApiRuntimeManager manager = getRuntimeManager();
        return manager == null || apiId == null ? null : manager.getService(apiId, ServiceType.REST);
    }

    /**
     * @return the name of the invoked API, or null when no service is resolved
     */
    public static String getServiceName(MessageContext messageContext) {
        Service service = getService(messageContext);
        return service == null ? null : service.getApiName();
    }

    /**
     * @return true when the invoked API has mocking enabled
     */
    public static boolean isMockAPI(MessageContext messageContext) {
        Service service = getService(messageContext);
        GatewayAPI api = service == null ? null : service.getGatewayAPI();
        MockService mockService = api == null ? null : api.getMockService();
        return mockService != null && Boolean.TRUE.equals(mockService.getEnableMock());
    }

    private static IApiRuntimeManager getRuntimeManager() {
        Object bean = BeanConfigUtil.getInstance().getBean(RUNTIME_SERVICE_PROVIDER);
        return bean instanceof IApiRuntimeManager ? (IApiRuntimeManager) bean : null;
    }
}

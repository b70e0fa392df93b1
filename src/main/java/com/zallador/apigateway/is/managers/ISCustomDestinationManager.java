/*
 * Delivers a CustomDestinationEvent to each policy action it names, through one shared instance.
 * For each entry the code takes a UUID as-is or looks up the ID by name, then uses the runtime
 * policy manager's cached action or builds a new one from the stored policy action. Each
 * destination gets a fresh RestMessageContext with a JSON Content-Type header and the event data
 * serialized as the JSON request body, and the action runs against it. A destination that cannot
 * be resolved, returns false or throws a RuntimeException adds to the CUSTOM_DESTINATION error
 * metric and is logged at debug. The loop then moves on, so one failing destination does not stop
 * the others.
 */
package com.zallador.apigateway.is.managers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.common.ICustomDestinationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.ContentHandlerUtils;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.custom.CustomDestinationEvent;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;
import com.wm.app.b2b.server.InvokeState;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

public class ISCustomDestinationManager implements ICustomDestinationManager {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ISCustomDestinationManager.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
    private static final String APPLICATION_JSON = "application/json";
    private static final String ERROR_MSG = "Unable to send to custom destination ";
    /**
     * Eagerly created shared instance returned by getInstance; the class keeps no per-call fields,
     * so all calls share only this object.
     */
    private static final ISCustomDestinationManager instance = new ISCustomDestinationManager();

    public static ISCustomDestinationManager getInstance() {
        return instance;
    }

    public void sendToCustomDestination(final CustomDestinationEvent customDestinationEvent) {
        // The runtime policy manager bean is fetched again on every event rather than cached in a
        // field.
        IRuntimePolicyManager manager = (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider().getBean("runtimePolicyManager");
        // Makes sure an InvokeState is current before any policy action runs; an existing one is
        // left untouched and only a missing one is replaced by a new empty state.
        if (InvokeState.getCurrentState() == null) {
            InvokeState.setCurrentState(new InvokeState());
        }

        for (final String customDestinationName : customDestinationEvent.getPolicyActionIds()) {
            // An entry is treated as an ID only when CommonUtils.isUUID accepts it; any other
            // value, such as a display name, goes through BaseUtils.getCustomDestinationIDFromName
            // first.
            final String policyActionId = CommonUtils.isUUID(customDestinationName) ? customDestinationName : BaseUtils.getCustomDestinationIDFromName(customDestinationName);
            IPolicy runtimePolicyAction = manager.getRuntimePolicyAction(policyActionId);
            // Creation is attempted only when the manager has no runtime action for the ID,
            // because the assignment sits on the right of the short-circuit &&. If both lookups
            // give null, the error is counted and this destination is skipped.
            if (runtimePolicyAction == null && (runtimePolicyAction = createRuntimePolicyAction(policyActionId)) == null) {
                LOG_RES.logger().debugString(() -> {
                    return "Unable to send to custom destination " + policyActionId + " as runtime policy action creation failed";
                });
                ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.CUSTOM_DESTINATION);
                continue;
            }

            ServiceInvokeEvent sie = customDestinationEvent.getSie();
            // The event's ServiceInvokeEvent is bound before the run so the policy action can
            // reach it; the finally block below clears it again.
            ServiceInvokeEventHolder.setCurrentServiceInvokeEvent(sie);
            // A new context per destination keeps headers and body from one run out of the next.
            MessageContext messageContext = new RestMessageContext();
            updateMessageContext(messageContext);
            // If serialization fails, the context is left without request content, yet the action
            // below still runs.
            addRequestBody(messageContext, customDestinationEvent);
            LOG_RES.logger().debugString(() -> {
                return "Updated messagecontext for custom destination " + policyActionId;
            });
            try {
                // A false result only adds to the error metric and is not thrown. Only a
                // RuntimeException is caught, and either way the loop goes on to the next
                // destination.
                boolean isOK = runtimePolicyAction.run(messageContext);
                if (!isOK) {
                    ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.CUSTOM_DESTINATION);
                }

                LOG_RES.logger().debugString(() -> {
                    return "Sent an event to custom destination " + policyActionId + " : " + isOK;
                });
            } catch (RuntimeException e) {
                ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.CUSTOM_DESTINATION);
                LOG_RES.logger().debugString(() -> {
                    return ERROR_MSG + policyActionId + " " + e.getMessage();
                });
            } finally {
                ServiceInvokeEventHolder.removeCurrentServiceInvokeEvent();
            }
        }

    }

    /**
     * Returns null in two cases, each logged at debug: when BaseUtils has no policy action for the
     * ID, and when the policy manager throws while building the runtime action. Otherwise it
     * returns the newly built action.
     */
    private IPolicy createRuntimePolicyAction(final String policyActionId) {
        PolicyAction policyAction = BaseUtils.getPolicyAction(policyActionId);
        if (policyAction == null) {
            LOG_RES.logger().debugString(() -> {
                return "Unable to send to custom destination " + policyActionId + " as it does not exist";
            });
            return null;
        } else {
            PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");

            try {
                return policyManager.createRuntimePolicyAction(policyAction, false);
            } catch (Exception e) {
                LOG_RES.logger().debugString(() -> {
                    return "Unable to send to custom destination " + policyActionId + " as runtime policy action creation failed " + e.getMessage();
                });
                return null;
            }
        }
    }

    /**
     * Transport headers are stored as a plain String map under the TRANSPORT_HEADERS property,
     * here holding only Content-Type.
     */
    private void updateMessageContext(MessageContext messageContext) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        messageContext.setProperty("TRANSPORT_HEADERS", headers);
    }

    /**
     * Serializes the event data with a new Jackson ObjectMapper and wraps the bytes as JSON
     * content for the request. Failures in either step are only logged, leaving the context with
     * no request content.
     */
    private void addRequestBody(MessageContext messageContext, CustomDestinationEvent customDestinationEvent) {
        IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        // Sets the ContentType property as well as the transport header set earlier, so the
        // context carries the JSON type in both places.
        messageContext.setProperty("ContentType", "application/json");

        try {
            byte[] valueAsBytes = (new ObjectMapper()).writeValueAsBytes(customDestinationEvent.getEventData());
            IContent content = contentFactory.createContent("application/json", valueAsBytes);
            ContentHandlerUtils.setRequestContent(messageContext, content);
        } catch (JsonProcessingException e) {
            LOG_RES.logger().debugString(() -> {
                return "Error while converting custom destination event to bytes";
            });
        } catch (RuntimeException e) {
            LOG_RES.logger().debugString(() -> {
                return "Error while creating IContent from custom destination event";
            });
        }

    }
}

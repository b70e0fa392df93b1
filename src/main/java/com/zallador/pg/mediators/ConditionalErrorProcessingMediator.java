package com.zallador.pg.mediators;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.transports.TransportExceptionHandler;

/**
 * The mediator of the conditional error processing policy action (conditionalErrorProcessing), run in the fault
 * sequence: when the call of the native service failed, the client gets the custom failure message of the policy
 * (the one whose content type is the response's, else the one marked default, else the first) with the status of the
 * failure, and the sequence stops. Without a failure message, or for other faults, the gateway's own error answer
 * follows.
 */
public class ConditionalErrorProcessingMediator extends NamedAbstractMediator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ConditionalErrorProcessingMediator.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    private final List<String[]> failureMessages = new ArrayList<>();

    /**
     * Adds a failure message, chosen after those added before.
     */
    public void addFailureMessage(String contentType, String errorTemplate, boolean isDefault) {
        failureMessages.add(new String[] {contentType, errorTemplate, String.valueOf(isDefault)});
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        if (failureMessages.isEmpty() || !(synCtx instanceof RestMessageContext)
                || synCtx.getProperty(TransportExceptionHandler.TRANSPORT_EXCEPTION) == null) {
            return true;
        }
        RestMessageContext ctx = (RestMessageContext) synCtx;
        String responseType = ctx.getResponseContentType();
        String[] chosen = null;
        for (String[] message : failureMessages) {
            if (message[0] != null && responseType != null
                    && responseType.toLowerCase(Locale.ROOT).startsWith(message[0].toLowerCase(Locale.ROOT))) {
                chosen = message;
                break;
            }
            if (chosen == null || (Boolean.parseBoolean(message[2]) && !Boolean.parseBoolean(chosen[2]))) {
                chosen = message;
            }
        }
        String contentType = chosen[0] == null ? "application/json" : chosen[0];
        LOG_RES.logger().debugString(() -> "Sending the custom failure message of type " + contentType);
        IContentFactory factory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        try {
            IContent content = factory.createContent(contentType, chosen[1].getBytes(StandardCharsets.UTF_8));
            ctx.setResponseContentType(contentType);
            ctx.setResponseContent(content);
        } catch (Exception e) {
            log.error("Cannot write the custom failure message: " + e.getMessage(), e);
            return true;
        }
        return false;
    }

    @Override
    public String getIdentifierType() {
        return "ConditionalErrorProcessingMediator";
    }
}

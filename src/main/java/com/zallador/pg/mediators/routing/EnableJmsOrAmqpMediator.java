/*
 * Turns a policy action into a pass-through mediator that only carries JMS/AMQP listener settings.
 * fromPolicyAction reads the connection alias and expands each source entry into one configuration
 * per selector value, appending them to the shared list through its getter. mediate changes
 * nothing and lets every message continue, so the data matters only to code that reads the
 * getters.
 */
package com.zallador.pg.mediators.routing;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.MessageContext;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.policy.ConvertorHelper;

/**
 * The "enableJmsORAmqp" policy: the API is also invoked by messages read from JMS/AMQP queues or
 * topics. It carries the connection alias and one configuration per source (and JMS selector), from
 * which the listeners are created when the API is deployed. At run time it lets messages through.
 */
public class EnableJmsOrAmqpMediator extends NamedAbstractMediator {

    /**
     * First value of the "connectionAlias" parameter, or null when it is absent or has no values.
     */
    private String connectionAlias;

    /**
     * Starts as an empty list, and the setter turns null into a new empty list, so the getter
     * never returns null; fromPolicyAction adds to this same list in place.
     */
    private List<EnableJmsOrAmqpConfiguration> enableJmsOrAmqpConfigurations = new ArrayList<EnableJmsOrAmqpConfiguration>();

    /**
     * Builds the mediator from the policy action (parameters at the top level, or under "messaging" for
     * a custom policy): connectionAlias, and per "jmsOrAmqpSourceDetails": sourceName, sourceType
     * (queue or topic, default queue), resource, httpMethods, content-type and jmsSelector values.
     */
    public static EnableJmsOrAmqpMediator fromPolicyAction(PolicyAction action) {
        List<PolicyActionParameter> parameters = action.getParameters();
        // A custom policy nests its parameters in a "messaging" group. Without that group the
        // parameter list becomes empty, so the alias ends up null.
        if ("customPolicy".equalsIgnoreCase(action.getTemplateKey())) {
            PolicyActionParameter messaging = ConvertorHelper.getPolicyParameter("messaging", parameters);
            parameters = messaging == null ? new ArrayList<PolicyActionParameter>() : messaging.getParameters();
        }
        EnableJmsOrAmqpMediator mediator = new EnableJmsOrAmqpMediator();
        mediator.setTemplateKey(action.getTemplateKey());
        mediator.setConnectionAlias(first(ConvertorHelper.getPolicyParameterByID("connectionAlias", parameters)));
        List<PolicyActionParameter> sources = ConvertorHelper.getAllPolicyParametersByID("jmsOrAmqpSourceDetails", parameters);
        // The lookup result is null-checked; when it is null, no configurations are added.
        if (sources != null) {
            for (PolicyActionParameter source : sources) {
                List<PolicyActionParameter> params = source.getParameters();
                PolicyActionParameter selectors = ConvertorHelper.getPolicyParameterByID("jmsSelector", params);
                List<String> selectorValues = new ArrayList<String>();
                if (selectors != null && selectors.getValues() != null) {
                    selectorValues.addAll(selectors.getValues());
                }
                // A null placeholder makes a source with no selector values still produce exactly
                // one configuration. For example, selectors ["a='1'", "b='2'"] yield two
                // configurations that share source, resource, method and content type and differ
                // only in selector, while no selectors yield one configuration with a null
                // selector.
                if (selectorValues.isEmpty()) {
                    selectorValues.add(null);
                }
                for (String selector : selectorValues) {
                    EnableJmsOrAmqpConfiguration conf = new EnableJmsOrAmqpConfiguration();
                    conf.setSourceName(first(ConvertorHelper.getPolicyParameterByID("sourceName", params)));
                    String sourceType = first(ConvertorHelper.getPolicyParameterByID("sourceType", params));
                    // A missing sourceType becomes "queue"; any given value is stored as is,
                    // without checking that it is "queue" or "topic".
                    conf.setSourceType(sourceType == null ? "queue" : sourceType);
                    conf.setResource(first(ConvertorHelper.getPolicyParameterByID("resource", params)));
                    conf.setMethodType(first(ConvertorHelper.getPolicyParameterByID("httpMethods", params)));
                    conf.setContentType(first(ConvertorHelper.getPolicyParameterByID("content-type", params)));
                    // A blank selector such as "  " is stored as null, so it behaves the same as
                    // having no selector.
                    conf.setSelector(selector == null || selector.trim().isEmpty() ? null : selector);
                    mediator.getEnableJmsOrAmqpConfigurations().add(conf);
                }
            }
        }
        return mediator;
    }

    /**
     * Gives null when the parameter is missing or its values are null or empty; otherwise it keeps
     * only the first value, so httpMethods ["GET","POST"] yields "GET".
     */
    private static String first(PolicyActionParameter parameter) {
        return parameter == null || parameter.getValues() == null || parameter.getValues().isEmpty() ? null
                : parameter.getValues().get(0);
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        // Always true, so the sequence goes on with the message untouched.
        return true;
    }

    @Override
    public String getIdentifierType() {
        return "EnableJmsOrAmqpMediator";
    }

    public String getConnectionAlias() {
        return connectionAlias;
    }

    public void setConnectionAlias(String connectionAlias) {
        this.connectionAlias = connectionAlias;
    }

    public List<EnableJmsOrAmqpConfiguration> getEnableJmsOrAmqpConfigurations() {
        return enableJmsOrAmqpConfigurations;
    }

    /**
     * Null is replaced by a new empty list, which keeps the never-null rule of the getter.
     */
    public void setEnableJmsOrAmqpConfigurations(List<EnableJmsOrAmqpConfiguration> configurations) {
        this.enableJmsOrAmqpConfigurations = configurations == null ? new ArrayList<EnableJmsOrAmqpConfiguration>()
                : configurations;
    }

    /**
     * One JMS/AMQP source of the API: the queue or topic read, the optional selector, and the API
     * resource, HTTP method and content type the messages are sent as.
     */
    public static class EnableJmsOrAmqpConfiguration {

        private String sourceName;

        private String sourceType;

        private String selector;

        private String resource;

        private String methodType;

        private String contentType;

        public String getSourceName() {
            return sourceName;
        }

        public void setSourceName(String sourceName) {
            this.sourceName = sourceName;
        }

        public String getSourceType() {
            return sourceType;
        }

        public void setSourceType(String sourceType) {
            this.sourceType = sourceType;
        }

        public String getSelector() {
            return selector;
        }

        public void setSelector(String selector) {
            this.selector = selector;
        }

        public String getResource() {
            return resource;
        }

        public void setResource(String resource) {
            this.resource = resource;
        }

        public String getMethodType() {
            return methodType;
        }

        public void setMethodType(String methodType) {
            this.methodType = methodType;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }
    }
}

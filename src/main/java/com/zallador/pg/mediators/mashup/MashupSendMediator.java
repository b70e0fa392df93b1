package com.zallador.pg.mediators.mashup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.mediators.AbstractMediator;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.rest.RestMessageContext;

/**
 * Calls a participating API of a mashup (an API of this gateway, on a resource and method) and keeps
 * its response under the step name in the "mashup.response.variables" map of the message (in call
 * order), where the following steps and the aggregation read it. The call itself is made by the
 * gateway's participating API invoker (bean "mashupInvoker").
 */
public class MashupSendMediator extends AbstractMediator {

    public static final String RESPONSE_VARIABLES = "mashup.response.variables";

    public static final String CURRENT_STEP = "mashup.current.step";

    public static final String INVOKER_BEAN = "mashupInvoker";

    /**
     * Invokes a participating API with the request of the mashup.
     */
    public interface Invoker {

        /**
         * @return the context of the participating invocation, holding its response
         */
        RestMessageContext invoke(RestMessageContext mashupContext, String apiId, String httpMethod,
                String resourcePath) throws Exception;
    }

    private String stepName;

    private String apiId;

    private String httpMethod;

    private String resourcePath;

    @Override
    @SuppressWarnings("unchecked")
    public boolean mediate(MessageContext synCtx) {
        if (!(synCtx instanceof RestMessageContext)) {
            return true;
        }
        Object bean = BeanConfigUtil.getInstance().getBean(INVOKER_BEAN);
        if (!(bean instanceof Invoker)) {
            throw new SynapseException("No participating API invoker (bean " + INVOKER_BEAN + ") for mashup step " + stepName);
        }
        RestMessageContext result;
        try {
            result = ((Invoker) bean).invoke((RestMessageContext) synCtx, apiId, httpMethod, resourcePath);
        } catch (Exception e) {
            throw new SynapseException("Mashup step " + stepName + " failed: " + e.getMessage(), e);
        }
        Object existing = synCtx.getProperty(RESPONSE_VARIABLES);
        Map<String, RestMessageContext> responses = existing instanceof Map ? (Map<String, RestMessageContext>) existing
                : new LinkedHashMap<String, RestMessageContext>();
        String name = stepName != null ? stepName : String.valueOf(synCtx.getProperty(CURRENT_STEP));
        responses.put(name, result);
        synCtx.setProperty(RESPONSE_VARIABLES, responses);
        return true;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }
}

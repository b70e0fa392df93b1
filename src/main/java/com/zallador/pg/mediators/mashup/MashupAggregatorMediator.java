package com.zallador.pg.mediators.mashup;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.rest.RestMessageContext;

/**
 * Builds the response of a mashup from the responses of its steps: a JSON object with one member per
 * step (in call order), the step's JSON response or, when it is not JSON, its text. The response is
 * marked as written ("mashup_response_written"), so the last step's response is not copied over it.
 */
public class MashupAggregatorMediator extends AbstractMediator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    @SuppressWarnings("unchecked")
    public boolean mediate(MessageContext synCtx) {
        Object responses = synCtx.getProperty(MashupSendMediator.RESPONSE_VARIABLES);
        if (!(synCtx instanceof RestMessageContext) || !(responses instanceof Map)) {
            return true;
        }
        ObjectNode aggregate = MAPPER.createObjectNode();
        for (Map.Entry<String, RestMessageContext> step : ((Map<String, RestMessageContext>) responses).entrySet()) {
            IContent content = step.getValue() == null ? null : step.getValue().getResponseContent();
            String text = content == null ? null : content.getAsString();
            if (text == null || text.isEmpty()) {
                aggregate.putNull(step.getKey());
                continue;
            }
            try {
                JsonNode json = MAPPER.readTree(text);
                aggregate.set(step.getKey(), json);
            } catch (Exception e) {
                aggregate.put(step.getKey(), text);
            }
        }
        IContentFactory factory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
        if (factory == null) {
            return true;
        }
        RestMessageContext ctx = (RestMessageContext) synCtx;
        ctx.setResponseContent(factory.createContent("application/json",
                aggregate.toString().getBytes(StandardCharsets.UTF_8)));
        ctx.setResponseContentType("application/json");
        synCtx.setProperty("mashup_response_written", Boolean.TRUE);
        return true;
    }
}

/*
 * Supplies the helpers used around payload templates: maps of extra values that expose a
 * TemplateAPIGatewayModel under a fixed key, and a preconfigured Jackson ObjectMapper. Each call
 * builds new objects, so callers share no state.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssetTransformationUtils {

    /**
     * Wraps the whole list of JSON objects as the model's dependency list and puts it under the
     * key policyHelper, which is the name a template must use to reach it.
     */
    public static Map<String, Object> getPolicyOtherValues(List<JsonNode> allObjects) {
        Map<String, Object> otherValues = new HashMap<>();
        TemplateAPIGatewayModel apiGatewayModel = new TemplateAPIGatewayModel.Builder().withDependencyList(allObjects).build();
        otherValues.put("policyHelper", apiGatewayModel);
        return otherValues;
    }

    /**
     * Same pattern, but the model carries the parent policy payload and is stored under the key
     * parentPolicy.
     */
    public static Map<String, Object> getPolicyActionOtherValues(String parentPolicyPayload) {
        TemplateAPIGatewayModel apiGatewayModel = new TemplateAPIGatewayModel.Builder().withParentPolicyPayload(parentPolicyPayload).build();
        Map<String, Object> otherValues = new HashMap<>();
        otherValues.put("parentPolicy", apiGatewayModel);
        return otherValues;
    }

    /**
     * Returns a new mapper on each call that pretty-prints, leaves null fields out of output and
     * ignores unknown properties on input.
     */
    public static ObjectMapper getMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return mapper;
    }
}

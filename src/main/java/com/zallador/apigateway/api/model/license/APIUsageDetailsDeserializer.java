/*
 * Builds an APIUsageDetails from a JSON object by reading the whole tree first, then copying the
 * scalar fields and folding twelve three-letter month fields into one map keyed by full month
 * name. APIusageDetailsSerializer writes the same shape back.
 */
package com.zallador.apigateway.api.model.license;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Month;
import java.util.HashMap;
import java.util.Map;

/**
 * The Class APIUsageDetailsDeserializer.
 */
public class APIUsageDetailsDeserializer extends JsonDeserializer<APIUsageDetails> {

    @Override
    public APIUsageDetails deserialize(JsonParser jsonParser, DeserializationContext ctxt)
            throws IOException, JsonProcessingException {
        ObjectCodec oc = jsonParser.getCodec();
        JsonNode node = oc.readTree(jsonParser);
        APIUsageDetails apiUsageDetails = new APIUsageDetails();
        Map<String, String> map = new HashMap<>();
        apiUsageDetails.setId(node.get("id").textValue());
        apiUsageDetails.setYear(node.get("year").textValue());
        apiUsageDetails.setApiName(node.get("apiName").textValue());
        apiUsageDetails.setYearAndMonth(node.get("yearAndMonth").longValue());
        // Each month is read from its lowercase three-letter field and stored under its upper-case
        // enum name. For example, SEPTEMBER is read from "sep" and stored under the key
        // "SEPTEMBER".
        for (Month month : Month.values()) {
            map.put(month.toString(), node.get(month.name().substring(0, 3).toLowerCase()).textValue());
        }
        apiUsageDetails.setMap(map);
        return apiUsageDetails;
    }
}

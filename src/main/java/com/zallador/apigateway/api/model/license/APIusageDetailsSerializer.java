/*
 * Writes an APIUsageDetails as one flat JSON object: id, year, apiName and the numeric
 * yearAndMonth, then one string field per month, which is the layout APIUsageDetailsDeserializer
 * reads.
 */
package com.zallador.apigateway.api.model.license;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Month;

/**
 * The Class APIusageDetailsSerializer.
 */
public class APIusageDetailsSerializer extends JsonSerializer<APIUsageDetails> {

    @Override
    public void serialize(APIUsageDetails value, JsonGenerator gen, SerializerProvider serializers)
            throws IOException, JsonProcessingException {

        gen.writeStartObject();
        gen.writeStringField("id", value.getId());
        gen.writeStringField("year", value.getYear());
        gen.writeStringField("apiName", value.getApiName());
        gen.writeNumberField("yearAndMonth", value.getYearAndMonth());
        // All twelve month fields are written even when the map has no entry for a month, so a
        // missing DECEMBER becomes "dec": "" rather than being left out.
        for (Month month : Month.values()) {
            String apiUsage =
                    value.getMap().get(month.toString()) != null ? value.getMap().get(month.toString()) : "";
            gen.writeStringField(month.name().substring(0, 3).toLowerCase(), apiUsage);
        }

        gen.writeEndObject();
    }

}

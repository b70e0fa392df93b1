package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the parameter lists of paths and operations, whose stored entries may still be plain maps.
 */
final class ParameterLists {

    private ParameterLists() {
    }

    /**
     * A new list of the parameters at the given location (all for null), typed. Never null.
     */
    @SuppressWarnings("unchecked")
    static <T extends Parameter> List<T> filter(List<? extends Object> parameters, String in) {
        List<T> result = new ArrayList<>();
        if (parameters == null) {
            return result;
        }
        ObjectMapper mapper = null;
        for (Object each : parameters) {
            if (each == null) {
                continue;
            }
            Parameter parameter;
            if (each instanceof Parameter) {
                parameter = (Parameter) each;
            } else {
                if (mapper == null) {
                    mapper = new ObjectMapper();
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                }
                parameter = mapper.convertValue((Map<String, Object>) each, AbstractParameter.class);
            }
            if (in == null || in.equals(parameter.getIn())) {
                result.add((T) parameter);
            }
        }
        return result;
    }
}

/*
 * Removes the "shell" and "primaryNode" fields from a strategy's clientRegistration when a payload
 * is transformed in REST mode, and returns it unchanged in any other mode. A custom asset holding
 * a nested "strategy" map yields only that nested strategy, while a strategy asset with
 * clientRegistration at the top level yields the whole map.
 */
package com.zallador.apigateway.core.migration.transformation.strategy;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.core.migration.transformation.AssetTransformationUtils;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Map;

public class Strategy107to105Transformation implements TemplateMethodModelEx {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(Strategy107to105Transformation.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    @Override
    public Object exec(List arguments) throws TemplateModelException {

        LOG_RES.logger().debugString(() -> "Strategy107to105Transformation migration started");
        try {
            ObjectMapper mapper = AssetTransformationUtils.getMapper();
            // Null values are kept in the output, so fields set to null survive the round trip.
            mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
            DefaultMapAdapter jsonPayload = (DefaultMapAdapter) arguments.get(0);
            // The second argument is the transformation mode; only the exact string "REST" leads
            // to any change.
            String transformationMode = arguments.get(1).toString();
            if (!transformationMode.equals("REST")) {
                // if not REST, return the payload always. transform only for REST mode
                return mapper.writeValueAsString(jsonPayload.getWrappedObject());
            }
            Map strategiesMap = null;
            if (jsonPayload != null) {
                strategiesMap = mapper.convertValue(jsonPayload.getWrappedObject(), Map.class);
            }

            if (strategiesMap == null) {
                return "";
            }

            // REST mode for custom assets
            // contains "strategy" and/or "clientRegistration" map inside
            // update the clientRegistration if present to remove 107 to 105 attributes
            if (strategiesMap.get("strategy") != null) {
                // A nested "strategy" takes precedence: its clientRegistration is cleaned and only
                // the strategy map is returned, dropping the rest of the payload. For example
                // {"strategy":{"clientRegistration":{"shell":1,"x":2}}} gives JSON equal to
                // {"clientRegistration":{"x":2}}.
                Map strategyMap = (Map) strategiesMap.get("strategy");

                Map clientRegistration = (Map) strategyMap.get("clientRegistration");
                if (clientRegistration != null) {
                    // remove if present
                    clientRegistration.remove("shell");
                    clientRegistration.remove("primaryNode");
                }

                return mapper.writeValueAsString(strategyMap);
            }

            // REST mode for strategy asset
            // top level clientRegistration
            if (strategiesMap.get("clientRegistration") != null) {
                Map clientRegistration = (Map) strategiesMap.get("clientRegistration");
                // remove if present
                clientRegistration.remove("shell");
                clientRegistration.remove("primaryNode");
            }

            return mapper.writeValueAsString(strategiesMap);
        } catch (JsonProcessingException e) {
            LOG_RES.logger().errorString(() -> "Error while converting strategy into JSON : " + e.getMessage());
            LOG_RES.logger().debugStackTrace(() -> "Exception details : ", e);
            throw new TemplateModelException("Error while converting strategy into JSON");
        }
    }
}

/*
 * FreeMarker method that migrates one policy action for use inside a request template. It turns
 * the first template argument back into a PolicyAction, runs it through CEP107Migrator and returns
 * the result as indented JSON with null fields left out.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.migration.CEP107Migrator;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

public class CEP105to107ReqTransformation implements TemplateMethodModelEx {

    private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider().
            getLoggingResources(CEP105to107ReqTransformation.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = loggingResources.logger();

    @Override
    public Object exec(List args) throws TemplateModelException {
        try {
            logger.debugString(() -> "CEP105to107ReqTransformation called arguments : " + args.toString());
            // With no arguments, the template gets an empty string instead of JSON.
            if (CollectionUtils.eitherNullOrEmpty(args))
                return "";
            // Only the first argument is read. It must be a map wrapped by DefaultMapAdapter;
            // otherwise the cast fails and the catch below handles it.
            DefaultMapAdapter defaultMapAdapter = (DefaultMapAdapter) args.get(0);
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Unknown properties are ignored, so fields that PolicyAction lacks do not stop the
            // conversion.
            PolicyAction oldPolicyAction = objectMapper.convertValue(defaultMapAdapter.getWrappedObject(), PolicyAction.class);
            PolicyAction newPolicyAction =  new CEP107Migrator().migratePolicyAction(oldPolicyAction);
            // These output settings are applied after the conversion, so they shape only the
            // returned string.
            objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(newPolicyAction);
        } catch (RuntimeException | JsonProcessingException e) {
            logger.errorString(() -> "Error while migrating Conditional Error Processing to 10.7 request payload. Error : " + e.getMessage());
            logger.errorStackTrace(e.getMessage(), e);
            return null;
        }
    }
}

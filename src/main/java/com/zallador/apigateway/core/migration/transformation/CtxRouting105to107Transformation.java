/*
 * Converts a context-based routing policy action into the newer request shape, as a FreeMarker
 * method that returns JSON text. exec turns the wrapped map argument into a PolicyAction and
 * passes it to ContextBasedRoutingMigrator.migratePolicyAction for the rewrite. It then serializes
 * the result indented, with null fields left out. A null or empty argument list returns an empty
 * string, and any exception returns null after logging.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.migration.ContextBasedRoutingMigrator;
import com.zallador.pg.utils.CollectionUtils;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

public class CtxRouting105to107Transformation implements TemplateMethodModelEx{

    private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(CtxRouting105to107Transformation.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    private static final ILogger logger = loggingResources.logger();


    @Override
    public Object exec (List arguments) throws TemplateModelException {
        try {
            logger.debugString(() -> "CtxRouting105to107Transformation called arguments : " + arguments.toString());
            if(CollectionUtils.eitherNullOrEmpty(arguments)) {
                return "";
            }
            DefaultMapAdapter defaultMapAdapter = (DefaultMapAdapter) arguments.get(0) ;
            ObjectMapper objectMapper = new ObjectMapper();
            // Lets the wrapped map carry fields that PolicyAction does not declare.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            final PolicyAction oldPolicyAction = objectMapper.convertValue(defaultMapAdapter.getWrappedObject(), PolicyAction.class);
            // All field mapping happens in the migrator; this method only converts between the
            // FreeMarker map and JSON text.
            final PolicyAction newPolicyAction = ContextBasedRoutingMigrator.migratePolicyAction(oldPolicyAction);
            // Set after reading, since these options affect only the written JSON.
            objectMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(newPolicyAction);
        } catch (Exception e) {
            logger.errorString(() -> "Error while migrating Context based routing to 10.7 request payload. Error : " + e.getMessage());
            logger.errorStackTrace(e.getMessage(), e);
        }
        // Reached only after the catch has logged a failure.
        return null;
    }
}

/*
 * Rewrites consumer identifiers inside a throttle policy action payload supplied as a FreeMarker
 * method argument. exec fixes the direction, replacing the literal consumer id with the
 * all-consumers name, and delegates to the static convertPayload. The reverse response converter
 * calls the same method with its arguments swapped. convertPayload serializes the argument to
 * JSON, reads it as a PolicyAction, edits the values of its consumerIds parameter and serializes
 * the action again. Payloads that are not throttle actions, or that lack that parameter, come back
 * as their serialized input.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.policy.ConsumerType;

import freemarker.template.DefaultMapAdapter;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateSequenceModel;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Replaces the consumer id 'AnyConsumer' with the all consumers value in policy actions of type "throttle".
 *
 */
public class ThrottlePolicyAction1011To1012RequestConvertor implements TemplateMethodModelEx {

	private static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(ThrottlePolicyAction1011To1012RequestConvertor.class,
					ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private static ILogger logger = LOG_RES.logger();

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {

		logger.traceString(() -> "Called Throttle policy action request payload converter to convert payload");

		return convertPayload(args, "AnyConsumer", ConsumerType.ALL_CONSUMER.getName());
	}


	@SuppressWarnings("rawtypes")
	public static String convertPayload(List args, String oldValue, String newValue) throws TemplateModelException {
		ObjectMapper objectMapper = AssetTransformationUtils.getMapper();
		try {
			
			if (args == null || args.isEmpty()) {
				logger.traceString(() -> "payload is not available returning empty payload");
				return "";
			}
			Object arg = args.get(0);
			String payload = null;
			// The argument may be a wrapped map, or a sequence whose first element alone is used;
			// any other type leaves payload null and is rejected below.
			if (arg instanceof DefaultMapAdapter) {
				payload = objectMapper.writeValueAsString(((DefaultMapAdapter) arg).getWrappedObject());
			} else if (arg instanceof TemplateSequenceModel) {
				payload = objectMapper.writeValueAsString(((DefaultMapAdapter) ((TemplateSequenceModel) arg).get(0)).getWrappedObject());
			}
			
			if (payload == null) {
				throw new TemplateModelException("invalid Payload");
			}
			if (logger.isTraceEnabled()) {
				logger.traceString("Throttling policy action payload - " + payload);
			}
			
			PolicyAction throttlePolicyAction  = objectMapper.readValue(payload, PolicyAction.class);
			// Only actions whose template key is exactly "throttle" are rewritten; others pass
			// through in serialized form.
			if (throttlePolicyAction==null || !throttlePolicyAction.getTemplateKey().equals("throttle")) {
				return payload;
			}
			logger.traceString(() -> "Throttling policy action successfully converted to model");
			// Parameter keys match ignoring case, and only the first consumerIds parameter found
			// is changed.
			Optional<PolicyActionParameter> consumerIdParamOptional = throttlePolicyAction.getParameters().stream().filter(
					param -> param.getTemplateKey().equalsIgnoreCase("consumerIds")).findFirst();
			
			if (!consumerIdParamOptional.isPresent()) {
				return payload;
			}
			logger.traceString(() -> "Consumer ids available in throttling policy action - "
					+ throttlePolicyAction.getId() + " are - " + consumerIdParamOptional.get().getValues());
			
			
			// Each value is compared case-insensitively, so with oldValue "AnyConsumer" the list
			// ["anyconsumer", "app1"] becomes [newValue, "app1"]; order and duplicates are kept.
			List<String> modifiedList = consumerIdParamOptional.get().getValues().stream().map(val -> {
				if (oldValue.equalsIgnoreCase(val)) {
					return newValue;
				} else {
					return val;
				}
			}).collect(Collectors.toList());

			logger.traceString(() -> "Modified consumer list - " + modifiedList);
			// The new list replaces the values on the parameter object held inside the parsed
			// action, so serializing the action below picks up the change.
			consumerIdParamOptional.get().setValues(modifiedList);
			String modifiedPayload = objectMapper.writeValueAsString(throttlePolicyAction);
			
			logger.traceString(() -> "Modified throttling request payload  - " + modifiedPayload);
			return modifiedPayload;
		} catch (IOException e) {
			throw new TemplateModelException(e);
		}
	}

}

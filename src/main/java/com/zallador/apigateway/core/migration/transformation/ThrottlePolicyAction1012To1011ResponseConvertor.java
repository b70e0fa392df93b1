/*
 * Reverses the request converter for responses by calling the same static convertPayload with the
 * old and new values swapped. A throttle action whose consumerIds list holds the all-consumers
 * name thus gets the literal id "AnyConsumer" in its place.
 */
package com.zallador.apigateway.core.migration.transformation;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.policy.ConsumerType;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;

import java.util.List;

/**
 * Replaces the all consumers value with the consumer id 'AnyConsumer' in policy actions of type "throttle".
 *
 */
public class ThrottlePolicyAction1012To1011ResponseConvertor implements TemplateMethodModelEx {

	private static ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(ThrottlePolicyAction1012To1011ResponseConvertor.class,
					ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	private ILogger logger = LOG_RES.logger();

	@Override
	public Object exec(@SuppressWarnings("rawtypes") List args) throws TemplateModelException {

		logger.traceString(() -> "Called Throttle policy action response payload converter to convert payload");

		// Matching on the all-consumers name ignores case; other values, and payloads that are not
		// throttle actions, are returned as serialized.
		return ThrottlePolicyAction1011To1012RequestConvertor.convertPayload(args, ConsumerType.ALL_CONSUMER.getName(), "AnyConsumer");
	}

}

/*
 * Validates a custom policy action by trying to build the Lambda callout client configuration from
 * its awsLambda parameter. Actions without that parameter pass. A PGException from the build
 * becomes a PolicyValidationException that carries only the original message.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.custom.extension.callout.model.AWSLambdaCalloutConfig;
import com.zallador.pg.policy.ConvertorHelper;

public class CustomExtensionValidator  implements IPolicyActionValidator
{
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(CustomExtensionValidator.class,
																			   ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	protected static final PGLogger logger = LOG_RES.logger();


	@Override
	public void validate(PolicyAction policyAction) throws PolicyValidationException
	{
		try
		{
			PolicyActionParameter parameter = ConvertorHelper.getPolicyParameter("awsLambda", policyAction.getParameters());
			if (parameter != null)
			{
				AWSLambdaCalloutConfig.buildClientConfiguration(parameter);
			}
		}
		catch (PGException e)
		{
			throw new PolicyValidationException(e.getMessage());
		}
	}

	@Override
	public boolean isApplicable(String policyActionTemplateID)
	{
		// This is an exact, case-sensitive match. EnableJmsORAmqpValidator also applies to
		// customPolicy, but matches it ignoring case.
		return "customPolicy".equals(policyActionTemplateID);
	}
}

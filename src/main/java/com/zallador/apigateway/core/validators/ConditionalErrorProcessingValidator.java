/*
 * Validates a conditional error processing policy action by checking the variables referenced in
 * its fault criteria and the error templates of its custom failure messages. Each faultCriteria
 * entry goes through a status code check and then a header check. Both feed handleValidation,
 * which pulls a nested value, reduces it to a variable name through a supplied function and hands
 * it to CoreUtils.validateWithSpecificParameter. Error templates go to CoreUtils.validateRHS, and
 * a PolicyValidationException from that step is rewrapped with a localized message.
 */
package com.zallador.apigateway.core.validators;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.core.utils.CoreUtils;
import com.zallador.pg.common.VariableNames;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;
import java.util.Properties;
import java.util.function.UnaryOperator;

public class ConditionalErrorProcessingValidator implements IPolicyActionValidator
{
	private static ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(ConditionalErrorProcessingValidator.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	private static ILogger logger = loggingResources.logger();

	@Override
	public void validate(PolicyAction policyAction) throws PolicyValidationException
	{
		logger.debugString(() -> "Validating the conditional error processing for custom variables");

		String faultCriteria = "faultCriteria";
		List<PolicyActionParameter>  listOfFaultCriteria = ConvertorHelper.getAllPolicyParametersByID(faultCriteria, policyAction.getParameters());

		// Exceptions from the fault criteria checks are thrown from outside the try below, so they
		// are not rewrapped.
		for(PolicyActionParameter parameter: listOfFaultCriteria) {
			handleStatusCodeValidation(parameter);

			handlerHeaderValidation(parameter);
		}

		try {
			// Custom failure messages are optional. When there are none, or none carries an
			// errortemplate, only the fault criteria are checked.
			PolicyActionParameter customFailureMessages = ConvertorHelper.getPolicyParameter("customFailureMessages", policyAction.getParameters());
			if (customFailureMessages != null) {
				List<PolicyActionParameter> failureMessages = ConvertorHelper.getAllPolicyParametersByID("failureMessage", customFailureMessages.getParameters());
				if (failureMessages != null && !failureMessages.isEmpty()) {

					for (PolicyActionParameter failureMessage : failureMessages) {

						PolicyActionParameter errorTemplate = ConvertorHelper.getPolicyParameter("errortemplate", failureMessage.getParameters());
						if (errorTemplate != null) {
							// Only the first value of each error template is checked.
							CoreUtils.validateRHS(errorTemplate.getValues().get(0));
						}
					}
				}
			}
		} catch (PolicyValidationException policyEx) {
			// The new message embeds the original exception's localized text, and the original is
			// kept as cause.
			String localizedMessage = loggingResources.getLocalizedMessage("0002.0113", policyEx.getLocalizedMessage());
			throw new PolicyValidationException(localizedMessage, policyEx);

		}

		logger.debugString(() -> "Validated policy action for conditional error processing for custom variables");
	}

	@Override
	public boolean isApplicable(String policyActionTemplateID)
	{
		return "conditionalErrorProcessing".equals(policyActionTemplateID);
	}

	/**
	 * Does nothing when the named criteria group is absent. Otherwise it takes the first value of
	 * the templateKey parameter inside the group, maps it with getVariable, and validates the
	 * result against parameter, reporting under errorKey for the given stage.
	 */
	private void handleValidation(PolicyActionParameter faultCriteria, String faultCriteriaTemplateKey,
			  					  String faultCriteriaType, String templateKey, VariableNames parameter,
								  UnaryOperator<String> getVariable, String errorKey, String stage) throws PolicyValidationException{


		PolicyActionParameter fault = ConvertorHelper.getPolicyParameter(faultCriteriaTemplateKey, faultCriteria.getParameters());
		if( fault != null) {
			logger.debugString(() -> "Validating Fault criteria " + faultCriteriaType + " for custom variables");
			PolicyActionParameter customVariablePolicyParameter = ConvertorHelper.getPolicyParameter(templateKey, fault.getParameters());
			String variable = getVariable.apply(customVariablePolicyParameter.getValues().get(0));

			logger.debugString(() -> "Variable - " + variable + " to validate");

			CoreUtils.validateWithSpecificParameter(variable, parameter, errorKey, stage);

			logger.debugString(() -> "Validated Fault criteria " + faultCriteriaType + " for custom variables");
		}
	}

	private void handleStatusCodeValidation(PolicyActionParameter faultCriteria) throws PolicyValidationException {
		// Reduces a status code entry to the variable it references, or to an empty string. For
		// example, blank or "404" gives ""; "myVar=404" gives "myVar"; "abc", "a=b=c" and
		// "myVar=abc" are returned whole. A number outside 400 to 599, bare or after "=", raises
		// validateStatusCode's exception instead.
		UnaryOperator<String> getString = x -> {
			if (x == null || x.trim().length() == 0) {
				return "";
			}
			try {
				validateStatusCode(x);
				return "";
			} catch (NumberFormatException ex) {
				String[] variable = x.split("=");
				if (variable.length == 2) {
					String statusCodeValue = variable[1];
					try {
						validateStatusCode(statusCodeValue);
						return variable[0];
					} catch (NumberFormatException nfe) {
						logger.debugString(()-> "Invalid status code - "+x );
						return x;
					}
				} else {
					logger.debugString(()-> "Invalid status code - "+x );
					return x;
				}
			}
		};
		handleValidation(faultCriteria, "statusCodeCriteria", "status code", "statusCode", VariableNames.statusCode, getString, "0002.0111", "response");
	}

	/**
	 * Accepts integers from 400 to 599 inclusive. Non-numeric text throws NumberFormatException
	 * from parseInt, which the caller's lambda handles. An out-of-range number throws the
	 * exceptionProvider bean's exception for 0002.0048, with the code as argument.
	 */
	private void validateStatusCode(String statusCode) {
		int code = Integer.parseInt(statusCode);
		if (code >= 400 && code <= 599){
			return;
		} else {
			IExceptionProvider bean = (IExceptionProvider)ConfigProvider.getInstance().getBeanProvider().getBean("exceptionProvider");
			throw bean.getException(null, ConditionalErrorProcessingValidator.class, "0002.0048", new Object[] {code}, new Properties());
		}
	}

	/**
	 * Checks the header name and then the header value of the same headerCriteria group, each
	 * passed through unchanged. The value check passes no variable parameter and no stage.
	 */
	private void handlerHeaderValidation(PolicyActionParameter faultCriteria) throws PolicyValidationException {
		UnaryOperator<String> getString = x -> x;
		handleValidation(faultCriteria, "headerCriteria", "header", "headerName", VariableNames.headers, getString, "0002.0112", null);
		handleValidation(faultCriteria, "headerCriteria", "header", "headerValue", null, getString, "0002.0112",null);
	}
}

/*
 * Validates data masking policy actions by compiling each masking query expression with the parser
 * for its kind: javax.xml.xpath for XPath, java.util.regex.Pattern for regular expressions, and
 * the Jayway library for JSONPath. validate picks the kind from each top-level parameter's
 * template key, and validateQueryExpression walks that parameter's maskingCriteria entries. The
 * first expression that fails to compile stops validation with a localized error naming it.
 */
package com.zallador.apigateway.core.validators;

import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IPolicyActionValidator;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.exceptions.PolicyValidationException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

public class DataMaskingValidator implements IPolicyActionValidator {

	private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(DataMaskingValidator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	@Override
	public void validate(PolicyAction policyAction) throws PolicyValidationException {
		List<PolicyActionParameter> params = policyAction.getParameters();

		// Parameters with other template keys are ignored. The three keys differ, so each
		// parameter is checked at most once.
		for (PolicyActionParameter param : params) {
			if ("xpathMasking".equals(param.getTemplateKey()))
				validateQueryExpression(param, PayloadIdentifierTypes.XPATH);
			if ("jpathMasking".equals(param.getTemplateKey()))
				validateQueryExpression(param, PayloadIdentifierTypes.JSONPATH);
			if ("regexMasking".equals(param.getTemplateKey()))
				validateQueryExpression(param, PayloadIdentifierTypes.REGEX);
		}
	}

	private void validateQueryExpression(PolicyActionParameter parameter, PayloadIdentifierTypes type)
			throws PolicyValidationException {
		String expression;

		for (PolicyActionParameter param : parameter.getParameters()) {
			if ("maskingCriteria".equals(param.getTemplateKey())) {
				// The expression is the first value of the criterion's action parameter.
				expression = ConvertorHelper.getPolicyParameterByID("action", param.getParameters())
						.getValues().get(0);
				
				//do not validate parsing of query expression when there is a variable context attached
				if(expression.contains("${")) {
					continue;
				}
				

				try {
					if (type == PayloadIdentifierTypes.XPATH) {
						XPath xPath = XPathFactory.newInstance().newXPath();
						xPath.compile(expression);
					} else if (type == PayloadIdentifierTypes.REGEX){
						Pattern.compile(expression);
					} else {
						// Any type other than XPATH or REGEX, here JSONPATH, falls through to
						// JsonPath. The empty Predicate array binds no filter predicates.
						JsonPath.compile(expression, new Predicate[0]);
					}
				} catch (Exception e) {
					// Any exception from compiling is reported with the failing expression as
					// argument, and the original is kept as cause.
					throw new PolicyValidationException(
							loggingResources.getLocalizedMessage("0004.0070", expression), e);
				}
			}
		}
	}

	@Override
	public boolean isApplicable(String policyActionTemplateID) {
		// The same check serves request, response and fault masking actions.
		return "requestDataMasking".equals(policyActionTemplateID)
				|| "responseDataMasking".equals(policyActionTemplateID)
				|| "faultDataMasking".equals(policyActionTemplateID);
	}
}

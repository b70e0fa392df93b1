/*
 * Backs the BeanValidator hooks with OWASP ESAPI: values are checked against a named ESAPI
 * validation type, or escaped for HTML output. The ESAPI validator and encoder are created on
 * first use and kept in static fields shared by every instance.
 */
package com.zallador.apigateway.core.validators.esapi;

import com.zallador.apigateway.core.validators.BeanValidator;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.Validator;
import org.owasp.esapi.reference.DefaultSecurityConfiguration;

public class ESAPIBeanValidator extends BeanValidator {

	private static Validator validator;

	private static Encoder encoder;

	/**
	 * Integer.MAX_VALUE leaves input length effectively unbounded.
	 */
	private static int DEFAULT_MAX_LENGTH = Integer.MAX_VALUE;

	@Override
	protected boolean isValidInput(final Object data, final String type) throws Exception {
		// The false argument disallows null or empty input, so an empty string is reported
		// invalid.
		return getValidator().isValidInput("isValidInput", data.toString(), type, DEFAULT_MAX_LENGTH, false);
	}

	@Override
	protected String validateAndEncode(final Object data, final String type) throws Exception {
		// Unlike isValidInput, getValidInput throws on invalid input instead of returning false.
		return getValidator().getValidInput("getValidInput", data.toString(), type, DEFAULT_MAX_LENGTH, false);
	}

	@Override
	protected String encode(final Object data) {
		return getEncoder().encodeForHTML(data.toString());
	}

	private Validator getValidator() {
		if (validator == null) {

			// Use ESAPI's default security configuration before creating the validator

			ESAPI.override(new DefaultSecurityConfiguration());
			validator = ESAPI.validator();
		}

		return validator;
	}

	private Encoder getEncoder() {
		if (encoder == null) {
			encoder = ESAPI.encoder();
		}

		return encoder;
	}
}

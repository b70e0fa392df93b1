package com.zallador.apigateway.utility.command.parameters.validator;

import com.zallador.apigateway.utility.command.exception.InvalidParameterValueException;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameter;

/**
 * This interface defines a validator to check if the value of the command line
 * parameter provided is valid or not.
 *
 */
public interface ParameterValueValidator {

	/**
	 * Validate the value of the parameter provided on the command line.
	 *
	 * @param parameter
	 *            - The {@link CommandLineParameter} whose value needs to be
	 *            validated.
	 * @throws InvalidParameterValueException
	 *             If the value of the parameter is invalid.
	 */
	void validateParameterValue(final CommandLineParameter parameter) throws InvalidParameterValueException;
}

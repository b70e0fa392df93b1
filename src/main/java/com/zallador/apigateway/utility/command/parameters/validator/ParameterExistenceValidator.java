package com.zallador.apigateway.utility.command.parameters.validator;

import com.zallador.apigateway.utility.command.exception.ParametersMissingException;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameter;

import java.util.List;

/**
 * This interface defines a validator to check if the mandatory parameters are
 * provided or not.
 *
 */
public interface ParameterExistenceValidator {

	/**
	 * Check whether the mandatory parameters are provided or not and the
	 * mutually exclusive and dependent parameters are set appropriately. If not
	 * found, throw an exception.
	 *
	 * @param parameters
	 *            - The list of command line parameters to be validated.
	 * @throws ParametersMissingException
	 *             If the mandatory parameters, or the parameters which depend
	 *             on other ones is missing, or if mutually exclusive parameters
	 *             are not setup appropriately or both are missing.
	 */
	void validateParametersExistence(final List<CommandLineParameter> parameters) throws ParametersMissingException;
}

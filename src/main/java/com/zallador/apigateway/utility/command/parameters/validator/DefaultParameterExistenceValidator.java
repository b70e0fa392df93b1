/*
 * Checks each command line parameter in list order against its requisite and throws
 * ParametersMissingException at the first rule broken. A mandatory parameter must be configured. A
 * parameter tied to a dependent parameter must be configured whenever that other one is. A
 * mutually exclusive pair needs at least one member configured, and may have both only when either
 * member has precedence. Optional parameters and any other requisite pass unchecked.
 */
package com.zallador.apigateway.utility.command.parameters.validator;

import com.zallador.apigateway.utility.command.exception.ParametersMissingException;
import com.zallador.apigateway.utility.command.parameters.CommandLineParameter;

import java.util.List;

/**
 * This is the implementation class of
 * {@link ParameterExistenceValidator} and completes the parameter validation
 * with the required {@link ParameterRequisite} type.
 *
 */
public class DefaultParameterExistenceValidator implements ParameterExistenceValidator {

	@Override
	public void validateParametersExistence(final List<CommandLineParameter> parameters) throws ParametersMissingException {
		// A null or empty list passes without error, so no check runs at all.
		if ((parameters != null) && !parameters.isEmpty()) {
			for (CommandLineParameter parameter : parameters) {
				switch (parameter.getParameterRequisite()) {
					case MANDATORY:
						validateMandatoryParameter(parameter);
						break;
					case MUTUALLY_EXCLUSIVE_MANDATORY:
						validateMutuallyExclusiveMandatoryParameter(parameter);
						break;
					case MANDATORY_FOR_DEPENDENT_PARAM:
						validateMandatoryForDependentParameter(parameter);
						break;
					case OPTIONAL:
					default:
						break;
				}
			}
		}
	}

	/**
	 * Fails only when the parameter itself is not configured; its value is never inspected here.
	 */
	private static void validateMandatoryParameter(final CommandLineParameter parameter) throws ParametersMissingException {
		if (!parameter.isParameterConfigured()) {
			throw new ParametersMissingException("Mandatory parameter " + parameter.getParameterName() + " is missing. "
					+ "Please refer to the usage of the command and provide the required parameters.");
		}
	}

	private static void validateMandatoryForDependentParameter(final CommandLineParameter parameter) throws ParametersMissingException {
		CommandLineParameter dependentParameter = parameter.getDependentParameter();
		// The check fires only when the linked parameter exists and is configured but this one is
		// not. For example, if A is given and B is tied to A, leaving B out throws.
		if ((dependentParameter != null) && dependentParameter.isParameterConfigured() && !parameter.isParameterConfigured()) {
			throw new ParametersMissingException("Parameter " + parameter.getParameterName() + " is required if parameter "
					+ dependentParameter.getParameterName() + " is provided. "
					+ "Please refer to the usage of the command and provide the required parameters.");
		}
	}

	private static void validateMutuallyExclusiveMandatoryParameter(final CommandLineParameter parameter)
			throws ParametersMissingException {
		CommandLineParameter mutuallyExclusiveParameter = parameter.getMutuallyExclusiveParameter();
		if (mutuallyExclusiveParameter != null) {
			boolean paramConfigured = parameter.isParameterConfigured();
			boolean mutuallyExclusiveParamConfigured = mutuallyExclusiveParameter.isParameterConfigured();
			// Neither member given is an error. When both are given, the else branch throws only
			// if neither member has precedence.
			if (!paramConfigured && !mutuallyExclusiveParamConfigured) {
				throw new ParametersMissingException("Either parameter " + parameter.getParameterName() + " or "
						+ mutuallyExclusiveParameter.getParameterName() + " must be provided. "
						+ "Please refer to the usage of the command and provide the required parameters.");
			} else if (paramConfigured && mutuallyExclusiveParamConfigured && !parameter.hasPrecedenceIfMutuallyExclusive()
					&& !mutuallyExclusiveParameter.hasPrecedenceIfMutuallyExclusive()) {
				throw new ParametersMissingException("Either parameter " + parameter.getParameterName() + " or "
						+ mutuallyExclusiveParameter.getParameterName() + " must be provided, but both cannot be provided. "
						+ "Please refer to the usage of the command and provide the required parameters.");
			}
		}
	}
}

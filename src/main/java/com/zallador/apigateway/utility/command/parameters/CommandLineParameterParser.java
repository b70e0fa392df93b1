/*
 * Turns a raw argument array into state on a list of parameter definitions. Construction copies
 * the arguments and indexes the definitions by exact name. parseAndValidateParameters walks the
 * tokens in order, marks each named parameter as configured and consumes the following token as
 * its value unless the parameter takes none. It then runs the existence validator and the
 * per-parameter value validators. With no arguments at all, it only checks whether any parameter
 * is plainly mandatory.
 */
package com.zallador.apigateway.utility.command.parameters;

import com.zallador.apigateway.utility.command.exception.InvalidParameterException;
import com.zallador.apigateway.utility.command.exception.InvalidParameterValueException;
import com.zallador.apigateway.utility.command.exception.ParameterValueNotProvidedException;
import com.zallador.apigateway.utility.command.exception.ParametersMissingException;
import com.zallador.apigateway.utility.command.parameters.validator.ParameterExistenceValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandLineParameterParser
{
	private Map<String, CommandLineParameter> parameterMap;

	private String[] args;

	private List<CommandLineParameter> parameters;

	public CommandLineParameterParser(String[] arguments, List<CommandLineParameter> parameters)
	{
		// A null or empty array leaves args null, which the parse treats as no arguments given.
		if (arguments != null && arguments.length > 0)
		{
			args = new String[arguments.length];
			for (int i = 0; i < arguments.length; i++)
			{
				args[i] = arguments[i];
			}
		}
		this.parameters = parameters;
		initializeParameterMap();
	}

	private void initializeParameterMap()
	{
		parameterMap = new HashMap<String, CommandLineParameter>();
		if (parameters != null && !parameters.isEmpty())
		{
			for (CommandLineParameter commandLineParameter : parameters)
			{
				// Keys are names only, and a later definition with the same name replaces an
				// earlier one.
				parameterMap.put(commandLineParameter.getParameterName(), commandLineParameter);
			}
		}
	}

	public void parseAndValidateParameters(ParameterExistenceValidator parameterExistenceValidator)
			throws ParametersMissingException, InvalidParameterException, ParameterValueNotProvidedException,
			InvalidParameterValueException
	{
		if (args != null && args.length != 0)
		{
			for (int i = 0; i < args.length; i++)
			{
				// Matching is exact and case-sensitive. A stray extra token, as in "-host a b",
				// fails here on "b".
				CommandLineParameter parameterObject = parameterMap.get(args[i]);
				if (parameterObject == null)
				{
					throw new InvalidParameterException("Invalid parameter " + args[i]
							+ " provided. Please refer to the usage of the command and provide the correct parameters.");
				}
				parameterObject.setParameterConfigured(true);
				// Returns the index of the last token consumed, so the loop's increment lands on
				// the next name. For ["-host","h","-help"], i=0 consumes index 1 and returns 1,
				// and the loop continues at 2. A repeated parameter simply has its value
				// overwritten.
				i = extractParameterValues(i, parameterObject);
			}
			// Reached only after at least one token matched a definition, so parameters is
			// non-null here.
			invokeValidators(parameterExistenceValidator);
		}
		else if (hasAtleastOneMandatoryParameter())
		{
			// MANDATORY_FOR_DEPENDENT_PARAM is not counted, and no validator runs when there are
			// no arguments.
			throw new ParametersMissingException(
					"Mandatory parameters are missing. Please refer to the usage of the command and provide the required parameters.");
		}
	}

	private int extractParameterValues(int i, CommandLineParameter parameterObject)
			throws ParameterValueNotProvidedException
	{
		if (parameterObject.hasNoValue())
		{
			return i;
		}
		String parameterValue = null;
		if (i + 1 < args.length)
		{
			parameterValue = args[++i];
		}
		// Fails when the name is the last token, or when the next token is empty or is itself a
		// parameter name. For example, "-tenantName -help" is rejected because "-help" is a key.
		if (parameterValue == null || parameterValue.isEmpty() || parameterMap.containsKey(parameterValue))
		{
			throw new ParameterValueNotProvidedException("The value for the parameter "
					+ parameterObject.getParameterName() + " has not been provided. "
							+ "Please provide the value for the parameter and issue the command.");
		}
		parameterObject.setParameterValue(parameterValue);
		return i;
	}

	private void invokeValidators(ParameterExistenceValidator parameterExistenceValidator)
			throws ParametersMissingException, InvalidParameterValueException
	{
		if (parameterExistenceValidator != null)
		{
			// Existence checks run first, so missing parameters are reported before any bad value.
			parameterExistenceValidator.validateParametersExistence(parameters);
		}

		for (CommandLineParameter commandLineParameter : parameters)
		{
			// Parameters not given are skipped even if they carry a default value.
			if (commandLineParameter.isParameterConfigured() && commandLineParameter.getParameterValueValidator() != null)
			{
				commandLineParameter.getParameterValueValidator().validateParameterValue(commandLineParameter);
			}
		}
	}

	private boolean hasAtleastOneMandatoryParameter()
	{
		if (parameters == null || parameters.isEmpty())
		{
			return false;
		}
		else
		{
			for (CommandLineParameter commandLineParameter : parameters)
			{
				if ((commandLineParameter.getParameterRequisite() == ParameterRequisite.MANDATORY)
						|| (commandLineParameter.getParameterRequisite() == ParameterRequisite.MUTUALLY_EXCLUSIVE_MANDATORY))
				{
					return true;
				}
			}
			return false;
		}
	}
}

/*
 * Writes a command's help text to the log4j logger at info level, one call per line. The output is
 * the description, a blank line, "Usage:", a one-line syntax, then one entry per visible
 * parameter. Both the syntax line and the entries skip hidden parameters and keep list order. Each
 * entry's requisite text comes from the shared constants, with parameter names filled into the {0}
 * and {1} placeholders by a small substitution helper.
 */
package com.zallador.apigateway.utility.command.parameters;

import static com.zallador.apigateway.utility.command.parameters.CommandLineUsageConstants.*;

import java.util.List;

import org.apache.log4j.Logger;

public class CommandLineUsagePrinter
{
	private static final Logger LOGGER = Logger.getLogger(CommandLineUsagePrinter.class);

	public static void printCommandUsage(String commandName, String commandDescription,
			List<CommandLineParameter> parameters)
	{
		LOGGER.info(commandDescription);
		LOGGER.info(STR_EMPTY);
		LOGGER.info(STR_USAGE);
		LOGGER.info(constructCommandSyntax(commandName, parameters));

		if ((parameters != null) && !parameters.isEmpty())
		{
			// Prints the intro once, just before the first visible parameter. If the list is empty
			// or every parameter is hidden, the section is left out.
			boolean canPrintIntro = true;
			for (CommandLineParameter commandLineParameter : parameters)
			{
				if (commandLineParameter.isParameterHidden())
				{
					continue;
				}
				if (canPrintIntro)
				{
					LOGGER.info(STR_EMPTY);
					LOGGER.info(STR_PARAMS_LIST);
					canPrintIntro = false;
				}
				// The line is the name, twelve fixed spaces, the requisite text, one space and the
				// description; a MANDATORY parameter shows "(Required)".
				LOGGER.info(commandLineParameter.getParameterName() + "            " + getParameterRequisite(commandLineParameter) + SPACE + commandLineParameter.getParameterDescription());
				if ((commandLineParameter.getDefaultParameterValue() != null) && !commandLineParameter.getDefaultParameterValue().isEmpty())
				{
					LOGGER.info(STR_DEFAULT_VALUE + commandLineParameter.getDefaultParameterValue());
				}
			}
		}
	}

	private static String constructCommandSyntax(String commandName, List<CommandLineParameter> parameters)
	{
		// For example, command "backup" with a valued "-tenantName" and a value-less "-help" gives
		// "backup -tenantName <api_gateway_instance_name> -help".
		StringBuilder parameterSyntaxBuilder = new StringBuilder(commandName);
		if ((parameters != null) && !parameters.isEmpty())
		{
			for (CommandLineParameter commandLineParameter : parameters)
			{
				if (commandLineParameter.isParameterHidden())
				{
					continue;
				}
				parameterSyntaxBuilder.append(SPACE);
				parameterSyntaxBuilder.append(commandLineParameter.getParameterName());
				if (!commandLineParameter.hasNoValue())
				{
					parameterSyntaxBuilder.append(SPACE);
					parameterSyntaxBuilder.append(commandLineParameter.getParameterValueTemplate());
				}
			}
		}
		return parameterSyntaxBuilder.toString();
	}

	private static String getParameterRequisite(CommandLineParameter parameterObject)
	{
		switch (parameterObject.getParameterRequisite())
		{
		case MANDATORY:
			return OPEN_PAREN + PARAMETER_MANDATORY + CLOSE_PAREN;

		case OPTIONAL:
			return OPEN_PAREN + PARAMETER_OPTIONAL + CLOSE_PAREN;

		case MANDATORY_FOR_DEPENDENT_PARAM:
			// Requires dependentParameter to be set for this requisite.
			return substituteValuesForArguments(PARAMETER_MANDATORY_FOR_DEPENDENT,
					parameterObject.getDependentParameter().getParameterName());

		case MUTUALLY_EXCLUSIVE_MANDATORY:
			// Requires mutuallyExclusiveParameter to be set. Names "-a" and "-b" give "Either
			// parameter '-a' or '-b' must be provided.", and the precedence sentence is appended
			// only for the parameter flagged with precedence.
			StringBuilder requisiteBuilder = new StringBuilder(substituteValuesForArguments(
					PARAMETER_MUTUALLY_EXCLUSIVE_MANDATORY, parameterObject.getParameterName(),
					parameterObject.getMutuallyExclusiveParameter().getParameterName()));
			if (parameterObject.hasPrecedenceIfMutuallyExclusive())
			{
				requisiteBuilder.append(substituteValuesForArguments(PARAMETER_MUTUALLY_EXCLUSIVE_PRECEDENCE,
						parameterObject.getParameterName()));
			}
			return requisiteBuilder.toString();

		default:
			// Each of the four current constants has its own case, so only constants added later
			// would get empty text here.
			return STR_EMPTY;
		}
	}

	/**
	 * Message formatter. Substitutes values in the specified string into the
	 * argument placeholders. For eg, if we need to substitute values for the
	 * string "Item {0} {1} {2} exists" with values first, second and third,
	 * {0}{1}{2} has to be replaced with first, second and third respectively.
	 *
	 * @param stringToSubstitute
	 *            the string into which values have to be substituted, which
	 *            contains placeholders
	 * @param argValues
	 *            the arguments to be substituted.
	 * @return the updated String with substituted arguments.
	 */
	private static String substituteValuesForArguments(String stringToSubstitute, String... argValues)
	{
		// Returns the input untouched when it is null, empty, lacks "{0}" or no arguments are
		// given.
		if ((stringToSubstitute == null) || stringToSubstitute.isEmpty() || !stringToSubstitute.contains(ARG_SUBSTITUTION)
				|| (argValues == null) || (argValues.length <= 0))
		{
			return stringToSubstitute;
		}
		String substitutedString = new StringBuilder(stringToSubstitute).toString();
		for (int i = 0; i < argValues.length; i++)
		{
			// Char plus String plus char builds "{0}", "{1}" and so on; replace swaps every
			// occurrence, and placeholders beyond the supplied arguments stay as they are.
			String parameterizedString = OPEN_CURLY + Integer.toString(i) + CLOSE_CURLY;
			substitutedString = substitutedString.replace(parameterizedString, argValues[i]);
		}
		return substitutedString;
	}
}

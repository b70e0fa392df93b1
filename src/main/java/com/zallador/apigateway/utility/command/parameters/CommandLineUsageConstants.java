/*
 * Fixed text pieces for the usage printer. The interface's fields are implicitly public static
 * final, and the package-private interface keeps them within this package.
 */
package com.zallador.apigateway.utility.command.parameters;

interface CommandLineUsageConstants
{
	public char OPEN_PAREN = '(';
	public char CLOSE_PAREN = ')';
	public char OPEN_CURLY = '{';
	public char CLOSE_CURLY = '}';
	public char SPACE = ' ';
	public String STR_USAGE = "Usage:";
	public String STR_DEFAULT_VALUE = "Default Value: ";
	public String STR_PARAMS_LIST = "This command has the following parameters:";
	/**
	 * "{0}" is both the first placeholder and the marker the substitution helper checks, so a text
	 * holding only "{1}" would come back unchanged.
	 */
	public String ARG_SUBSTITUTION = "{0}";
	public String STR_EMPTY = "";
	public String PARAMETER_MANDATORY = "Required";
	public String PARAMETER_OPTIONAL = "Optional";
	public String PARAMETER_MANDATORY_FOR_DEPENDENT = "Required if parameter '" + ARG_SUBSTITUTION + "' is provided.";
	public String PARAMETER_MUTUALLY_EXCLUSIVE_MANDATORY = "Either parameter '" + ARG_SUBSTITUTION + "' or '{1}' must be provided.";
	public String PARAMETER_MUTUALLY_EXCLUSIVE_PRECEDENCE = "If both parameters are provided, " + ARG_SUBSTITUTION + " takes precedence.";
}

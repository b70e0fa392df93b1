package com.zallador.apigateway.utility.command.parameters;

/**
 * Represents the pre-requisite whether the parameter is mandatory, optional, mandatory for dependent parameter or
 * if it is mutually exclusive to the other parameter.
 *
 */
public enum ParameterRequisite
{
	/**
	 * If any parameter is MANDATORY, the parser rejects an empty argument list. OPTIONAL
	 * parameters never cause that.
	 */
	OPTIONAL, MANDATORY,

	/*
	 * Used by a parameter that is optional, but is required when another parameter is provided.
	 */
	MANDATORY_FOR_DEPENDENT_PARAM,

	/*
	 * Either this parameter or its mutually exclusive parameter must be provided. If both are provided, the one
	 * marked with precedence takes precedence.
	 */
	MUTUALLY_EXCLUSIVE_MANDATORY

}

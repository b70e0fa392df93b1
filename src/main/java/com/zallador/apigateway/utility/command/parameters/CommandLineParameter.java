/*
 * Holds one command-line parameter in two parts. The first is its fixed definition: name,
 * description, requisite, value template, default value and value validator. The second is the
 * state a parse fills in: whether the parameter was given and the token that followed it. The
 * parser sets that state and then hands the object to its validator, while the usage printer reads
 * only the definition. Links to a dependent or mutually exclusive parameter are plain references
 * to other instances, set after construction.
 */
package com.zallador.apigateway.utility.command.parameters;

import com.zallador.apigateway.utility.command.parameters.validator.ParameterValueValidator;

import java.util.List;

public class CommandLineParameter
{
	/**
	 * Starts false and is set true by the parser when the name appears among the arguments. The
	 * parser never resets it, so an instance reused for a second parse keeps the earlier flag.
	 * Value validators run only when this is true.
	 */
	private boolean isParameterConfigured;

	private String parameterName;

	/**
	 * Neither the parser nor the usage printer reads this list; lookup is by parameterName alone.
	 */
	private List<String> parameterAliases;

	private String parameterDescription;

	/**
	 * MANDATORY and MUTUALLY_EXCLUSIVE_MANDATORY make a parse with no arguments fail. The printer
	 * switches on this value, so it must not be null for a visible parameter.
	 */
	private ParameterRequisite parameterRequisite;

	// The parameter whose presence makes this parameter required.
	// Applicable only in the case of parameters with ParameterRequisite = MANDATORY_FOR_DEPENDENT_PARAM
	private CommandLineParameter dependentParameter;

	// The 2nd parameter this parameter is mutually-exclusive to. Applicable only when ParameterRequisite = MUTUALLY_EXCLUSIVE_MANDATORY
	private CommandLineParameter mutuallyExclusiveParameter;

	// True if this parameter takes precedence when both this parameter and its mutually-exclusive parameter pair is provided at the same time.
	private boolean hasPrecedenceIfMutuallyExclusive;

	/**
	 * When true, the parser consumes no following token and the printer omits the value template
	 * from the syntax line.
	 */
	private boolean hasNoValue;

	/**
	 * Hidden parameters are left out of the usage text but are still matched and parsed normally.
	 */
	private boolean isParameterHidden;

	private String parameterValueTemplate;

	/**
	 * Stays null until the parser stores the token after the name; the parser does not copy the
	 * default into it.
	 */
	private String parameterValue;

	/**
	 * Printed as a "Default Value:" line only when non-null and non-empty.
	 */
	private String defaultParameterValue;

	/**
	 * May be null; when set, it is called only for configured parameters and only after the
	 * existence validator has run.
	 */
	private ParameterValueValidator parameterValueValidator;

	/**
	 * Aliases, the linked parameters and the boolean flags keep their null or false defaults here;
	 * they must be set before printing for the requisites that read them.
	 */
	public CommandLineParameter(String parameterName, String parameterDescription,
			ParameterRequisite parameterRequisite, String parameterValueTemplate, String defaultParameterValue,
			ParameterValueValidator parameterValueValidator)
	{
		this.parameterName = parameterName;
		this.parameterDescription = parameterDescription;
		this.parameterRequisite = parameterRequisite;
		this.parameterValueTemplate = parameterValueTemplate;
		this.defaultParameterValue = defaultParameterValue;
		this.parameterValueValidator = parameterValueValidator;
	}

	public boolean isParameterConfigured()
	{
		return isParameterConfigured;
	}

	public void setParameterConfigured(boolean isParameterConfigured)
	{
		this.isParameterConfigured = isParameterConfigured;
	}

	public String getParameterName()
	{
		return parameterName;
	}

	public void setParameterName(String parameterName)
	{
		this.parameterName = parameterName;
	}

	public List<String> getParameterAliases()
	{
		return parameterAliases;
	}

	public void setParameterAliases(List<String> parameterAliases)
	{
		this.parameterAliases = parameterAliases;
	}

	public String getParameterDescription()
	{
		return parameterDescription;
	}

	public void setParameterDescription(String parameterDescription)
	{
		this.parameterDescription = parameterDescription;
	}

	public ParameterRequisite getParameterRequisite()
	{
		return parameterRequisite;
	}

	public void setParameterRequisite(ParameterRequisite parameterRequisite)
	{
		this.parameterRequisite = parameterRequisite;
	}

	public CommandLineParameter getDependentParameter()
	{
		return dependentParameter;
	}

	public void setDependentParameter(CommandLineParameter dependentParameter)
	{
		this.dependentParameter = dependentParameter;
	}

	public CommandLineParameter getMutuallyExclusiveParameter()
	{
		return mutuallyExclusiveParameter;
	}

	public void setMutuallyExclusiveParameter(CommandLineParameter mutuallyExclusiveParameter)
	{
		this.mutuallyExclusiveParameter = mutuallyExclusiveParameter;
	}

	public boolean hasPrecedenceIfMutuallyExclusive()
	{
		return hasPrecedenceIfMutuallyExclusive;
	}

	public void setHasPrecedenceIfMutuallyExclusive(boolean hasPrecedenceIfMutuallyExclusive)
	{
		this.hasPrecedenceIfMutuallyExclusive = hasPrecedenceIfMutuallyExclusive;
	}

	public boolean hasNoValue()
	{
		return hasNoValue;
	}

	public void setHasNoValue(boolean hasNoValue)
	{
		this.hasNoValue = hasNoValue;
	}

	public boolean isParameterHidden()
	{
		return isParameterHidden;
	}

	public void setParameterHidden(boolean isParameterHidden)
	{
		this.isParameterHidden = isParameterHidden;
	}

	public String getParameterValueTemplate()
	{
		return parameterValueTemplate;
	}

	public void setParameterValueTemplate(String parameterValueTemplate)
	{
		this.parameterValueTemplate = parameterValueTemplate;
	}

	public String getParameterValue()
	{
		return parameterValue;
	}

	public void setParameterValue(String parameterValue)
	{
		this.parameterValue = parameterValue;
	}

	public String getDefaultParameterValue()
	{
		return defaultParameterValue;
	}

	public void setDefaultParameterValue(String defaultParameterValue)
	{
		this.defaultParameterValue = defaultParameterValue;
	}

	public ParameterValueValidator getParameterValueValidator()
	{
		return parameterValueValidator;
	}

	public void setParameterValueValidator(ParameterValueValidator parameterValueValidator)
	{
		this.parameterValueValidator = parameterValueValidator;
	}
}

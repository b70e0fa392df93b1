/*
 * Describes the schema of one policy action parameter as Swagger-documented, Jackson-serialized
 * data with plain getters and setters and no validation. Beyond its key, localized text and data
 * type, it records flags for array and required use, default and allowed values, and the service
 * types it fits. A parameter can nest child templates inline or name them in a separate string
 * list, and can list which child keys must be given, so templates form a tree. Null fields are
 * omitted from JSON, while the primitive flags are always written.
 */
package com.zallador.apigateway.api.model.policy.template;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.InternationalizedString;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

/**
 * APIModel class. This class provides information about policy action
 * parameter.
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "PolicyActionParameterTemplate", description = "A policy action parameter template defines the schema for a "
		+ "policy enforcement parameter. A policy enforcement can have one or more policy action parameters.")
public class PolicyActionParameterTemplate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty string rather than null, so NON_NULL output keeps the key unless a caller
	 * sets it to null.
	 */
	@ApiModelProperty(name = "templateKey", value = "Unique id for policy action parameter")
	private String templateKey = "";

	@ApiModelProperty(name = "names", value = "Policy action parameter template name")
	private List<InternationalizedString> names;

	@ApiModelProperty(name = "descriptions", value = "Policy action parameter template description")
	private List<InternationalizedString> descriptions;

	@ApiModelProperty(name = "type", value = "Policy Action parameter data type.")
	private PolicyActionParametersType type;

	/**
	 * The getter is named getIsArray, so bean-based serializers see the property as isArray rather
	 * than array.
	 */
	@ApiModelProperty(name = "isArray", value = "This property infers whether this policy action parameter can be an array")
	private boolean isArray;

	@ApiModelProperty(name = "isRequired", value = "This property infers if it is added to a policy enforcement then "
			+ "it is mandate to provide value for this policy action parameter")
	private boolean isRequired;

	/**
	 * Defaults to true, so a template built without this field counts as renderable; the getter
	 * isCanRender exposes it as canRender.
	 */
	@ApiModelProperty(name = "canRender", value = "UI specific property. This property infer it can be rendered on UI")
	private boolean canRender = true;

	/**
	 * Held as plain objects so values of any parameter type can sit in one list; nothing here
	 * checks them against the declared type.
	 */
	@ApiModelProperty(name = "defaultValues", value = "This contains the list of default values for this policy action parameter")
	private List<Object> defaultValues;

	@ApiModelProperty(name = "possibleValues", notes = "List of possible value for this policy action parameter")
	private List<PossibleValue> possibleValues;

	@ApiModelProperty(name = "policyParaeterTemplates", notes = "A policy action parameter  can  refer to multiple policy action parameter. "
			+ "This list contains the list of policy action parameter")
	private List<PolicyActionParameterTemplate> policyParameterTemplates;

	/**
	 * Child templates named by string rather than held inline as in policyParameterTemplates.
	 */
	private List<String> parameterTemplatesReference;

	/**
	 * Strings naming which child parameters must have values; nothing here checks them against the
	 * nested templates.
	 */
	private List<String> requiredChildParameterKeys;

	@ApiModelProperty(name = "applicableServiceTypes", value = "List of Service type applicable for this policy action parameter")
	private List<String> applicableServiceTypes;

	public String getTemplateKey() {
		return templateKey;
	}

	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
	}

	public List<InternationalizedString> getNames() {
		return names;
	}

	public void setNames(List<InternationalizedString> names) {
		this.names = names;
	}

	public List<InternationalizedString> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(List<InternationalizedString> descriptions) {
		this.descriptions = descriptions;
	}

	public PolicyActionParametersType getType() {
		return type;
	}

	public void setType(PolicyActionParametersType type) {
		this.type = type;
	}

	public boolean getIsArray() {
		return isArray;
	}

	public void setIsArray(boolean isArray) {
		this.isArray = isArray;
	}

	public boolean getIsRequired() {
		return isRequired;
	}

	public void setIsRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	public boolean isCanRender() {
		return canRender;
	}

	public void setCanRender(boolean canRender) {
		this.canRender = canRender;
	}

	public List<Object> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<Object> defaultValues) {
		this.defaultValues = defaultValues;
	}

	public List<PossibleValue> getPossibleValues() {
		return possibleValues;
	}

	public void setPossibleValues(List<PossibleValue> possibleValues) {
		this.possibleValues = possibleValues;
	}

	/**
	 * Static accessor for the serialization version id; it returns the same value for every
	 * template instance.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public List<PolicyActionParameterTemplate> getPolicyParameterTemplates() {
		return policyParameterTemplates;
	}

	public void setPolicyParameterTemplates(List<PolicyActionParameterTemplate> policyParameterTemplates) {
		this.policyParameterTemplates = policyParameterTemplates;
	}

	public List<String> getRequiredChildParameterKeys() {
		return requiredChildParameterKeys;
	}

	/**
	 * Stores the given reference directly, so later changes to the caller's list show through this
	 * template.
	 */
	public void setRequiredChildParameterKeys(List<String> requiredAParameterKeys) {
		this.requiredChildParameterKeys = requiredAParameterKeys;
	}

	public List<String> getParameterTemplatesReference() {
		return parameterTemplatesReference;
	}

	public void setParameterTemplatesReference(List<String> parameterTemplatesReference) {
		this.parameterTemplatesReference = parameterTemplatesReference;
	}

	public List<String> getApplicableServiceTypes() {
		return applicableServiceTypes;
	}

	public void setApplicableServiceTypes(List<String> applicableServiceTypes) {
		this.applicableServiceTypes = applicableServiceTypes;
	}

}

/*
 * Describes one kind of policy action as plain data: its key and localized names, stage and
 * occurrence rules, ordering, the service types it applies to, the actions it depends on or
 * excludes, and its parameter templates, both as objects and as a list of strings, plus the
 * required parameter keys. It holds no logic: each of the twelve fields has a plain getter and
 * setter for Jackson and Swagger, and none is initialized, so any of them may be null.
 */
package com.zallador.apigateway.api.model.policy.template;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.policy.template.order.PolicyActionOrder;
import io.swagger.annotations.ApiModel;
import java.io.Serializable;
import java.util.List;

/**
 * Null fields are omitted, so a template that sets only some rules is written with just those
 * keys.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "PolicyActionTemplate", description = "Describes a kind of policy action: its parameters, where it applies and how it combines with other actions")
public class PolicyActionTemplate implements Serializable {
    private String templateKey;
    private List<InternationalizedString> names;
    /**
     * Kept as a String rather than a boolean, so it is written as a JSON string and can also be
     * absent (null).
     */
    private String stageSpecific;
    /**
     * The field and its accessors share this spelling, so the JSON property is named occurence;
     * renaming the getter or setter changes the wire name.
     */
    private PolicyActionOccurrence occurence;
    private PolicyActionOrder order;
    private List<String> applicableServiceTypes;
    private List<String> dependentActions;
    private String dependentActionsConnector;
    private List<String> mutuallyExclusiveActions;
    /**
     * Parameters appear in three separate lists (full templates, string entries in
     * parameterTemplatesReference, and requiredParametersKeys), and nothing in this class ties
     * them together or checks that they agree.
     */
    private List<PolicyActionParameterTemplate> parameterTemplates;
    private List<String> parameterTemplatesReference;
    private List<String> requiredParametersKeys;

    private static final long serialVersionUID = 1L;

    /**
     * "true" when the action may occur only once per stage rather than once per policy.
     */
    /**
     * How the dependent actions combine, e.g. "AND" or "OR".
     */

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

    public String getStageSpecific() {
        return stageSpecific;
    }

    public void setStageSpecific(String stageSpecific) {
        this.stageSpecific = stageSpecific;
    }

    /**
     * Null when the template sets no occurrence rule, so callers must handle that case.
     */
    public PolicyActionOccurrence getOccurence() {
        return occurence;
    }

    public void setOccurence(PolicyActionOccurrence occurence) {
        this.occurence = occurence;
    }

    public PolicyActionOrder getOrder() {
        return order;
    }

    public void setOrder(PolicyActionOrder order) {
        this.order = order;
    }

    public List<String> getApplicableServiceTypes() {
        return applicableServiceTypes;
    }

    public void setApplicableServiceTypes(List<String> applicableServiceTypes) {
        this.applicableServiceTypes = applicableServiceTypes;
    }

    public List<String> getDependentActions() {
        return dependentActions;
    }

    public void setDependentActions(List<String> dependentActions) {
        this.dependentActions = dependentActions;
    }

    public String getDependentActionsConnector() {
        return dependentActionsConnector;
    }

    public void setDependentActionsConnector(String dependentActionsConnector) {
        this.dependentActionsConnector = dependentActionsConnector;
    }

    public List<String> getMutuallyExclusiveActions() {
        return mutuallyExclusiveActions;
    }

    public void setMutuallyExclusiveActions(List<String> mutuallyExclusiveActions) {
        this.mutuallyExclusiveActions = mutuallyExclusiveActions;
    }

    public List<PolicyActionParameterTemplate> getParameterTemplates() {
        return parameterTemplates;
    }

    public void setParameterTemplates(List<PolicyActionParameterTemplate> parameterTemplates) {
        this.parameterTemplates = parameterTemplates;
    }

    public List<String> getParameterTemplatesReference() {
        return parameterTemplatesReference;
    }

    public void setParameterTemplatesReference(List<String> parameterTemplatesReference) {
        this.parameterTemplatesReference = parameterTemplatesReference;
    }

    public List<String> getRequiredParametersKeys() {
        return requiredParametersKeys;
    }

    public void setRequiredParametersKeys(List<String> requiredParametersKeys) {
        this.requiredParametersKeys = requiredParametersKeys;
    }
}

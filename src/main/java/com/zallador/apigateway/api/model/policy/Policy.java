/*
 * Model of a gateway policy: localized names and descriptions, action parameters, an optional
 * scope, and enforcement ids grouped by stage, stored under the policy document type and described
 * for the API docs. The id doubles as the entity id. getPolicyActions flattens the stage groups
 * into the ids of their enforcement objects. isActive lets the parameters of a threat-protection
 * policy decide its state, falling back to the stored flag.
 */
package com.zallador.apigateway.api.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.model.policy.scope.Scope;
import com.zallador.apigateway.api.util.InternationalizedStringUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@JsonInclude (JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties (ignoreUnknown=true)
@Document (indexName="gateway_{0}", typeName=Policy.POLICY_ID)
@ApiModel (value="Policy"
, description="A policy is nothing but a group of policy (runtime) enforcements. " +
  "It contains the list of policy enforcement ids by stage wise. " +
  "A stage in a policy belongs execution order of a policy enforcement. " +
  "Each policy enforcement belong to only one of the stage. " +
  "For more details about policy stage please refer policyStages resource in API Gateway Policy Management service. " +
  "The policy can be Service/scope/package/global/template."
  )
public class Policy implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity{
  private static final long serialVersionUID = 7745011435453629596L;

  public static final String POLICY_ID = "policy";
  
  public static final String SORT_FIELD = "names.value";
  
  public static final String THREAT_PROTECTION_STAGE_KEY = "threatProtection";
  
  public static final String IS_RULE_ENABLED = "isRuleEnabled";
  
  public static final String TRUE = "true";
  
  
  @Id
  @ApiModelProperty(value="Policy ID", name="id", readOnly=true)
  private String id = "";

  @ApiModelProperty(value="This contains list of names for the policy with corresponding locale information.", name="names")
  private List<InternationalizedString> names;

  @ApiModelProperty(value="This contains list of description for the policy  with corresponding locale information.", name="descriptions")
  private List<InternationalizedString> descriptions;
  
  @ApiModelProperty(name="parameters", value="This basic details of a threat protection rule such as rule name, description, rule action, custom error message etc."
      + "will be stored in this property.")
  private List<PolicyActionParameter> parameters;

  @ApiModelProperty(name="scope", value="This property is used to specify the scope for a GLOBAL policy."
      + "This is applicable only for GLOBAL Policy. If it is specified for any other policy it wont be processed.")
  private Scope scope;

  // Stays null until getPolicyEnforcements first reads it or a setter stores a list.
  @ApiModelProperty(name="policyEnforcements", value="This property contains list of policy (runtime) enforcement id grouped based on the stages.")
  private List<PolicyEnforcements> policyEnforcements = null;
  
  @ApiModelProperty(name="global", value="This property will be true for global or threat protection policy and false all other policies.", readOnly=true)
  private boolean isGlobal;
  
  @ApiModelProperty(name="policyScope", value="This property is used to refer the scope of the policy.")
  private PolicyScope policyScope;
  
  // isActive returns this flag only when the threat-protection parameter check does not decide;
  // setActive writes here and does not touch parameters, so for a threat-protection policy with a
  // usable isRuleEnabled value the setter does not change what isActive returns.
  @ApiModelProperty(name="active", value="This property will be true if the policy is global or threat protection and active else it will be false in all other cases. "
      + "User can set this value to activate deactivate global policy on PUT or PATCH request")
  private boolean isActive;
  
  @ApiModelProperty(name="systemPolicy", value="This property will be true if the global policy is a system level policy."
      + " A system level global policy will be created by default.", readOnly=true)
  private boolean isSystemPolicy;

  // Same value as getId; JsonIgnore keeps it from being written as a second property.
  @Override
  @JsonIgnore
  public String getEntityId() {
    return id;
  }
  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  
  public List<InternationalizedString> getNames() { return names; }
  public void setNames(List<InternationalizedString> names) { this.names = names; }

  public List<InternationalizedString> getDescriptions() { return descriptions; }
  public void setDescriptions(List<InternationalizedString> descriptions) { this.descriptions = descriptions; }
  
  public String getDescription(Locale locale) {
    return InternationalizedStringUtil.getValue(descriptions, locale);
  }
  
  public Scope getScope() {
    return scope;
  }

  
  public void setScope(Scope scope) {
    this.scope = scope;
  }
  
  public List<PolicyActionParameter> getParameters() {
    return parameters;
  }
  
  public void setParameters(List<PolicyActionParameter> parameters) {
    this.parameters = parameters;
  }

  // Creates and keeps an empty list on first read, so callers can add enforcements to the returned
  // list; getPolicyActions and isActive read the field directly and do not trigger this.
  public List<PolicyEnforcements> getPolicyEnforcements() {
    
    if(policyEnforcements == null) {
      policyEnforcements = new ArrayList<>();
    }
    
    return policyEnforcements;
  }

  public void setPolicyEnforcements(List<PolicyEnforcements> policyEnforcements) {
    this.policyEnforcements = policyEnforcements;
  }
  
  public boolean isGlobal() {
    return isGlobal;
  }
  
  public void setGlobal(boolean isGlobal) {
    this.isGlobal = isGlobal;
  }
  
  public PolicyScope getPolicyScope() {
    return policyScope;
  }
  
  public void setPolicyScope(PolicyScope policyScope) {
    this.policyScope = policyScope;
  }
  
  // Walks stage groups in list order and, within each, enforcements in order, collecting every
  // enforcement object id, duplicates included; with no enforcement list the result is empty.
  // JsonIgnore stops it being serialized as a property.
  @JsonIgnore
  public List<String> getPolicyActions() {

    List<String> allPolicyActions = new ArrayList<String>();
    if (policyEnforcements != null) {
      policyEnforcements.stream().forEach(policyEnforcement -> policyEnforcement.getEnforcements().stream()
          .forEach(enforcement -> allPolicyActions.add(enforcement.getEnforcementObjectId())));
    }

    return allPolicyActions;
  }
  
  @Override
  public void accept(ModelVisitor v) throws Exception
  {
    v.visit(this);
  }

  // The policy counts as threat protection only when the first stage group's key is
  // "threatProtection"; later groups are not checked.
  public boolean isActive() {
    if(policyEnforcements != null && !policyEnforcements.isEmpty()) {
      String stageKey = policyEnforcements.get(0).getStageKey();
      if(stageKey != null && !stageKey.isEmpty() && THREAT_PROTECTION_STAGE_KEY.equals(policyEnforcements.get(0).getStageKey())) { //check if it is a TP policy
        if(parameters != null) {
          //An isRuleEnabled entry in the parameters list decides the state. If it is not inside the parameters,
          // then we will return the default isActive.
          for(PolicyActionParameter parameter : parameters) {
            String templateKey = parameter.getTemplateKey();
            if(templateKey != null && !templateKey.isEmpty() && IS_RULE_ENABLED.equalsIgnoreCase(templateKey)) {
              // The first value decides; an empty list or a null first value yields null, and the
              // loop moves on to the next parameter.
              String isEnabled = (parameter.getValues().isEmpty() || parameter.getValues().get(0) == null)
                  ? null : parameter.getValues().get(0).toLowerCase();
              if(isEnabled != null && !isEnabled.isEmpty()) {
                // Comparison is against the lowercased value, so "TRUE" or "True" give true, while
                // "yes" or "1" give false rather than falling back to the stored flag.
                return TRUE.equals(isEnabled);
              }
            }
          }
        }
      }
    }
    
    // Reached for policies that are not threat protection, or when no isRuleEnabled parameter has
    // a usable first value, e.g. values [""] or [null].
    return isActive;
  }
  
  public void setActive(boolean isActive) {
    this.isActive = isActive;
  }
  
  public boolean isSystemPolicy() {
    return isSystemPolicy;
  }
  public void setSystemPolicy(boolean isSystemPolicy) {
    this.isSystemPolicy = isSystemPolicy;
  }
}

/*
 * Model of a policy action: id, localized names and descriptions, a template key naming the kind
 * of action, its parameters and stage key, plus two values kept out of JSON, the parent policy id
 * and a validation message. A static table maps each known template key to the name of the
 * parameter that switches it on, and isActive uses that table to read the enabled state from the
 * parameters. Equality and hashing depend only on the id.
 */
package com.zallador.apigateway.api.model.policy;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.ModelAcceptVisitor;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.apigateway.api.util.InternationalizedStringUtil;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
@Document(indexName="gateway_{0}", typeName="policyactions")
@ApiModel(value="PolicyAction", description="This model contains details about a policy action in API Gateway")
public class PolicyAction implements ModelAcceptVisitor<ModelVisitor>, Serializable, GatewayEntity {

	private static final long serialVersionUID = -5524643713739407137L;

	public static final String POLICYACTION_ID = "policyAction";

  /**Message Size Filter**/
  public static final String MSG_SIZE_FILTER = "msgsizelimitfilter";
  public static final String JSON_THREAT_PROTECTION_FILTER = "jsonthreatprotectionfilter";
  public static final String XML_THREAT_PROTECTION_FILTER =  "xmlthreatprotectionfilter";
  
  /**Mobile App Filter**/
  public static final String MOBILE_APP_PROTECTION_FILTER = "mobileappprotectionfilter";
  /**SQL Injection Filter**/
  public static final String SQL_INJECTION_FILTER = "sqlinjectionfilter";
  /**AV Filter**/
  public static final String ANTI_VIRUS_FILTER = "antivirusfilter";
  /**Custom Validator Filter**/
  public static final String CUSTOM_FILTER = "customfilter";
  /**OAuth Filter**/
  public static final String OAUTH_FILTER = "oauthfilter";
  /**
   * Generic enable parameter, read by isActive for any template key that is not in the table.
   */
  public static final String IS_ENABLED = "isEnabled";
  public static final String IS_JSON_THREAT_PROTECTION_ENABLED = "isJSONThreatProtectionEnabled";
  public static final String IS_XML_THREAT_PROTECTION_ENABLED = "isXMLThreatProtectionEnabled";
  public static final String isMessageSizeEnabled = "isMessageSizeEnabled";
  public static final String isMobileAppProtectionEnabled = "isMobileAppProtectionEnabled";
  public static final String isSQLInjectionFilterEnabled = "isSQLInjectionFilterEnabled";
  public static final String isAntiVirusScanEnabled = "isAntiVirusScanEnabled";
  public static final String isCustomFilterEnabled = "isCustomFilterEnabled";
  public static final String isOAuthEnabled = "isOAuthEnabled";
  public static final String IS_DOS_ENABLED = "isDOSEnabled";
  public static final String ipdos = "ipdos";
  public static final String globalipdos = "globalipdos";
  /**
   * TRUE and FALSE are compared against lowercased parameter values in isActive.
   */
  public static final String TRUE = "true";
  public static final String FALSE = "false";
  /**
   * Map contains the enforcement template key and its corresponding template key to check if the enforcement is enabled/disabled.
   */
  private static Map<String, String> egTemplateKeyEnableMap = new HashMap<String, String>(8);
  
	@Id
	@ApiModelProperty(value="Policy Action ID")
	private String id = "";

	@ApiModelProperty(value="List of policy action names with corresponding locale information")
	private List<InternationalizedString> names;

	@ApiModelProperty(value="List of policy action description with corresponding locale information")
	private List<InternationalizedString> descriptions;

	@ApiModelProperty(value="Template key of the policy actions")
	private String templateKey;
	
	@ApiModelProperty(value="This is the list of values that are configured for this policy actions")
	private List<PolicyActionParameter> parameters;
	
	/** The policy id to which this action is being created. */
    @JsonIgnore
	private String parentPolicyId;
	
	/** Stage key for policy action*/
	private String stageKey;

	  /** Validation result of the policy action */
	  @JsonIgnore
	  private String validationMessage;

  static {
    egTemplateKeyEnableMap.put(MSG_SIZE_FILTER, isMessageSizeEnabled);
    egTemplateKeyEnableMap.put(MOBILE_APP_PROTECTION_FILTER, isMobileAppProtectionEnabled);
    egTemplateKeyEnableMap.put(SQL_INJECTION_FILTER, isSQLInjectionFilterEnabled);
    egTemplateKeyEnableMap.put(ANTI_VIRUS_FILTER, isAntiVirusScanEnabled);
    egTemplateKeyEnableMap.put(CUSTOM_FILTER, isCustomFilterEnabled);
    egTemplateKeyEnableMap.put(OAUTH_FILTER, isOAuthEnabled);
    egTemplateKeyEnableMap.put(JSON_THREAT_PROTECTION_FILTER, IS_JSON_THREAT_PROTECTION_ENABLED);
    egTemplateKeyEnableMap.put(XML_THREAT_PROTECTION_FILTER, IS_XML_THREAT_PROTECTION_ENABLED);
    egTemplateKeyEnableMap.put(ipdos, IS_DOS_ENABLED);
    egTemplateKeyEnableMap.put(globalipdos, IS_DOS_ENABLED);
  }

	/**
	 * Returns the id; JsonIgnore keeps it from appearing as an extra property.
	 */
	@Override
	@JsonIgnore
	public String getEntityId() {
		return id;
	}
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName(Locale locale) { 
		return InternationalizedStringUtil.getValue(names, locale);
	}
	public String getTemplateKey() {
		return templateKey;
	}
	
	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
	}
	public List<InternationalizedString> getNames() { return names; }
	public void setNames(List<InternationalizedString> names) { this.names = names; }

	public List<InternationalizedString> getDescriptions() { return descriptions; }
	public void setDescriptions(List<InternationalizedString> descriptions) { this.descriptions = descriptions; }
	public String getDescription(Locale locale) { 
		return InternationalizedStringUtil.getValue(descriptions, locale);
	}
	
	public List<PolicyActionParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<PolicyActionParameter> parameters) {
		this.parameters = parameters;
	}
	
	@JsonIgnore
    public String getParentPolicyId() {
        return parentPolicyId;
    }

    @JsonIgnore
    public void setParentPolicyId(String policyID) {
        this.parentPolicyId = policyID;
    }
	
	public String getStageKey() {
    return stageKey;
  }
  public void setStageKey(String stageKey) {
    this.stageKey = stageKey;
  }
  
	/**
	 * Two actions are equal when their ids are equal, whatever their names, parameters or stage;
	 * objects of other types, and null, are never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof PolicyAction)) {
			return false;
		}
		PolicyAction action = (PolicyAction)obj;
		return action.getId().equals(this.id);
	}
	@Override
	public int hashCode() {
		// Uses the same id as equals so equal actions hash alike; a null id maps to 0.
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public void accept(ModelVisitor v) throws Exception {
		v.visit(this);
	}

	/**
	 * Method is used to identify whether Policy Action is enabled or disabled
	 */
	public boolean isActive() {

	  // Lowercasing lets a key like "SQLInjectionFilter" match the table key "sqlinjectionfilter",
	  // which maps to "isSQLInjectionFilterEnabled".
	  String templateKey = getTemplateKey().toLowerCase();
	  String paramKey = egTemplateKeyEnableMap.get(templateKey);
	  // Any template key not in the table is read from the generic isEnabled parameter.
	  if(paramKey == null) {
	    paramKey = IS_ENABLED;
	  }
	  List<String> values = null;
	  // With no parameters the action is treated as disabled.
	  if(parameters == null) {
	    return false;
	  }
	  
	  // The first parameter whose key matches the enable key, ignoring case, is used; later
	  // duplicates are ignored.
	  for (PolicyActionParameter parameter : parameters) {
      if(parameter.getTemplateKey().equalsIgnoreCase(paramKey)) {
        values = parameter.getValues();
        break;
      }
    }
	  // A missing parameter, empty values or a null first value all leave the default "false".
	  String isEnabled = FALSE;
	  if(values != null && !values.isEmpty() && values.get(0) != null) {
	    isEnabled = values.get(0);
	  }
	  
	  // Example: an oauthfilter action whose isOAuthEnabled parameter has values ["True"] returns
	  // true; ["yes"] returns false.
	  return TRUE.equals(isEnabled.toLowerCase());
	}

  /**
   * JsonIgnore keeps the validation result out of JSON, so it lives only on the in-memory object.
   */
  @JsonIgnore
  public void setValidationMessage(String validationMessage) {
    this.validationMessage = validationMessage;
  }

   @JsonIgnore
  public String getValidationMessage() {
    return this.validationMessage;
  }
	
}

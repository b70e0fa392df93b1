package com.zallador.apigateway.api.model.swaggerDoc.is;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties under this class will be passed to the "API Gateway"
 * object {@link #policyManagementThreatProtection} : Policy Management field
 * value inside API Gateway License {@link #policyManagementGateway} : Policy
 * Management Gateway field value inside API Gateway License
 * {@link #applicationManagement} : Application Management field value inside
 * API Gateway License {@link #aPIManagement} : APIManagement field value inside
 * API Gateway License
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "Policy Management - Threat Protection", "Policy Management - Gateway", "Application Management", "APIManagement" })
public class APIGateway {

	// The key must match the JSON text exactly, including the spaces and the hyphen. The same
	// string appears in the class's property order list and on both accessors, so a rename has to
	// be made in all four places or Jackson will treat them as separate properties.
	@JsonProperty("Policy Management - Threat Protection")
	private String policyManagementThreatProtection;
	@JsonProperty("Policy Management - Gateway")
	private String policyManagementGateway;
	@JsonProperty("Application Management")
	private String applicationManagement;
	// This key is written without a space, unlike the other keys in this object, and must stay
	// that way to match the incoming JSON.
	@JsonProperty("APIManagement")
	private String aPIManagement;
	// The map is ignored as a property of its own, so it is never written as a key named
	// "additionalProperties". Its entries travel through the any-setter and any-getter below. It
	// is created up front so setAdditionalProperty never meets a null map.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * This method is used to retrieve the Policy Management Threat
	 * Protection field value inside API Gateway License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #policyManagementThreatProtection}
	 *         </p>
	 */
	@JsonProperty("Policy Management - Threat Protection")
	public String getPolicyManagementThreatProtection() {
		return policyManagementThreatProtection;
	}

	/**
	 * 
	 * This method is used to set the Policy Management Threat
	 * Protection field value inside API Gateway License details
	 * <p>
	 * {@link #policyManagementThreatProtection}
	 * </p>
	 * 
	 * @param policyManagementThreatProtection
	 *            the value to set
	 */
	@JsonProperty("Policy Management - Threat Protection")
	public void setPolicyManagementThreatProtection(String policyManagementThreatProtection) {
		// A null value is accepted here and is then left out of the output by the class's NON_NULL
		// rule.
		this.policyManagementThreatProtection = policyManagementThreatProtection;
	}

	/**
	 * 
	 * This method is used to retrieve the Policy Management Gateway
	 * field value inside API Gateway License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #policyManagementGateway}
	 *         </p>
	 */
	@JsonProperty("Policy Management - Gateway")
	public String getPolicyManagementGateway() {
		return policyManagementGateway;
	}

	/**
	 * 
	 * This method is used to set the Policy Management Gateway field
	 * value inside API Gateway License details
	 * <p>
	 * {@link #policyManagementGateway}
	 * </p>
	 * 
	 * @param policyManagementGateway
	 *            the value to set
	 */
	@JsonProperty("Policy Management - Gateway")
	public void setPolicyManagementGateway(String policyManagementGateway) {
		this.policyManagementGateway = policyManagementGateway;
	}

	/**
	 * 
	 * This method is used to retrieve the Application Management field
	 * value inside API Gateway License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #applicationManagement}
	 *         </p>
	 */
	@JsonProperty("Application Management")
	public String getApplicationManagement() {
		return applicationManagement;
	}

	/**
	 * 
	 * This method is used to set the Application Management field
	 * value inside API Gateway License details
	 * <p>
	 * {@link #applicationManagement}
	 * </p>
	 * 
	 * @param applicationManagement
	 *            the value to set
	 */
	@JsonProperty("Application Management")
	public void setApplicationManagement(String applicationManagement) {
		this.applicationManagement = applicationManagement;
	}

	/**
	 * 
	 * This method is used to retrieve the APIManagement field value
	 * inside API Gateway License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #aPIManagement}
	 *         </p>
	 */
	@JsonProperty("APIManagement")
	public String getAPIManagement() {
		return aPIManagement;
	}

	/**
	 * 
	 * This method is used to set the APIManagement field value inside
	 * API Gateway License details
	 * <p>
	 * {@link #aPIManagement}
	 * </p>
	 * 
	 * @param aPIManagement
	 *            the value to set
	 */
	@JsonProperty("APIManagement")
	public void setAPIManagement(String aPIManagement) {
		this.aPIManagement = aPIManagement;
	}

	/**
	 * 
	 * This method is used to retrieve the additionalProperties, i.e. the
	 * json fields that are not mapped to any declared property
	 * 
	 * @return
	 *         <p>
	 *         {@link #additionalProperties}
	 *         </p>
	 */
	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		// This returns the live map, not a copy. Entries a caller adds are written flat beside the
		// declared keys on serialization, after the ordered ones, and in no fixed order because it
		// is a HashMap.
		return this.additionalProperties;
	}

	/**
	 * 
	 * This method is used to set an additional property, i.e. a json
	 * field that is not mapped to any declared property
	 * 
	 * @param name
	 *            name of the json property
	 * @param value
	 *            value of the json property
	 */
	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		// Jackson calls this for every JSON key not declared above, so unknown license fields are
		// kept and written back rather than dropped. A repeated key overwrites the earlier value.
		this.additionalProperties.put(name, value);
	}
}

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
 * The properties under this class will be passed to the "Integration
 * Server" object {@link #productCode} : Product Code field value inside
 * Integration Server License {@link #productVersion} : ProductVersion field
 * value inside Integration Server License {@link #concurrentSessions} :
 * Concurrent Sessions field value inside Integration Server License
 * {@link #clustering} : Clustering field value inside Integration Server
 * License {@link #publishSubscribe} : Publish / Subscribe field value inside
 * Integration Server License {@link #adapterRuntime} : Adapter Runtime field
 * value inside Integration Server License {@link #remoteInvoke} : Remote Invoke
 * field value inside Integration Server License {@link #guaranteedDelivery} :
 * Guaranteed Delivery field value inside Integration Server License
 * {@link #securityAuditing} : Security Auditing field value inside Integration
 * Server License {@link #distributedCache} : Distributed Cache field value
 * inside Integration Server License {@link #enterpriseGateway} : Enterprise
 * Gateway field value inside Integration Server License
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "Product Code", "Product Version", "Concurrent Sessions", "Clustering", "Publish / Subscribe", "Adapter Runtime", "Remote Invoke",
        "Guaranteed Delivery", "Security Auditing", "Distributed Cache", "Enterprise Gateway" })
public class IntegrationServer {

	// Each key must match the JSON text exactly and must also match its entry in the class's
	// property order list and the annotations on both accessors. A key changed in only one place
	// splits into two properties.
	@JsonProperty("Product Code")
	private String productCode;
	@JsonProperty("Product Version")
	private String productVersion;
	// Concurrent Sessions is held as a String, so no number is parsed or range-checked here.
	// Whatever text arrives is passed through unchanged.
	@JsonProperty("Concurrent Sessions")
	private String concurrentSessions;
	@JsonProperty("Clustering")
	private String clustering;
	// This key contains a slash with a space on each side. It must keep that exact spacing to
	// bind.
	@JsonProperty("Publish / Subscribe")
	private String publishSubscribe;
	@JsonProperty("Adapter Runtime")
	private String adapterRuntime;
	@JsonProperty("Remote Invoke")
	private String remoteInvoke;
	@JsonProperty("Guaranteed Delivery")
	private String guaranteedDelivery;
	@JsonProperty("Security Auditing")
	private String securityAuditing;
	@JsonProperty("Distributed Cache")
	private String distributedCache;
	@JsonProperty("Enterprise Gateway")
	private String enterpriseGateway;
	// The map is ignored as a property of its own so it is not written under its field name. Its
	// entries are read and written through the any-setter and any-getter below. It is created
	// eagerly so setAdditionalProperty never meets a null map.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * This method is used to retrieve the Product Code field value
	 * inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #productCode}
	 *         </p>
	 */
	@JsonProperty("Product Code")
	public String getProductCode() {
		return productCode;
	}

	/**
	 * 
	 * This method is used to set the Product Code field value inside
	 * Integration Server License details
	 * <p>
	 * {@link #productCode}
	 * </p>
	 * 
	 * @param productCode
	 *            the value to set
	 */
	@JsonProperty("Product Code")
	public void setProductCode(String productCode) {
		// Any setter here accepts null. A null field is then omitted from the output by the
		// class's NON_NULL rule instead of being written as null.
		this.productCode = productCode;
	}

	/**
	 * 
	 * This method is used to retrieve the Product Version field value
	 * inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #productVersion}
	 *         </p>
	 */
	@JsonProperty("Product Version")
	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * 
	 * This method is used to set the ProductVersion field value inside
	 * Integration Server License details
	 * <p>
	 * {@link #productVersion}
	 * </p>
	 * 
	 * @param productVersion
	 *            the value to set
	 */
	@JsonProperty("Product Version")
	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	/**
	 * 
	 * This method is used to retrieve the Concurrent Sessions field
	 * value inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #concurrentSessions}
	 *         </p>
	 */
	@JsonProperty("Concurrent Sessions")
	public String getConcurrentSessions() {
		return concurrentSessions;
	}

	/**
	 * 
	 * This method is used to set the Concurrent Sessions field value
	 * inside Integration Server License details
	 * <p>
	 * {@link #concurrentSessions}
	 * </p>
	 * 
	 * @param concurrentSessions
	 *            the value to set
	 */
	@JsonProperty("Concurrent Sessions")
	public void setConcurrentSessions(String concurrentSessions) {
		this.concurrentSessions = concurrentSessions;
	}

	/**
	 * 
	 * This method is used to retrieve the Clustering field value
	 * inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #clustering}
	 *         </p>
	 */
	@JsonProperty("Clustering")
	public String getClustering() {
		return clustering;
	}

	/**
	 * 
	 * This method is used to set the Clustering field value inside
	 * Integration Server License details
	 * <p>
	 * {@link #clustering}
	 * </p>
	 * 
	 * @param clustering
	 *            the value to set
	 */
	@JsonProperty("Clustering")
	public void setClustering(String clustering) {
		this.clustering = clustering;
	}

	/**
	 * 
	 * This method is used to retrieve the Publish / Subscribe field
	 * value inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #publishSubscribe}
	 *         </p>
	 */
	@JsonProperty("Publish / Subscribe")
	public String getPublishSubscribe() {
		return publishSubscribe;
	}

	/**
	 * 
	 * This method is used to set the Publish / Subscribe field value
	 * inside Integration Server License details
	 * <p>
	 * {@link #publishSubscribe}
	 * </p>
	 * 
	 * @param publishSubscribe
	 *            the value to set
	 */
	@JsonProperty("Publish / Subscribe")
	public void setPublishSubscribe(String publishSubscribe) {
		this.publishSubscribe = publishSubscribe;
	}

	/**
	 * 
	 * This method is used to retrieve the Adapter Runtime field value
	 * inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #adapterRuntime}
	 *         </p>
	 */
	@JsonProperty("Adapter Runtime")
	public String getAdapterRuntime() {
		return adapterRuntime;
	}

	/**
	 * 
	 * This method is used to set the Adapter Runtime field value
	 * inside Integration Server License details
	 * <p>
	 * {@link #adapterRuntime}
	 * </p>
	 * 
	 * @param adapterRuntime
	 *            the value to set
	 */
	@JsonProperty("Adapter Runtime")
	public void setAdapterRuntime(String adapterRuntime) {
		this.adapterRuntime = adapterRuntime;
	}

	/**
	 * 
	 * This method is used to retrieve the Remote Invoke field value
	 * inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #remoteInvoke}
	 *         </p>
	 */
	@JsonProperty("Remote Invoke")
	public String getRemoteInvoke() {
		return remoteInvoke;
	}

	/**
	 * 
	 * This method is used to set the Remote Invoke field value inside
	 * Integration Server License details
	 * <p>
	 * {@link #remoteInvoke}
	 * </p>
	 * 
	 * @param remoteInvoke
	 *            the value to set
	 */
	@JsonProperty("Remote Invoke")
	public void setRemoteInvoke(String remoteInvoke) {
		this.remoteInvoke = remoteInvoke;
	}

	/**
	 * 
	 * This method is used to retrieve the Guaranteed Delivery field
	 * value inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #guaranteedDelivery}
	 *         </p>
	 */
	@JsonProperty("Guaranteed Delivery")
	public String getGuaranteedDelivery() {
		return guaranteedDelivery;
	}

	/**
	 * 
	 * This method is used to set the Guaranteed Delivery field value
	 * inside Integration Server License details
	 * <p>
	 * {@link #guaranteedDelivery}
	 * </p>
	 * 
	 * @param guaranteedDelivery
	 *            the value to set
	 */
	@JsonProperty("Guaranteed Delivery")
	public void setGuaranteedDelivery(String guaranteedDelivery) {
		this.guaranteedDelivery = guaranteedDelivery;
	}

	/**
	 * 
	 * This method is used to retrieve the Security Auditing field
	 * value inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #securityAuditing}
	 *         </p>
	 */
	@JsonProperty("Security Auditing")
	public String getSecurityAuditing() {
		return securityAuditing;
	}

	/**
	 * 
	 * This method is used to set the Security Auditing field value
	 * inside Integration Server License details
	 * <p>
	 * {@link #securityAuditing}
	 * </p>
	 * 
	 * @param securityAuditing
	 *            the value to set
	 */
	@JsonProperty("Security Auditing")
	public void setSecurityAuditing(String securityAuditing) {
		this.securityAuditing = securityAuditing;
	}

	/**
	 * 
	 * This method is used to retrieve the Distributed Cache field
	 * value inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #distributedCache}
	 *         </p>
	 */
	@JsonProperty("Distributed Cache")
	public String getDistributedCache() {
		return distributedCache;
	}

	/**
	 * 
	 * This method is used to set the Distributed Cache field value
	 * inside Integration Server License details
	 * <p>
	 * {@link #distributedCache}
	 * </p>
	 * 
	 * @param distributedCache
	 *            the value to set
	 */
	@JsonProperty("Distributed Cache")
	public void setDistributedCache(String distributedCache) {
		this.distributedCache = distributedCache;
	}

	/**
	 * 
	 * This method is used to retrieve the Enterprise Gateway field
	 * value inside Integration Server License details
	 * 
	 * @return
	 *         <p>
	 *         {@link #enterpriseGateway}
	 *         </p>
	 */
	@JsonProperty("Enterprise Gateway")
	public String getEnterpriseGateway() {
		return enterpriseGateway;
	}

	/**
	 * 
	 * This method is used to set the Enterprise Gateway field value
	 * inside Integration Server License details
	 * <p>
	 * {@link #enterpriseGateway}
	 * </p>
	 * 
	 * @param enterpriseGateway
	 *            the value to set
	 */
	@JsonProperty("Enterprise Gateway")
	public void setEnterpriseGateway(String enterpriseGateway) {
		this.enterpriseGateway = enterpriseGateway;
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
		// This returns the live map, not a copy, so changes a caller makes here appear in the next
		// serialization. Its entries are written flat alongside the declared keys, after the
		// ordered ones, and in HashMap order, which is not fixed.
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
		// Jackson calls this for each JSON key not declared above, so extra license fields survive
		// a read and write cycle. A repeated key overwrites the earlier value.
		this.additionalProperties.put(name, value);
	}
}

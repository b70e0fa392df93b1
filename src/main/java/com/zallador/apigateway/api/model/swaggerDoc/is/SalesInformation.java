/*
 * Binds a JSON object with fixed, partly space-separated keys to eight text fields, and keeps any
 * other keys in a side map so they are not lost. On deserialization, each key that matches a named
 * property goes to its field and every other key goes through the any-setter into the map. On
 * serialization, the named fields are written, followed by the map's entries as top-level keys.
 */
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
 * With NON_NULL, a field left unset is omitted from the output instead of being written as null.
 * The order annotation fixes the sequence of the eight named keys when the object is written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder(value={"Serial Number","License Key","Customer ID","Customer Name","ContractDetails","ContractPosNumber","License Type Details","AutoCallHome"})
public class SalesInformation{

	// Keys such as this contain spaces, so they cannot come from the Java field name and must be
	// given here. The field, getter and setter carry the same key so that all three describe one
	// property; keep them identical when renaming.
	@JsonProperty("Serial Number")
	private String serialNumber;

	@JsonProperty("License Key")
	private String licenseKey;

	@JsonProperty("Customer ID")
	private String customerID;

	@JsonProperty("Customer Name")
	private String customerName;

	@JsonProperty("ContractDetails")
	private String contractDetails;

	@JsonProperty("ContractPosNumber")
	private String contractPosNumber;

	@JsonProperty("License Type Details")
	private String licenseTypeDetails;

	// Like every other named field here, this is held as a String with no parsing or validation,
	// so it keeps whatever text was bound.
	@JsonProperty("AutoCallHome")
	private String autoCallHome;

	// JsonIgnore stops the map from being written as a property named "additionalProperties"; it
	// is read and filled only through the any-getter and any-setter below. It is created up front
	// so setAdditionalProperty never puts into null.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * @return
	 *     The serialNumber
	 */
	@JsonProperty("Serial Number")
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * 
	 * @param serialNumber
	 *     The Serial Number
	 */
	@JsonProperty("Serial Number")
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	/**
	 * 
	 * @return
	 *     The licenseKey
	 */
	@JsonProperty("License Key")
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * 
	 * @param licenseKey
	 *     The License Key
	 */
	@JsonProperty("License Key")
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * 
	 * @return
	 *     The customerID
	 */
	@JsonProperty("Customer ID")
	public String getCustomerID() {
		return customerID;
	}

	/**
	 * 
	 * @param customerID
	 *     The Customer ID
	 */
	@JsonProperty("Customer ID")
	public void setCustomerID(String customerID) {
		this.customerID = customerID;
	}

	/**
	 * 
	 * @return
	 *     The customerName
	 */
	@JsonProperty("Customer Name")
	public String getCustomerName() {
		return customerName;
	}

	/**
	 * 
	 * @param customerName
	 *     The Customer Name
	 */
	@JsonProperty("Customer Name")
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	/**
	 * 
	 * @return
	 *     The contractDetails
	 */
	@JsonProperty("ContractDetails")
	public String getContractDetails() {
		return contractDetails;
	}

	/**
	 * 
	 * @param contractDetails
	 *     The ContractDetails
	 */
	@JsonProperty("ContractDetails")
	public void setContractDetails(String contractDetails) {
		this.contractDetails = contractDetails;
	}

	/**
	 * 
	 * @return
	 *     The contractPosNumber
	 */
	@JsonProperty("ContractPosNumber")
	public String getContractPosNumber() {
		return contractPosNumber;
	}

	/**
	 * 
	 * @param contractPosNumber
	 *     The ContractPosNumber
	 */
	@JsonProperty("ContractPosNumber")
	public void setContractPosNumber(String contractPosNumber) {
		this.contractPosNumber = contractPosNumber;
	}

	/**
	 * 
	 * @return
	 *     The licenseTypeDetails
	 */
	@JsonProperty("License Type Details")
	public String getLicenseTypeDetails() {
		return licenseTypeDetails;
	}

	/**
	 * 
	 * @param licenseTypeDetails
	 *     The License Type Details
	 */
	@JsonProperty("License Type Details")
	public void setLicenseTypeDetails(String licenseTypeDetails) {
		this.licenseTypeDetails = licenseTypeDetails;
	}

	/**
	 * 
	 * @return
	 *     The autoCallHome
	 */
	@JsonProperty("AutoCallHome")
	public String getAutoCallHome() {
		return autoCallHome;
	}

	/**
	 * 
	 * @param autoCallHome
	 *     The AutoCallHome
	 */
	@JsonProperty("AutoCallHome")
	public void setAutoCallHome(String autoCallHome) {
		this.autoCallHome = autoCallHome;
	}

	// Each entry in the returned map is written as its own top-level key next to the named fields.
	// The live map is returned, so changes a caller makes to it show up in later output.
	@JsonAnyGetter
	public Map<String, Object> getAdditionalProperties() {
		return this.additionalProperties;
	}

	// Receives every incoming key that matches no named property; a repeated key overwrites the
	// earlier value. Example: {"Serial Number":"S1","Region":"EU"} sets serialNumber to "S1" and
	// leaves {Region=EU} in the map.
	@JsonAnySetter
	public void setAdditionalProperty(String name, Object value) {
		this.additionalProperties.put(name, value);
	}

}

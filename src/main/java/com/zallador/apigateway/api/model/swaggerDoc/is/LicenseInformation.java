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
 * The properties under this class will be passed to the "License
 * Information" object {@link #priceUnit} : Price Unit field value inside License
 * Information {@link #priceQuantity} : Price Quantity field value inside
 * License Information {@link #typeOfInstallation} : TypeOfInstallation field
 * value inside License Information {@link #licenseType} : LicenseType field
 * value inside License Information {@link #extendedRights} : ExtendedRights
 * field value inside License Information {@link #licenseVersion} :
 * LicenseVersion field value inside License Information {@link #metering} :
 * Metering field value inside License Information
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "Price Unit", "Price Quantity", "TypeOfInstallation", "LicenseType", "ExtendedRights", "LicenseVersion", "Metering" })
public class LicenseInformation {

	// Keys here mix spaced words such as "Price Unit" with joined words such as
	// "TypeOfInstallation". Each must be written exactly as it appears in the JSON and in the
	// class's property order list.
	@JsonProperty("Price Unit")
	private String priceUnit;
	// Price Quantity is held as a String, so no number is parsed, summed or range-checked here.
	// The text passes through unchanged.
	@JsonProperty("Price Quantity")
	private String priceQuantity;
	@JsonProperty("TypeOfInstallation")
	private String typeOfInstallation;
	@JsonProperty("LicenseType")
	private String licenseType;
	@JsonProperty("ExtendedRights")
	private String extendedRights;
	@JsonProperty("LicenseVersion")
	private String licenseVersion;
	@JsonProperty("Metering")
	private String metering;
	// The map is ignored as a property of its own so it is not written under its field name. Its
	// entries come and go through the any-setter and any-getter below. It is created eagerly so
	// additions never meet a null map.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * This method is used to retrieve the Price Unit field value
	 * inside License Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #priceUnit}
	 *         </p>
	 */
	@JsonProperty("Price Unit")
	public String getPriceUnit() {
		return priceUnit;
	}

	/**
	 * 
	 * This method is used to set the Price Unit field value inside
	 * License Information details
	 * <p>
	 * {@link #priceUnit}
	 * </p>
	 * 
	 * @param priceUnit
	 *            the value to set
	 */
	@JsonProperty("Price Unit")
	public void setPriceUnit(String priceUnit) {
		// Null is accepted here. The field is then left out of the output by the class's NON_NULL
		// rule, so a reader sees the key as absent rather than null.
		this.priceUnit = priceUnit;
	}

	/**
	 * 
	 * This method is used to retrieve the Price Quantity field value
	 * inside License Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #priceQuantity}
	 *         </p>
	 */
	@JsonProperty("Price Quantity")
	public String getPriceQuantity() {
		return priceQuantity;
	}

	/**
	 * 
	 * This method is used to set the Price Quantity field value inside
	 * License Information details
	 * <p>
	 * {@link #priceQuantity}
	 * </p>
	 * 
	 * @param priceQuantity
	 *            the value to set
	 */
	@JsonProperty("Price Quantity")
	public void setPriceQuantity(String priceQuantity) {
		this.priceQuantity = priceQuantity;
	}

	/**
	 * 
	 * This method is used to retrieve the TypeOfInstallation field
	 * value inside License Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #typeOfInstallation}
	 *         </p>
	 */
	@JsonProperty("TypeOfInstallation")
	public String getTypeOfInstallation() {
		return typeOfInstallation;
	}

	/**
	 * 
	 * This method is used to set the TypeOfInstallation field value
	 * inside License Information details
	 * <p>
	 * {@link #typeOfInstallation}
	 * </p>
	 * 
	 * @param typeOfInstallation
	 *            the value to set
	 */
	@JsonProperty("TypeOfInstallation")
	public void setTypeOfInstallation(String typeOfInstallation) {
		this.typeOfInstallation = typeOfInstallation;
	}

	/**
	 * 
	 * This method is used to retrieve the LicenseType field value
	 * inside License Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #licenseType}
	 *         </p>
	 */
	@JsonProperty("LicenseType")
	public String getLicenseType() {
		return licenseType;
	}

	/**
	 * 
	 * This method is used to set the LicenseType field value inside
	 * License Information details
	 * <p>
	 * {@link #licenseType}
	 * </p>
	 * 
	 * @param licenseType
	 *            the value to set
	 */
	@JsonProperty("LicenseType")
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * 
	 * This method is used to retrieve the ExtendedRights field value
	 * inside License Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #extendedRights}
	 *         </p>
	 */
	@JsonProperty("ExtendedRights")
	public String getExtendedRights() {
		return extendedRights;
	}

	/**
	 * 
	 * This method is used to set the ExtendedRights field value inside
	 * License Information details
	 * <p>
	 * {@link #extendedRights}
	 * </p>
	 * 
	 * @param extendedRights
	 *            the value to set
	 */
	@JsonProperty("ExtendedRights")
	public void setExtendedRights(String extendedRights) {
		this.extendedRights = extendedRights;
	}

	/**
	 * 
	 * This method is used to retrieve the LicenseVersion field value
	 * inside License Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #licenseVersion}
	 *         </p>
	 */
	@JsonProperty("LicenseVersion")
	public String getLicenseVersion() {
		return licenseVersion;
	}

	/**
	 * 
	 * This method is used to set the LicenseVersion field value inside
	 * License Information details
	 * <p>
	 * {@link #licenseVersion}
	 * </p>
	 * 
	 * @param licenseVersion
	 *            the value to set
	 */
	@JsonProperty("LicenseVersion")
	public void setLicenseVersion(String licenseVersion) {
		// The accessor annotations repeat the field's key. All three must change together, or
		// Jackson sees two different properties.
		this.licenseVersion = licenseVersion;
	}

	/**
	 * 
	 * This method is used to retrieve the Metering field value inside
	 * License Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #metering}
	 *         </p>
	 */
	@JsonProperty("Metering")
	public String getMetering() {
		return metering;
	}

	/**
	 * 
	 * This method is used to set the Metering field value inside
	 * License Information details
	 * <p>
	 * {@link #metering}
	 * </p>
	 * 
	 * @param metering
	 *            the value to set
	 */
	@JsonProperty("Metering")
	public void setMetering(String metering) {
		this.metering = metering;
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
		// This returns the live map, not a copy. Entries a caller adds are serialized flat next to
		// the declared keys, after the ordered ones, in HashMap order.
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
		// Jackson calls this for each undeclared key in the License Information object, so new
		// license fields are preserved on output. A repeated key overwrites the earlier value.
		this.additionalProperties.put(name, value);
	}
}

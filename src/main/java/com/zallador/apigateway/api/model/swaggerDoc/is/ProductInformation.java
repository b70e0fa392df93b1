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
 * The properties under this class will be passed to the "Product
 * Information" object {@link #expirationDate} : Expiration Date field value
 * inside Product Information {@link #operatingSystem} : Operating System field
 * value inside Product Information {@link #productCode} : Product Code field
 * value inside Product Information {@link #productID} : Product ID field value
 * inside Product Information {@link #productName} : Product Name field value
 * inside Product Information {@link #productVersion} : Product Version field
 * value inside Product Information {@link #usage} : Usage field value inside
 * Product Information {@link #renewalDate} : RenewalDate field value inside
 * Product Information {@link #higherLevPosNr} : HigherLevPosNr field value
 * inside Product Information {@link #higherLevProdCode} : HigherLevProdCode
 * field value inside Product Information {@link #higherLevProdName} :
 * HigherLevProdName field value inside Product Information
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "Expiration Date", "Operating System", "Product Code", "Product ID", "Product Name", "Product Version", "Usage", "RenewalDate",
		"HigherLevPosNr", "HigherLevProdCode", "HigherLevProdName" })
public class ProductInformation {

	// The dates are held as plain text. No date format is parsed or checked, so any string,
	// including an empty one, passes through unchanged, and comparing two dates here would compare
	// text.
	@JsonProperty("Expiration Date")
	private String expirationDate;
	@JsonProperty("Operating System")
	private String operatingSystem;
	// "Product Code" and "Product Version" also appear in IntegrationServer. The two objects are
	// read separately, so the same names do not interfere.
	@JsonProperty("Product Code")
	private String productCode;
	@JsonProperty("Product ID")
	private String productID;
	@JsonProperty("Product Name")
	private String productName;
	@JsonProperty("Product Version")
	private String productVersion;
	// The blank line does not detach the annotation, which still binds the key "Usage" to the
	// field below.
	@JsonProperty("Usage")

	private String usage;
	// This key and the three after it are joined words with no spaces, unlike "Expiration Date".
	// Each must match the JSON text and the property order list exactly.
	@JsonProperty("RenewalDate")
	private String renewalDate;
	@JsonProperty("HigherLevPosNr")
	private String higherLevPosNr;
	@JsonProperty("HigherLevProdCode")
	private String higherLevProdCode;
	@JsonProperty("HigherLevProdName")
	private String higherLevProdName;
	// The map is ignored as a property of its own and is filled and emitted through the any-setter
	// and any-getter below. It is created eagerly so setAdditionalProperty never meets a null map.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * This method is used to retrieve the Expiration Date field value
	 * inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #expirationDate}
	 *         </p>
	 */
	@JsonProperty("Expiration Date")
	public String getExpirationDate() {
		return expirationDate;
	}

	/**
	 * 
	 * This method is used to set the Expiration Date field value
	 * inside Product Information details
	 * <p>
	 * {@link #expirationDate}
	 * </p>
	 * 
	 * @param expirationDate
	 *            the value to set
	 */
	@JsonProperty("Expiration Date")
	public void setExpirationDate(String expirationDate) {
		// Every setter here accepts null. A null field is omitted from the output by the class's
		// NON_NULL rule rather than being written as null.
		this.expirationDate = expirationDate;
	}

	/**
	 * 
	 * This method is used to retrieve the Operating System field value
	 * inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #operatingSystem}
	 *         </p>
	 */
	@JsonProperty("Operating System")
	public String getOperatingSystem() {
		return operatingSystem;
	}

	/**
	 * 
	 * This method is used to set the Operating System field value
	 * inside Product Information details
	 * <p>
	 * {@link #operatingSystem}
	 * </p>
	 * 
	 * @param operatingSystem
	 *            the value to set
	 */
	@JsonProperty("Operating System")
	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}

	/**
	 * 
	 * This method is used to retrieve the Product Code field value
	 * inside Product Information details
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
	 * Product Information details
	 * <p>
	 * {@link #productCode}
	 * </p>
	 * 
	 * @param productCode
	 *            the value to set
	 */
	@JsonProperty("Product Code")
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	/**
	 * 
	 * This method is used to retrieve the Product ID field value
	 * inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #productID}
	 *         </p>
	 */
	@JsonProperty("Product ID")
	public String getProductID() {
		return productID;
	}

	/**
	 * 
	 * This method is used to set the Product ID field value inside
	 * Product Information details
	 * <p>
	 * {@link #productID}
	 * </p>
	 * 
	 * @param productID
	 *            the value to set
	 */
	@JsonProperty("Product ID")
	public void setProductID(String productID) {
		this.productID = productID;
	}

	/**
	 * 
	 * This method is used to retrieve the Product Name field value
	 * inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #productName}
	 *         </p>
	 */
	@JsonProperty("Product Name")
	public String getProductName() {
		return productName;
	}

	/**
	 * 
	 * This method is used to set the Product Name field value inside
	 * Product Information details
	 * <p>
	 * {@link #productName}
	 * </p>
	 * 
	 * @param productName
	 *            the value to set
	 */
	@JsonProperty("Product Name")
	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * 
	 * This method is used to retrieve the Product Version field value
	 * inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #productVersion}
	 *         </p>
	 */
	@JsonProperty("Product Version")
	public String getProductVersion() {
		// The accessor annotations repeat the field's key. A key changed in only one place makes
		// Jackson treat the field and the accessor as two properties.
		return productVersion;
	}

	/**
	 * 
	 * This method is used to set the Product Version field value
	 * inside Product Information details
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
	 * This method is used to retrieve the Usage field value inside
	 * Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #usage}
	 *         </p>
	 */
	@JsonProperty("Usage")
	public String getUsage() {
		return usage;
	}

	/**
	 * 
	 * This method is used to set the Usage field value inside Product
	 * Information details
	 * <p>
	 * {@link #usage}
	 * </p>
	 * 
	 * @param usage
	 *            the value to set
	 */
	@JsonProperty("Usage")
	public void setUsage(String usage) {
		this.usage = usage;
	}

	/**
	 * 
	 * This method is used to retrieve the RenewalDate field value
	 * inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #renewalDate}
	 *         </p>
	 */
	@JsonProperty("RenewalDate")
	public String getRenewalDate() {
		return renewalDate;
	}

	/**
	 * 
	 * This method is used to set the RenewalDate field value inside
	 * Product Information details
	 * <p>
	 * {@link #renewalDate}
	 * </p>
	 * 
	 * @param renewalDate
	 *            the value to set
	 */
	@JsonProperty("RenewalDate")
	public void setRenewalDate(String renewalDate) {
		this.renewalDate = renewalDate;
	}

	/**
	 * 
	 * This method is used to retrieve the HigherLevPosNr field value
	 * inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #higherLevPosNr}
	 *         </p>
	 */
	@JsonProperty("HigherLevPosNr")
	public String getHigherLevPosNr() {
		return higherLevPosNr;
	}

	/**
	 * 
	 * This method is used to set the HigherLevPosNr field value inside
	 * Product Information details
	 * <p>
	 * {@link #higherLevPosNr}
	 * </p>
	 * 
	 * @param higherLevPosNr
	 *            the value to set
	 */
	@JsonProperty("HigherLevPosNr")
	public void setHigherLevPosNr(String higherLevPosNr) {
		this.higherLevPosNr = higherLevPosNr;
	}

	/**
	 * 
	 * This method is used to retrieve the HigherLevProdCode field
	 * value inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #higherLevProdCode}
	 *         </p>
	 */
	@JsonProperty("HigherLevProdCode")
	public String getHigherLevProdCode() {
		return higherLevProdCode;
	}

	/**
	 * 
	 * This method is used to set the HigherLevProdCode field value
	 * inside Product Information details
	 * <p>
	 * {@link #higherLevProdCode}
	 * </p>
	 * 
	 * @param higherLevProdCode
	 *            the value to set
	 */
	@JsonProperty("HigherLevProdCode")
	public void setHigherLevProdCode(String higherLevProdCode) {
		this.higherLevProdCode = higherLevProdCode;
	}

	/**
	 * 
	 * This method is used to retrieve the HigherLevProdName field
	 * value inside Product Information details
	 * 
	 * @return
	 *         <p>
	 *         {@link #higherLevProdName}
	 *         </p>
	 */
	@JsonProperty("HigherLevProdName")
	public String getHigherLevProdName() {
		return higherLevProdName;
	}

	/**
	 * 
	 * This method is used to set the HigherLevProdName field value
	 * inside Product Information details
	 * <p>
	 * {@link #higherLevProdName}
	 * </p>
	 * 
	 * @param higherLevProdName
	 *            the value to set
	 */
	@JsonProperty("HigherLevProdName")
	public void setHigherLevProdName(String higherLevProdName) {
		this.higherLevProdName = higherLevProdName;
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
		// This returns the live map, not a copy, so caller changes reach the next serialization.
		// Its entries are written flat after the ordered keys, in HashMap order, which is not
		// fixed.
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
		// This receives each undeclared key in the Product Information object, so extra fields
		// survive a read and write cycle instead of being lost. A repeated key overwrites the
		// earlier value.
		this.additionalProperties.put(name, value);
	}
}

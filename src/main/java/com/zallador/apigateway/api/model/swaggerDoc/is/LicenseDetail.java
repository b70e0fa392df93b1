package com.zallador.apigateway.api.model.swaggerDoc.is;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * This class will denote the license retrieved from the Integration
 * Server
 * 
 * {@link #salesInformation} : salesInformation field value inside License for
 * Integration Server {@link #productInformation} : productInformation field
 * value inside License for Integration Server {@link #integrationServer} :
 * integrationServer field value inside License for Integration Server
 * {@link #licenseInformation} : licenseInformation field value inside License
 * for Integration Server {@link #aPIGateway} : APIGateway field value inside
 * License for Integration Server
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "Sales Information", "Product Information", "Integration Server", "License Information", "API Gateway" })
public class LicenseDetail {

	// The JSON key comes only from @JsonProperty. The @ApiModelProperty name and text affect the
	// Swagger documentation model, not what is read or written.
	@ApiModelProperty(name = "Sales Information", value = "Contains the sales information like customer name,customer id etc.")
	@JsonProperty("Sales Information")
	private SalesInformation salesInformation;

	@JsonProperty("Product Information")
	@ApiModelProperty(name = "productInformation", value = "Contains the product information like expiration date,operating system,product code etc.")
	private ProductInformation productInformation;

	@ApiModelProperty(name = "integrationServer", value = "Contains the information related Integration Server like clustering,remoteInvoke etc.")
	@JsonProperty("Integration Server")
	private IntegrationServer integrationServer;

	@ApiModelProperty(name = "licenseInformation", value = "Contains the licensing information like price unit,price quantity etc.")
	@JsonProperty("License Information")
	private LicenseInformation licenseInformation;

	@ApiModelProperty(name = "API Gateway", value = "Contains the licensing information related to APIGateway like threat protection,policy management etc.")
	@JsonProperty("API Gateway")
	private APIGateway aPIGateway;

	// The map is ignored as a property of its own and is filled and emitted through the any-setter
	// and any-getter below. It is created eagerly so additions never meet a null map.
	@JsonIgnore
	private Map<String, Object> additionalProperties = new HashMap<String, Object>();

	/**
	 * 
	 * This method is used to retrieve the salesInformation usually of
	 * retrieved from the license
	 * 
	 * @return
	 *         <p>
	 *         {@link #salesInformation}
	 *         </p>
	 */
	@JsonProperty("Sales Information")
	public SalesInformation getSalesInformation() {
		return salesInformation;
	}

	/**
	 * 
	 * This method is used to set the salesInformation usually of
	 * retrieved from the license
	 * <p>
	 * {@link #salesInformation}
	 * </p>
	 * 
	 * @param salesInformation
	 *            the value to set
	 */
	@JsonProperty("Sales Information")
	public void setSalesInformation(SalesInformation salesInformation) {
		// A null nested object is accepted. It is omitted from the output entirely by the class's
		// NON_NULL rule.
		this.salesInformation = salesInformation;
	}

	/**
	 * 
	 * This method is used to retrieve the productInformation usually
	 * of retrieved from the license
	 * 
	 * @return
	 *         <p>
	 *         {@link #productInformation}
	 *         </p>
	 */
	@JsonProperty("Product Information")
	public ProductInformation getProductInformation() {
		return productInformation;
	}

	/**
	 * 
	 * This method is used to set the productInformation usually of
	 * retrieved from the license
	 * <p>
	 * {@link #productInformation}
	 * </p>
	 * 
	 * @param productInformation
	 *            the value to set
	 */
	@JsonProperty("Product Information")
	public void setProductInformation(ProductInformation productInformation) {
		this.productInformation = productInformation;
	}

	/**
	 * 
	 * This method is used to retrieve the integrationServer usually of
	 * retrieved from the license
	 * 
	 * @return
	 *         <p>
	 *         {@link #integrationServer}
	 *         </p>
	 */
	@JsonProperty("Integration Server")
	public IntegrationServer getIntegrationServer() {
		// This returns the nested instance itself, not a copy. Changes made through it show up
		// when this detail is serialized.
		return integrationServer;
	}

	/**
	 * 
	 * This method is used to set the integrationServer usually of
	 * retrieved from the license
	 * <p>
	 * {@link #integrationServer}
	 * </p>
	 * 
	 * @param integrationServer
	 *            the value to set
	 */
	@JsonProperty("Integration Server")
	public void setIntegrationServer(IntegrationServer integrationServer) {
		this.integrationServer = integrationServer;
	}

	/**
	 * 
	 * This method is used to retrieve the licenseInformation usually
	 * of retrieved from the license
	 * 
	 * @return
	 *         <p>
	 *         {@link #licenseInformation}
	 *         </p>
	 */
	@JsonProperty("License Information")
	public LicenseInformation getLicenseInformation() {
		return licenseInformation;
	}

	/**
	 * 
	 * This method is used to set the licenseInformation usually of
	 * retrieved from the license
	 * <p>
	 * {@link #licenseInformation}
	 * </p>
	 * 
	 * @param licenseInformation
	 *            the value to set
	 */
	@JsonProperty("License Information")
	public void setLicenseInformation(LicenseInformation licenseInformation) {
		this.licenseInformation = licenseInformation;
	}

	/**
	 * 
	 * This method is used to retrieve the aPIGateway usually of
	 * retrieved from the license
	 * 
	 * @return
	 *         <p>
	 *         {@link #aPIGateway}
	 *         </p>
	 */
	@JsonProperty("API Gateway")
	public APIGateway getAPIGateway() {
		return aPIGateway;
	}

	/**
	 * 
	 * This method is used to set the aPIGateway usually of retrieved
	 * from the license
	 * <p>
	 * {@link #aPIGateway}
	 * </p>
	 * 
	 * @param aPIGateway
	 *            the value to set
	 */
	@JsonProperty("API Gateway")
	public void setAPIGateway(APIGateway aPIGateway) {
		this.aPIGateway = aPIGateway;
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
		// This returns the live map, so caller changes reach the output. Its entries are written
		// flat at this level, after the ordered keys, in no fixed order.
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
		// This receives any top-level license key not declared above, so unexpected sections are
		// kept rather than lost. A repeated key overwrites the earlier value.
		this.additionalProperties.put(name, value);
	}
}

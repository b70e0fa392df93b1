/*
 * Gathers what the gateway reports about itself: nested product, license and system information
 * objects, a version string and a list of installed fixes. The three nested types resolve from
 * this package, and Jackson writes each as a JSON object inside this one. Any of them left null is
 * omitted from the output.
 */
package com.zallador.apigateway.api.model.swaggerDoc.is;

import com.fasterxml.jackson.annotation.JsonInclude;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@ApiModel(value = "ServerInfo", description = "Information about the API Gateway server")
public class ServerInfo {
	@ApiModelProperty(value = "Product information")
	private ProductInformation productInfo;

	@ApiModelProperty(value = "License information")
	private LicenseInformation licenseInfo;

	/**
	 * Whether this is filled is decided by the code that builds the response; when left null, it
	 * disappears from the JSON.
	 */
	@ApiModelProperty(value = "System information (administrators only)")
	private SystemInfo systemInfo;

	@ApiModelProperty(value = "Version of the API Gateway package")
	private String version;

	/**
	 * Stored as given. A null list drops the property from the output, while an empty list is
	 * written as [].
	 */
	@ApiModelProperty(value = "Fixes installed on the API Gateway package")
	private List<String> patchlist;

	public ProductInformation getProductInfo() {
		return productInfo;
	}

	public void setProductInfo(ProductInformation productInfo) {
		this.productInfo = productInfo;
	}

	public LicenseInformation getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(LicenseInformation licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public SystemInfo getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(SystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<String> getPatchlist() {
		return patchlist;
	}

	public void setPatchlist(List<String> patchlist) {
		this.patchlist = patchlist;
	}
}

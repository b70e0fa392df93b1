/*
 * Wraps a list of PackageAPIModel entries under one packageResponse property for a response body.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import java.util.List;

public class PackageAPIsResponseContainer {

	/**
	 * Declared with no access modifier, so classes in the same package can reach it without the
	 * accessors.
	 */
	List<PackageAPIModel> packageResponse;

	public List<PackageAPIModel> getPackageResponse() {
		return packageResponse;
	}

	public void setPackageResponse(List<PackageAPIModel> packageResponse) {
		this.packageResponse = packageResponse;
	}
}

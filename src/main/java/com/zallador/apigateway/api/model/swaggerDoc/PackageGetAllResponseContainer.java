/*
 * Wraps a list of PackageResponse entries under one packageResponse property for a get-all
 * response body.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import java.util.List;

public class PackageGetAllResponseContainer {

	private List<PackageResponse> packageResponse;

	public List<PackageResponse> getPackageResponse() {
		return packageResponse;
	}

	public void setPackageResponse(List<PackageResponse> packageResponse) {
		this.packageResponse = packageResponse;
	}
}

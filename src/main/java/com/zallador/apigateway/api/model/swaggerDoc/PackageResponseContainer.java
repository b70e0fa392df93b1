/*
 * Wraps one PackagePlanResponse under a packageResponse property for a response body.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

public class PackageResponseContainer {

	private PackagePlanResponse packageResponse;

	public PackagePlanResponse getPackageResponse() {
		return packageResponse;
	}

	public void setPackageResponse(PackagePlanResponse packageResponse) {
		this.packageResponse = packageResponse;
	}

}

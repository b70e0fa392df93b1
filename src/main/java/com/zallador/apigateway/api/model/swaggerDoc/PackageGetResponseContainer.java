/*
 * Wraps a single PackageResponse under a packageResponse property for a single-package response
 * body.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

public class PackageGetResponseContainer {

	private PackageResponse packageResponse;

	public PackageResponse getPackageResponse() {
		return packageResponse;
	}

	public void setPackageResponse(PackageResponse packageResponse) {
		this.packageResponse = packageResponse;
	}

}

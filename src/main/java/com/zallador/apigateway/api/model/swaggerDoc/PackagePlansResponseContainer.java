/*
 * Wraps a list of Plan entries under a packageResponse property, reusing the name that the other
 * package containers use.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.packages.Plan;

import java.util.List;

public class PackagePlansResponseContainer {

	private List<Plan> packageResponse;

	public List<Plan> getPackageResponse() {
		return packageResponse;
	}

	public void setPackageResponse(List<Plan> packageResponse) {
		this.packageResponse = packageResponse;
	}
}

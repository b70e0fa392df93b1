/*
 * Wraps one PackagePlanResponse under a planResponse property for a plan-oriented response.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

public class PlanResponseContainer {

	private PackagePlanResponse planResponse;

	public PackagePlanResponse getPlanResponse() {
		return planResponse;
	}

	public void setPlanResponse(PackagePlanResponse planResponse) {
		this.planResponse = planResponse;
	}

}

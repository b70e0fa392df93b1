/*
 * Wraps a single Plan under a planResponse property for a response that returns one plan.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.packages.Plan;

public class PlanGetResponse {

	private Plan planResponse;

	public Plan getPlanResponse() {
		return planResponse;
	}

	public void setPlanResponse(Plan planResponse) {
		this.planResponse = planResponse;
	}

}

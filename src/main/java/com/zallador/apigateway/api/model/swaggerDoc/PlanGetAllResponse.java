/*
 * Wraps a list of Plan entries under a planResponse property for a response that returns several
 * plans.
 */
package com.zallador.apigateway.api.model.swaggerDoc;

import com.zallador.apigateway.packages.Plan;

import java.util.List;

public class PlanGetAllResponse {

	private List<Plan> planResponse;

	public List<Plan> getPlanResponse() {
		return planResponse;
	}

	public void setPlanResponse(List<Plan> planResponse) {
		this.planResponse = planResponse;
	}
}

/*
 * Extends a policy enforcement stage with full policy action template objects, held alongside the
 * inherited list of template strings.
 */
package com.zallador.apigateway.api.model.policy.template;

import java.io.Serializable;
import java.util.List;

public class FacadePolicyEnforcementStage extends PolicyEnforcementStage implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private List<PolicyActionTemplate> policyActionTemplatesProperty;

	public List<PolicyActionTemplate> getPolicyActionTemplatesProperty() {
		return policyActionTemplatesProperty;
	}

	public void setPolicyActionTemplatesProperty(List<PolicyActionTemplate> policyActions) {
		this.policyActionTemplatesProperty = policyActions;
	}


}

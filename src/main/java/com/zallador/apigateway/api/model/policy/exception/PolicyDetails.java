/*
 * Describes one policy involved in an enforcement conflict: its id, scope, stage key, localized
 * names and the ids of its conflicting enforcements, documented for Swagger and serializable. The
 * getters and setters store and return the fields as given, so callers share the same list
 * instances. addPolicyActionsIds is the only method with logic, and it creates the id list on
 * first use.
 */
package com.zallador.apigateway.api.model.policy.exception;

import com.zallador.apigateway.api.model.InternationalizedString;
import com.zallador.apigateway.api.model.policy.PolicyScope;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PolicyDetails", description = "Details of the conflicting policies and policy enforcement of the respective policy")
public class PolicyDetails implements Serializable {

	private static final long serialVersionUID = -7842355414511696041L;

	@ApiModelProperty(name = "names")
	private List<InternationalizedString> names;

	@ApiModelProperty(name = "policyActionsIds", value = "List of IDs of conflicting policy enforcement of this policy")
	private List<String> policyActionsIds;

	@ApiModelProperty(name = "policyId", value = "Id of the conflicting policy.")
	private String policyId;

	@ApiModelProperty(name = "PolicyScope", value = "Policy Scope of the conflicting policy.")
	private PolicyScope policyScope;

	@ApiModelProperty(name = "stageKey", value = "Stage key of the conflicting policy enforcement of this policy")
	private String stageKey;

	public List<InternationalizedString> getNames() {
		return names;
	}

	/**
	 * Returns null until an id is added or a list is set, so callers reading it directly must
	 * handle that case.
	 */
	public List<String> getPolicyActionsIds() {
		return policyActionsIds;
	}

	public String getPolicyId() {
		return policyId;
	}

	public PolicyScope getPolicyScope() {
		return policyScope;
	}

	public String getStageKey() {
		return stageKey;
	}

	public void setNames(List<InternationalizedString> names) {
		this.names = names;
	}

	public void setPolicyActionsIds(List<String> policyActionsIds) {
		this.policyActionsIds = policyActionsIds;
	}

	/**
	 * Creates the list on the first call, so a fresh instance can collect ids without a setter
	 * call. Ids are appended in call order and duplicates are kept, so adding "a" twice yields two
	 * entries.
	 */
	public void addPolicyActionsIds(String policyActionsId) {
		if (this.getPolicyActionsIds() == null) {
			this.setPolicyActionsIds(new ArrayList<>());
		}
		this.getPolicyActionsIds().add(policyActionsId);
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public void setPolicyScope(PolicyScope policyScope) {
		this.policyScope = policyScope;
	}

	public void setStageKey(String stageKey) {
		this.stageKey = stageKey;
	}

}

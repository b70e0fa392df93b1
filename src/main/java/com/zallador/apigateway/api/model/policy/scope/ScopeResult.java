/*
 * Holds the outcome of applying a scope: the ids of the matching APIs and an index of API methods,
 * both kept out of JSON.
 */
package com.zallador.apigateway.api.model.policy.scope;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScopeResult implements Serializable {

	private static final long serialVersionUID = -5466765766608844204L;
	
	@JsonIgnore
	private List<String> apiIdList;

	@JsonIgnore
	private GlobalPolicyAPIMethodIndex apiMethodIndexMap;

	public List<String> getApiIdList() {
		return apiIdList;
	}

	public void setApiIdList(List<String> apiIdList) {
		this.apiIdList = apiIdList;
	}

	/**
	 * Creates an empty index on the first call when none was set, so callers can add to it without
	 * a null check; setting null makes the next call create a fresh one.
	 */
	public GlobalPolicyAPIMethodIndex getApiMethodIndexMap() {
		if (null == apiMethodIndexMap) {
			apiMethodIndexMap = new GlobalPolicyAPIMethodIndex();
		}
		return apiMethodIndexMap;
	}

	public void setApiMethodIndexMap(GlobalPolicyAPIMethodIndex apiMethodIndexMap) {
		this.apiMethodIndexMap = apiMethodIndexMap;
	}

}

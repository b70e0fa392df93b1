package com.zallador.apigateway.api.model.policy.scope;

import com.fasterxml.jackson.annotation.JsonProperty;

public class HttpMethodScopeFilter extends ScopeCondition {

 
	/**
	 * Defaults to HTTP_METHOD so the serialized filter carries its type without a setter call.
	 */
	@JsonProperty("filterType")
	private ScopeConditionType filterType = ScopeConditionType.HTTP_METHOD;  // default filerType is set which can be used later for the JSON

	
	@Override
	public ScopeConditionType getFilterType() {
		return filterType;
	}	

	/**
	 * @param filterType the filterType to set
	 */
	@Override
	public void setFilterType(ScopeConditionType filterType) {
		this.filterType = filterType;
	}

  
}

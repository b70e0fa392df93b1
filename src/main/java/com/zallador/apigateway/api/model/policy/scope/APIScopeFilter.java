package com.zallador.apigateway.api.model.policy.scope;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * NON_NULL leaves the filter type out of the JSON if it is ever set to null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class APIScopeFilter extends ScopeCondition {

	

	/**
	 * Defaults to API so a new filter carries its type when serialized, without any setter call.
	 */
	@JsonProperty("filterType")
	private ScopeConditionType filterType = ScopeConditionType.API;  // default filerType is set which can be used later for the JSON

	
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

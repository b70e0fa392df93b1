/*
 * Marks a scope condition as filtering by tags: the constructor sets its filter type to TAGS, and
 * Jackson reads and writes that value as the "filterType" property, so a JSON value can overwrite
 * it.
 */
package com.zallador.apigateway.api.model.policy.scope;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TagsScopeFilter extends ScopeCondition {
    	@SuppressWarnings("unused")
    	@JsonProperty("filterType")
    	private ScopeConditionType filterType;
        
        public TagsScopeFilter() {
            this.filterType = ScopeConditionType.TAGS;
        }

        @Override
    	public ScopeConditionType getFilterType() {
    		return filterType;
    	}
    	
    	@Override
    	public void setFilterType(ScopeConditionType filterType) {
    		this.filterType = filterType;
    	}
}

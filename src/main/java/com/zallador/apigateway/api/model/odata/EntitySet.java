package com.zallador.apigateway.api.model.odata;

import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class EntitySet extends Enablement {
	private String entityType;
	private Map<String, List<String>> parameters;

	private static final long serialVersionUID = 1L;

	/**
	 * An entity set, singleton or navigation property of an OData API: the full name of its entity
	 * type and its key parameters. Enablement says whether it may be called.
	 */

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public Map<String, List<String>> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, List<String>> parameters) {
		this.parameters = parameters;
	}
}

/*
 * Gathers name lookups: entity set to entity type, function import to entity set, and function
 * name to function data. Each add is a plain map put, so a repeated key replaces the earlier
 * entry, and the getters return the live HashMaps, whose iteration order is unspecified.
 */
package com.zallador.apigateway.core.odata.edm;

import java.util.HashMap;
import java.util.Map;

public class EdmV3Analyze {

	private Map<String, String> entitySetData;
	private Map<String, String> functionImportData;
	private Map<String, EdmFunctionData> functions;
	
	public EdmV3Analyze() {
		entitySetData = new HashMap<>();
		functionImportData = new HashMap<>();
		functions = new HashMap<>();
	}

	public void addEntitySet(String entitySetName, String entityTypeName) {
		entitySetData.put(entitySetName, entityTypeName);
	}
	
	public void addFunctionImport(String functionName, String entitySetName) {
		functionImportData.put(functionName, entitySetName);
	}

	public Map<String, String> getEntitySetData() {
		return entitySetData;
	}

	public Map<String, String> getFunctionImportData() {
		return functionImportData;
	}

	public Map<String, EdmFunctionData> getFunctions() {
		return functions;
	}

	public void addFunction(String functionName, EdmFunctionData functionData) {
		functions.put(functionName, functionData);
	}
	
}

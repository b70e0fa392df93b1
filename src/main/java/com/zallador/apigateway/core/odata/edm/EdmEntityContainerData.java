/*
 * Collects one container's EDM elements (entity sets, singletons, function and action imports,
 * entity types, functions and actions) in insertion-ordered lists, then converts them into API
 * model objects on an ODataAPI. The add methods silently drop null arguments, while entity types
 * are replaced as a whole list through setEntityTypes. generateAPIValues walks each list, builds a
 * name-keyed map per category, stores only non-empty maps on the target, and finally trace-logs
 * the result through EdmLogging. The getters return the live lists, so callers that add to them
 * change what generateAPIValues later converts.
 */
package com.zallador.apigateway.core.odata.edm;

import com.zallador.apigateway.api.model.odata.ActionImport;
import com.zallador.apigateway.api.model.odata.EntitySet;
import com.zallador.apigateway.api.model.odata.EntityType;
import com.zallador.apigateway.api.model.odata.FunctionImport;
import com.zallador.apigateway.api.model.odata.MethodParameters;
import com.zallador.apigateway.api.model.odata.ODataAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EdmEntityContainerData extends EdmCommonData {

	private List<EdmEntitySetData> edmEntitySets;
	private List<EdmSingletonData> edmSingletons;
	private List<EdmFunctionImportData> edmFunctionImports;
	private List<EdmActionImportData> edmActionImports;
	/**
	 * This list is swapped wholesale by setEntityTypes, unlike the other lists; generateAPIValues
	 * and toString iterate it, so it must not be null.
	 */
	private List<EdmEntityType> edmEntityTypes;
	/**
	 * Functions and actions share the EdmFunctionData type; only the list an element sits in
	 * decides which API map it is written to.
	 */
	private List<EdmFunctionData> edmFunctions;
	private List<EdmFunctionData> edmActions;

	public EdmEntityContainerData(String name) {
		super(name);
		edmEntitySets = new ArrayList<>();
		edmSingletons = new ArrayList<>();
		edmFunctionImports = new ArrayList<>();
		edmActionImports = new ArrayList<>();
		edmEntityTypes = new ArrayList<>();
		edmFunctions = new ArrayList<>();
		edmActions = new ArrayList<>();
	}

	/**
	 * @return the entitySets
	 */
	public List<EdmEntitySetData> getEntitySets() {
		return edmEntitySets;
	}

	public void addEntitySet(EdmEntitySetData data) {
		if (data != null) {
			edmEntitySets.add(data);
		}
	}

	public List<EdmSingletonData> getSingletons() {
		return edmSingletons;
	}

	public void addSingleton(EdmSingletonData data) {
		if (data != null) {
			edmSingletons.add(data);
		}
	}

	public List<EdmFunctionImportData> getFunctionImports() {
		return edmFunctionImports;
	}

	public void addFunctionImport(EdmFunctionImportData data) {
		if (data != null) {
			edmFunctionImports.add(data);
		}
	}

	public List<EdmActionImportData> getActionImports() {
		return edmActionImports;
	}

	public void addActionImport(EdmActionImportData data) {
		if (data != null) {
			edmActionImports.add(data);
		}
	}

	public List<EdmEntityType> getEntityTypes() {
		return edmEntityTypes;
	}

	public void setEntityTypes(List<EdmEntityType> edmEntityTypes) {
		this.edmEntityTypes = edmEntityTypes;
	}

	public List<EdmFunctionData> getFunctions() {
		return edmFunctions;
	}

	public void addFunction(EdmFunctionData edmFunction) {
		if (edmFunction != null) {
			edmFunctions.add(edmFunction);
		}
	}

	public List<EdmFunctionData> getActions() {
		return edmActions;
	}

	public void addAction(EdmFunctionData edmAction) {
		if (edmAction != null) {
			edmActions.add(edmAction);
		}
	}

	/**
	 * Fills apiDef from the collected lists, one map per category, each keyed by element name. The
	 * order of the loops does not matter, because each loop writes only its own local map.
	 */
	public void generateAPIValues(ODataAPI apiDef) {
		// LinkedHashMaps keep the list order in the output; an element whose name repeats replaces
		// the earlier value but keeps the first entry's position.
		Map<String, EntitySet> apiEntitySets = new LinkedHashMap<>();
		Map<String, EntitySet> apiSingletons = new LinkedHashMap<>();
		Map<String, ActionImport> apiActionImports = new LinkedHashMap<>();
		Map<String, FunctionImport> apiFunctionImports = new LinkedHashMap<>();
		Map<String, EntityType> apiEntityTypes = new LinkedHashMap<>();
		Map<String, EntityType> apiActions = new LinkedHashMap<>();
		Map<String, EntityType> apiFunctions = new LinkedHashMap<>();
		for (EdmEntitySetData entitySet : getEntitySets()) {
			EntitySet apiEntitySet = new EntitySet();
			String entityTypeFullName = entitySet.getEntityTypeName();
			// May pass null, since EdmTypedData creates its parameter map only on the first
			// addParameter call.
			apiEntitySet.setParameters(entitySet.getParameters());
			apiEntitySet.setEntityType(entityTypeFullName);
			apiEntitySets.put(entitySet.getName(), apiEntitySet);
		}
		for (EdmEntityType entityType : getEntityTypes()) {
			EntityType apiEntityType = new EntityType();
			for (String methodName : entityType.getMethods()) {
				apiEntityType.addMethod(methodName);
			}
			for (String name : entityType.getSimpleProperties()) {
				apiEntityType.addProperty(name);
			}
			addNavigationProperties(apiEntityType, entityType);
			// Keyed by the full type name, so a collection type is stored under a key such as
			// Collection(NS.Order).
			apiEntityTypes.put(entityType.getEntityTypeName(), apiEntityType);
		}
		// Singletons carry over only their type name; their methods and parameters are not copied.
		for (EdmSingletonData singleton : getSingletons()) {
			EntitySet apiSingleton = new EntitySet();
			apiSingleton.setEntityType(singleton.getEntityTypeName());
			apiSingletons.put(singleton.getName(), apiSingleton);
		}
		for (EdmActionImportData actionImport : getActionImports()) {
			ActionImport apiActionImport = new ActionImport();
			String entityTypeFullName = actionImport.getEntityTypeName();
			apiActionImport.setAction(entityTypeFullName);
			apiActionImports.put(actionImport.getName(), apiActionImport);
		}
		for (EdmFunctionImportData functionImport : getFunctionImports()) {
			FunctionImport apiFunctionImport = new FunctionImport();
			String entityTypeFullName = functionImport.getEntityTypeName();
			apiFunctionImport.setFunction(entityTypeFullName);
			apiFunctionImports.put(functionImport.getName(), apiFunctionImport);
		}
		for (EdmFunctionData function : getFunctions()) {
			handleActionsFunctions(function, apiFunctions);
		}
		for (EdmFunctionData action : getActions()) {
			handleActionsFunctions(action, apiActions);
		}
		// Empty maps are never set, so apiDef keeps whatever it already held for any category with
		// no elements.
		if (!apiEntitySets.isEmpty()) {
			apiDef.setEntitySets(apiEntitySets);
		}
		if (!apiSingletons.isEmpty()) {
			apiDef.setSingletons(apiSingletons);
		}
		if (!apiActionImports.isEmpty()) {
			apiDef.setActionImports(apiActionImports);
		}
		if (!apiFunctionImports.isEmpty()) {
			apiDef.setFunctionImports(apiFunctionImports);
		}
		if (!apiEntityTypes.isEmpty()) {
			apiDef.setEntityTypes(apiEntityTypes);
		}
		if (!apiActions.isEmpty()) {
			apiDef.setActions(apiActions);
		}
		if (!apiFunctions.isEmpty()) {
			apiDef.setFunctions(apiFunctions);
		}
		// Runs after every setter, so the log reflects the final state of apiDef.
		logODataElements(apiDef);
	}

	private void logODataElements(ODataAPI apiDef) {
		EdmLogging edml = new EdmLogging(apiDef);
		edml.log();
	}

	/**
	 * Each navigation property becomes an EntitySet holding the target type name and its
	 * parameters, keyed by the property name; a repeated name keeps only the last one.
	 */
	private void addNavigationProperties(EntityType apiEntityType, EdmEntityType entityType) {
		for (EdmNavigationPropertyData navigationProperty : entityType.getNavigationProperties()) {
			EntitySet apiNavigationProp = new EntitySet();
			apiNavigationProp.setEntityType(navigationProperty.getEntityTypeName());
			apiNavigationProp.setParameters(navigationProperty.getParameters());
			apiEntityType.addNavigationProperty(navigationProperty.getName(), apiNavigationProp);
		}
	}

	/**
	 * Turns one function or action into an EntityType whose methods all share a single
	 * MethodParameters instance holding the return type and any parameters. For example, a
	 * function Top with methods [get, post] and parameter n=Edm.Int32 yields two method entries
	 * that both point to one object with that return type and {n: Edm.Int32}.
	 */
	private void handleActionsFunctions(EdmFunctionData data, Map<String, EntityType> target) {
		EntityType apiEntityType = new EntityType();
		MethodParameters methodParameters = new MethodParameters();
		methodParameters.setReturnType(data.getReturnType());
		// Parameters stay unset when there are none, rather than being set to an empty map.
		if (!data.getParameters().isEmpty()) {
			// A HashMap drops parameter order, and a repeated parameter name keeps only its last
			// value.
			Map<String, String> apiParams = new HashMap<>();
			for (EdmFunctionData.EdmParameterData p : data.getParameters()) {
				apiParams.put(p.getName(), p.getValue());
			}
			methodParameters.setParameters(apiParams);
		}
		for (String methodName : data.getMethods()) {
			apiEntityType.addMethod(methodName, methodParameters);
		}
		target.put(data.getName(), apiEntityType);
	}

	/**
	 * Prints a count and the entries for entity sets, singletons, function imports, action imports
	 * and entity types, in that order.
	 */
	@Override
	public String toString() {
		return "EntitySetData(" + edmEntitySets.size() + ")" + "\n" + getStringList(edmEntitySets) + "\n"
				+ "SingletonData(" + edmSingletons.size() + ")" + "\n" + getStringList(edmSingletons) + "\n"
				+ "FunctionImportData(" + edmFunctionImports.size() + ")" + "\n"
				+ getStringList(edmFunctionImports) + "\n" + "ActionImportData(" + edmActionImports.size() + ")" + "\n"
				+ getStringList(edmActionImports) + "\n" + "EntityType(" + edmEntityTypes.size() + ")" + "\n"
				+ getStringList(edmEntityTypes);
	}

	/**
	 * Puts each element's toString on its own line, indented by three spaces.
	 */
	private static StringBuilder getStringList(List<?> l) {
		StringBuilder sb = new StringBuilder();
		for (Object d : l) {
			sb.append("   ").append(d).append("\n");
		}
		return sb;
	}

}

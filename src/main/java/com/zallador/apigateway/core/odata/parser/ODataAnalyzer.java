/*
 * Turns OData service metadata into an entity container model, adding the HTTP methods and
 * entity-id paths a gateway exposes. On first use it reads the metadata's EDMX version and picks a
 * version-specific IAnalyzer, which it keeps for later calls. analyze asks that analyzer for the
 * raw container and then post-processes it. Post-processing walks from each entity set and
 * singleton through navigation properties, recording collection and single-entity variants of each
 * type in a set shared across the recursion. It then sorts the main lists by name; analyze empties
 * the shared set first, so each call starts fresh.
 */
package com.zallador.apigateway.core.odata.parser;

import com.zallador.apigateway.core.odata.ODataUtils;
import com.zallador.apigateway.core.odata.edm.EdmActionImportData;
import com.zallador.apigateway.core.odata.edm.EdmCommonData;
import com.zallador.apigateway.core.odata.edm.EdmEntityContainerData;
import com.zallador.apigateway.core.odata.edm.EdmEntitySetData;
import com.zallador.apigateway.core.odata.edm.EdmEntityType;
import com.zallador.apigateway.core.odata.edm.EdmEntityTypeData;
import com.zallador.apigateway.core.odata.edm.EdmFunctionData;
import com.zallador.apigateway.core.odata.edm.EdmFunctionImportData;
import com.zallador.apigateway.core.odata.edm.EdmMethods;
import com.zallador.apigateway.core.odata.edm.EdmNavigationPropertyData;
import com.zallador.apigateway.core.odata.edm.EdmSingletonData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ODataAnalyzer {

	/**
	 * Method sets shared by every instance and handed straight to setMethods: collections and
	 * entity sets take GET and POST, single entities and singletons take GET, PUT, PATCH and
	 * DELETE, function imports take GET and action imports take POST.
	 */
	private static final EdmMethods[] ACTION_IMPORT_METHODS = { EdmMethods.POST };
	private static final EdmMethods[] FUNCTION_IMPORT_METHODS = { EdmMethods.GET };
	private static final EdmMethods[] ENTITY_SET_METHODS = { EdmMethods.GET, EdmMethods.POST };
	private static final EdmMethods[] ENTITY_ID_SET_METHODS = { EdmMethods.GET, EdmMethods.PUT, EdmMethods.PATCH, EdmMethods.DELETE };
	private static final EdmMethods[] SINGLETON_METHODS = { EdmMethods.GET, EdmMethods.PUT, EdmMethods.PATCH, EdmMethods.DELETE };
	/**
	 * Chosen lazily by getAnalyzer and kept for the life of this object, including across repeated
	 * analyze calls.
	 */
	private IAnalyzer typeSpecificAnalyzer = null;
	private String metadataURL;
	private String metadata;
	/**
	 * Collects every entity type variant found during one analyze walk; init replaces it, so
	 * results from an earlier call do not carry over.
	 */
	private Set<EdmEntityType> allEntityTypes;
	/**
	 * Null until getAnalyzer has read the EDMX version.
	 */
	private String odataVersion = null;

	public ODataAnalyzer(String metadataURL, String metadata) {
		this.metadataURL = metadataURL;
		this.metadata = metadata;
		init();
	}

	/**
	 * Without a URL, the version fallback in getAnalyzer is handed a null metadataURL.
	 */
	public ODataAnalyzer(String metadata) {
		this(null, metadata);
	}

	private void init() {
		//initialize EDM analyze members : allEntityTypes
		allEntityTypes = new HashSet<>();
	}

	public EdmEntityContainerData analyze() throws Exception {
		// Clears the types of any earlier run before the walk below refills them.
		init();
		EdmEntityContainerData container = getAnalyzer().analyze();
		applyVersionIndependentValues(container);
		return container;
	}

	private void applyVersionIndependentValues(EdmEntityContainerData container) throws IOException {

		// Companion sets are gathered here and appended after the loop, so the loop never iterates
		// the list it is growing.
		List<EdmEntitySetData> entityIdSets = new ArrayList<EdmEntitySetData>();

		List<EdmEntitySetData> entitySets = container.getEntitySets();
		for (EdmEntitySetData es : entitySets) {

			// add GET and POST methods for EntitySets
			es.setMethods(ENTITY_SET_METHODS);
			es.setCollection(true);

			// add context for EntitySets {entitySet}({entity-key})
			// {entity-id} will be replaced by the {entity-key} at runtime
			String entityIdSetName = es.getName() + "({entity-id})";
			EdmEntityTypeData typeOfEntitySet = es.getEntityType();
			// For a set named Products this creates Products({entity-id}) with the same entity
			// type and an entity-id parameter, for single-entity access.
			EdmEntitySetData entityIdSet = new EdmEntitySetData(entityIdSetName, typeOfEntitySet);
			entityIdSet.setMethods(ENTITY_ID_SET_METHODS);
			entityIdSet.addParameter("entity-id");
			entityIdSets.add(entityIdSet);

			// Starts the navigation walk from this set's type; a type reached from several sets is
			// recorded once.
			createEntityTypes(typeOfEntitySet);

		}
		entitySets.addAll(entityIdSets);

		for (EdmActionImportData actionImport : container.getActionImports()) {
			actionImport.setMethods(ACTION_IMPORT_METHODS);
		}

		for (EdmFunctionImportData functionImport : container.getFunctionImports()) {
			// Function imports and functions go through setMethodsNotAlreadySet with GET, while
			// action imports and actions get POST through plain setMethods.
			functionImport.setMethodsNotAlreadySet(FUNCTION_IMPORT_METHODS);
		}

		for (EdmSingletonData singleton : container.getSingletons()) {
			// create subentities & navigation paths for singleton!
			createEntityTypes(singleton.getEntityType());
			singleton.setMethods(SINGLETON_METHODS);
		}

		for (EdmFunctionData function : container.getFunctions()) {
			function.setMethodsNotAlreadySet(FUNCTION_IMPORT_METHODS);
		}

		for (EdmFunctionData action : container.getActions()) {
			action.setMethods(ACTION_IMPORT_METHODS);
		}

		// A set has no defined order, so the list is built here and sorted below.
		container.setEntityTypes(new ArrayList<>(allEntityTypes));

		Comparator<EdmCommonData> compareNames = (s1, s2) -> s1.getName().compareTo(s2.getName());
		// The id sets were appended before this sort, so for example Products precedes
		// Products({entity-id}), since a name that is a prefix sorts first; functions and actions
		// keep their analyzer order.
		Collections.sort(entitySets, compareNames);
		Collections.sort(container.getActionImports(), compareNames);
		Collections.sort(container.getFunctionImports(), compareNames);
		Collections.sort(container.getSingletons(), compareNames);
		Collections.sort(container.getEntityTypes(), compareNames);

	}

	private void createEntityTypes(EdmEntityTypeData entitySetData) throws IOException {

		String entityTypeName = entitySetData.getFullQualifiedName();

		// Two variants share the fully qualified name: a collection one with GET and POST and no
		// properties, and an id one that carries the properties.
		EdmEntityType basicEntityType = new EdmEntityType(entityTypeName, entitySetData);
		basicEntityType.setMethods(ENTITY_SET_METHODS);
		basicEntityType.setCollection(true);

		addEntityType(basicEntityType);

		// create detail full qualified names e.g. "Product(19)" or
		// "Product(19)/Supplier"
		EdmEntityType idEntityType = new EdmEntityType(entityTypeName, entitySetData);
		idEntityType.setMethods(ENTITY_ID_SET_METHODS);

		// Properties are attached before addEntityType so the recorded instance is complete.
		List<EdmNavigationPropertyData> navigationProperties = handleEntityTypeProperties(idEntityType, entitySetData
				.getInternalEntityType());

		addEntityType(idEntityType);

		// Recursion follows only this type's own navigation properties, not the synthesized
		// ({entity-id}) entries.
		discoverNavigationProperties(navigationProperties);

	}

	private void discoverNavigationProperties(List<EdmNavigationPropertyData> navigationProperties) throws IOException {

		for (EdmNavigationPropertyData prop : navigationProperties) {
			// Each target type gets the same collection and id pair as createEntityTypes, named by
			// getRawEntityTypeName.
			String subEntityTypeName = prop.getRawEntityTypeName();
			EdmEntityType subEntityType = new EdmEntityType(subEntityTypeName, prop.getTargetType());
			subEntityType.setMethods(ENTITY_SET_METHODS);
			subEntityType.setCollection(true);
			addEntityType(subEntityType);

			EdmEntityType subEntityIdType = new EdmEntityType(subEntityTypeName, prop.getTargetType());
			// This check is what stops the recursion when a type is reached again, as on cyclic
			// navigation; it runs before methods or properties are set, so the outcome rests on
			// how EdmEntityType defines equality.
			if (allEntityTypes.contains(subEntityIdType)) {
				continue;
			}
			subEntityIdType.setMethods(ENTITY_ID_SET_METHODS);

			List<EdmNavigationPropertyData> subProperties = handleEntityTypeProperties(subEntityIdType,
					prop.getInternalEntityType());
			addEntityType(subEntityIdType);

			discoverNavigationProperties(subProperties);
		}

	}

	private List<EdmNavigationPropertyData> handleEntityTypeProperties(EdmEntityType entityType, Object internalEntityType)
			throws IOException {
		// Both lists come from the version-specific analyzer; the V2 and V3 analyzers return empty
		// lists for an internal type they do not recognise.
		List<String> simpleProperties = getAnalyzer().getSimpleProperties(internalEntityType);
		List<EdmNavigationPropertyData> navigationProperties = getAnalyzer()
				.getNavigationProperties(internalEntityType);
		entityType.setSimpleProperties(simpleProperties);
		entityType.setNavigationProperties(generateNavigationPropertiesForType(navigationProperties));
		// The list returned is the unexpanded one, so callers recurse only through real navigation
		// properties.
		return navigationProperties;
	}

	private void addEntityType(EdmEntityType entityType) {
		// Keeps the first instance recorded; a later equal one is dropped, not merged.
		if (allEntityTypes.contains(entityType) == false) {
			allEntityTypes.add(entityType);
		}
	}

	private List<EdmNavigationPropertyData> generateNavigationPropertiesForType(
			List<EdmNavigationPropertyData> navigationProperties) {

		// Originals come first, then one ({entity-id}) variant per original in the same order:
		// Supplier adds Supplier({entity-id}) with the same internal and target types. An empty
		// input gives an empty list.
		List<EdmNavigationPropertyData> allProperties = new ArrayList<>(navigationProperties);

		for (EdmNavigationPropertyData navigationProperty : navigationProperties) {

			String navigationIdName = navigationProperty.getName() + "({entity-id})";
			EdmNavigationPropertyData navigationIdProperty = new EdmNavigationPropertyData(navigationIdName, navigationProperty.getInternalEntityType(), navigationProperty.getTargetType());
			navigationIdProperty.addParameter("entity-id", new ArrayList<>());

			allProperties.add(navigationIdProperty);
		}

		return allProperties;
	}

	public String getODataVersion() throws IOException {
		// The version is only known after getAnalyzer, which sets odataVersion as a side effect
		// while choosing the analyzer.
		if (odataVersion == null) {
			getAnalyzer();
		}
		return odataVersion;
	}

	private IAnalyzer getAnalyzer() throws IOException {
		if (typeSpecificAnalyzer == null) {
			// This stream serves only the version read and is closed at once, which is why the V3
			// branch opens a new one.
			try (InputStream metadataStream = ODataUtils.getMetadataStream(metadata)){
				odataVersion = ODataUtils.getEdmxVersion(metadataStream);
			}
			// An empty version from the metadata text falls back to reading the EDMX version from
			// metadataURL.
			if (odataVersion.isEmpty()){
				odataVersion= ODataUtils.getEdmxVersion(metadataURL);
			}

			// Versions 1.x and 2.x use the V2 analyzer; any version not starting with 1., 2. or 3.
			// goes to the V4 analyzer.
			if (odataVersion.startsWith("1.") || odataVersion.startsWith("2.")) {
				typeSpecificAnalyzer = new ODataV2Analyzer(metadata);
			} else if (odataVersion.startsWith("3.")) {
				ODataV4Analyzer v4Analyzer = new ODataV4Analyzer(metadata, metadataURL);

				// 3.x first tries the V4 analyzer and keeps it if verifyEntityContainer passes;
				// otherwise the V3 analyzer gets entity container data parsed from a fresh
				// metadata stream.
				if (v4Analyzer.verifyEntityContainer()) {
					typeSpecificAnalyzer = v4Analyzer;
				}else{
					try (InputStream metadataStream = ODataUtils.getMetadataStream(metadata)){
						typeSpecificAnalyzer = new ODataV3Analyzer(metadata, metadataURL, ODataUtils.getEntityContainerData(metadataStream));
					}
				}
			}
			else{
				typeSpecificAnalyzer = new ODataV4Analyzer(metadata, metadataURL);
			}

		}
		return typeSpecificAnalyzer;
	}
}

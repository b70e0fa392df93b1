/*
 * Builds the container for OData 3.x metadata that fails the V4 analyzer's container check. It
 * takes names from precomputed EdmV3Analyze maps and resolves entity types through the Olingo
 * model inherited from ODataV4Analyzer. Entity sets map to entity type names and function imports
 * map to entity set names, while functions arrive as ready-made data. Navigation properties are
 * resolved by name against that model.
 */
package com.zallador.apigateway.core.odata.parser;

import com.zallador.apigateway.core.odata.edm.EdmEntityContainerData;
import com.zallador.apigateway.core.odata.edm.EdmEntitySetData;
import com.zallador.apigateway.core.odata.edm.EdmEntityTypeData;
import com.zallador.apigateway.core.odata.edm.EdmFunctionData;
import com.zallador.apigateway.core.odata.edm.EdmFunctionImportData;
import com.zallador.apigateway.core.odata.edm.EdmNavigationPropertyData;
import com.zallador.apigateway.core.odata.edm.EdmV3Analyze;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.FullQualifiedName;

public class ODataV3Analyzer extends ODataV4Analyzer {

	/**
	 * Name maps read from the metadata; a null constructor argument is replaced by a new
	 * EdmV3Analyze instead of being kept.
	 */
	private EdmV3Analyze edmV3;

	public ODataV3Analyzer(String metadata, String metadataUrl, EdmV3Analyze edmV3) throws IOException {
		super(metadata, metadataUrl);
		this.edmV3 = edmV3 == null ? new EdmV3Analyze() : edmV3;
	}

	@Override
	public EdmEntityContainerData analyze() throws Exception {
		// The container name stays empty; entries follow the maps' key order, and ODataAnalyzer
		// sorts entity sets and function imports afterwards.
		EdmEntityContainerData container = new EdmEntityContainerData("");

		Map<String, String> entitySetMap = edmV3.getEntitySetData();
		Set<String> entitySetNames = entitySetMap.keySet();
		for (String entitySetName : entitySetNames) {

			String entityTypeName = entitySetMap.get(entitySetName);
			// FullQualifiedName splits the stored string at its last dot into namespace and name
			// for the model lookup.
			FullQualifiedName fn = new FullQualifiedName(entityTypeName);
			EdmEntityType entityType = getEdm().getEntityType(fn);

			EdmEntityTypeData entityTypeData = getEdmEntityTypeData(entityType);

			EdmEntitySetData entitySetData = new EdmEntitySetData(entitySetName, entityTypeData);

			container.addEntitySet(entitySetData);
		}

		Map<String, String> functionImportMap = edmV3.getFunctionImportData();
		Set<String> functionImportNames = functionImportMap.keySet();
		for (String functionImportName : functionImportNames) {

			String entitySetName = functionImportMap.get(functionImportName);
			// The type name is found in two steps, first import to entity set name and then entity
			// set name to entity type name, both from edmV3.
			String entityTypeName = entitySetMap.get(entitySetName);

			// No methods are set here; ODataAnalyzer adds GET to function imports later.
			EdmFunctionImportData functionImportData = new EdmFunctionImportData(functionImportName);
			functionImportData.setEntityTypeName(entityTypeName);

			container.addFunctionImport(functionImportData);
		}

		Map<String, EdmFunctionData> functionMap =  edmV3.getFunctions();
		Set<String> functionNames = functionMap.keySet();
		for (String functionName : functionNames) {
			// Function data is added as the same objects the map holds, with no methods added
			// here.
			EdmFunctionData functionData = functionMap.get(functionName);
			container.addFunction(functionData);
		}
		
		return container;
	}

	@Override
	public List<EdmNavigationPropertyData> getNavigationProperties(Object originalEdmEntityType) {

		List<EdmNavigationPropertyData> navigationProperties = new ArrayList<EdmNavigationPropertyData>();

		if (originalEdmEntityType instanceof EdmEntityType) {
			EdmEntityType entityType = (EdmEntityType) originalEdmEntityType;
			// Input that is not an Olingo entity type gives an empty list.
			List<String> propertyNames = entityType.getNavigationPropertyNames();
			for (String propertyName : propertyNames) {
				EdmNavigationProperty navigationProperty = entityType.getNavigationProperty(propertyName);

				String namesapce = entityType.getNamespace();
				// The target is looked up as namespace plus the navigation property name, not the
				// property's declared type: in namespace NS, property Orders resolves NS.Orders,
				// and a property with no type of that name is skipped.
				String entityTypeName = namesapce + "." + propertyName;
				EdmEntityType navigationPropertyType = getEdm().getEntityType(new FullQualifiedName(entityTypeName));
				if (navigationPropertyType != null) {
					EdmNavigationPropertyData navigationPropertyData = new EdmNavigationPropertyData(navigationProperty.getName(), navigationPropertyType, getEdmEntityTypeData(navigationPropertyType));
					navigationPropertyData.getEntityType().setFullQualifiedName(navigationPropertyType.getFullQualifiedName().toString());
					// Unlike the V2 analyzer, the collection flag follows the property's own
					// isCollection.
					navigationPropertyData.setCollection(navigationProperty.isCollection());
					navigationProperties.add(navigationPropertyData);
				}
			}
		}

		return navigationProperties;
	}
}

/*
 * Reads OData 1.x and 2.x metadata with the Olingo V2 library and converts it into the gateway's
 * container, entity set, function import and function data. The model is parsed once in the
 * constructor, and analyze builds the container from it. ODataAnalyzer later calls
 * getSimpleProperties and getNavigationProperties with the Olingo entity types stored as internal
 * types in the entity type data. Both property methods return empty lists for anything other than
 * an Olingo V2 entity type.
 */
package com.zallador.apigateway.core.odata.parser;

import com.zallador.apigateway.core.odata.ODataUtils;
import com.zallador.apigateway.core.odata.edm.EdmEntityContainerData;
import com.zallador.apigateway.core.odata.edm.EdmEntitySetData;
import com.zallador.apigateway.core.odata.edm.EdmEntityTypeData;
import com.zallador.apigateway.core.odata.edm.EdmFunctionData;
import com.zallador.apigateway.core.odata.edm.EdmFunctionImportData;
import com.zallador.apigateway.core.odata.edm.EdmNavigationPropertyData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.olingo.odata2.api.edm.Edm;
import org.apache.olingo.odata2.api.edm.EdmEntityContainer;
import org.apache.olingo.odata2.api.edm.EdmEntitySet;
import org.apache.olingo.odata2.api.edm.EdmEntityType;
import org.apache.olingo.odata2.api.edm.EdmException;
import org.apache.olingo.odata2.api.edm.EdmFunctionImport;
import org.apache.olingo.odata2.api.edm.EdmParameter;
import org.apache.olingo.odata2.api.edm.EdmType;
import org.apache.olingo.odata2.api.ep.EntityProvider;
import org.apache.olingo.odata2.api.ep.EntityProviderException;

public class ODataV2Analyzer implements IAnalyzer {

	/**
	 * Parsed model, set once by the constructor and read by every other method.
	 */
	private Edm edm;

	public ODataV2Analyzer(InputStream metadataXmlStream) throws IOException {
		setEdm(metadataXmlStream);
	}

	public ODataV2Analyzer(String metadata) throws IOException {
		this(ODataUtils.getMetadataStream(metadata));
	}

	private void setEdm(InputStream metadataXmlStream) throws IOException {
		try {
			// The false argument turns off Olingo's metadata validation; parse errors reach
			// callers wrapped in IOException.
			edm = EntityProvider.readMetadata(metadataXmlStream, false);
		} catch (EntityProviderException e) {
			throw new IOException(e);
		}
	}

	@Override
	public EdmEntityContainerData analyze() throws Exception {

		// Only the container of the first entity set that reports one is analyzed; with no entity
		// sets, or none with a container, the result is an empty container with an empty name.
		List<EdmEntitySet> entitySets = edm.getEntitySets();

		for (EdmEntitySet es : entitySets) {
			EdmEntityContainer container = es.getEntityContainer();
			if (container != null) {
				return establishData(container);
			}
		}
		return new EdmEntityContainerData("");
	}

	private EdmEntityContainerData establishData(EdmEntityContainer entityContainer) throws EdmException {

		EdmEntityContainerData container = new EdmEntityContainerData(entityContainer.getName());

		List<EdmEntitySet> entitySets = entityContainer.getEntitySets();

		for (EdmEntitySet entitySet : entitySets) {

			EdmEntityType entityType = entitySet.getEntityType();

			EdmEntityTypeData entityTypeData = getEdmEntityTypeData(entityType);

			EdmEntitySetData entitySetData = new EdmEntitySetData(entitySet.getName(), entityTypeData);

			container.addEntitySet(entitySetData);
		}

		// Function imports come from the whole model, not only from the chosen container.
		List<EdmFunctionImport> functionImports = edm.getFunctionImports();

		for (EdmFunctionImport functionImport : functionImports) {
			// add function import
			EdmFunctionImportData functionImportData = new EdmFunctionImportData(functionImport.getName());
			// The HTTP method declared in metadata is added to both the import and the function
			// built from it.
			functionImportData.addMethod(functionImport.getHttpMethod());

			functionImportData.setEntityTypeName(getEntityTypeName(functionImport));

			container.addFunctionImport(functionImportData);

			// add function import as "normal" Function
			EdmFunctionData functionData = new EdmFunctionData(getEntityTypeName(functionImport));
			functionData.addMethod(functionImport.getHttpMethod());

			if(functionImport.getReturnType() != null){
				// The return type is stored as the type's string form, only when the import
				// declares one.
				functionData.setReturnType(functionImport.getReturnType().getType().toString());
			}
			handleParameters(functionImport, functionData);

			container.addFunction(functionData);
		}
		
		return container;
	}

	/**
	 * Prefixes the import name with the fully qualified type of its entity set when it has one;
	 * otherwise returns the bare import name.
	 */
	private String getEntityTypeName(EdmFunctionImport functionImport) throws EdmException {

		String entityTypeName = null;

		if (functionImport.getEntitySet() != null) {
			EdmEntityTypeData entityTypeData = getEdmEntityTypeData(functionImport.getEntitySet().getEntityType());
			entityTypeName = entityTypeData.getFullQualifiedName() + "." + functionImport.getName();
		}

		return entityTypeName == null ? functionImport.getName() : entityTypeName;
	}

	private void handleParameters(EdmFunctionImport functionImport, EdmFunctionData data) throws EdmException {
		Collection<String> paramNames = functionImport.getParameterNames();
		for (String paramName : paramNames) {
			EdmParameter edmParameter = functionImport.getParameter(paramName);
			// Each parameter is recorded by name with its type's string form, in the order
			// getParameterNames yields.
			data.addParameter(paramName, edmParameter.getType().toString());
		}
	}

	private EdmEntityTypeData getEdmEntityTypeData(EdmEntityType entityType) throws EdmException {

		// A null type yields data with an empty name and no internal type rather than an
		// exception; otherwise the fully qualified name is namespace plus name, so NS and Product
		// give NS.Product.
		if (entityType != null) {

			EdmEntityTypeData entityTypeData = new EdmEntityTypeData(entityType.getName(), entityType);
			entityTypeData.setFullQualifiedName(entityType.getNamespace() + "." + entityType.getName());
			return entityTypeData;
		}
		return new EdmEntityTypeData("", null);
	}

	@Override
	public List<EdmNavigationPropertyData> getNavigationProperties(Object originalEdmEntityType) {

		List<EdmNavigationPropertyData> navigationProperties = new ArrayList<EdmNavigationPropertyData>();

		if (originalEdmEntityType instanceof EdmEntityType) {
			// An EdmException stops the loop; properties added before it are still returned.
			try {
				EdmEntityType entityType = (EdmEntityType) originalEdmEntityType;
				List<String> propertyNames = entityType.getNavigationPropertyNames();
				for (String propertyName : propertyNames) {
					EdmType propertyType = entityType.getProperty(propertyName).getType();
					// Only navigation properties whose type is an entity type are kept.
					if (propertyType instanceof EdmEntityType) {
						EdmEntityType navEntityType = (EdmEntityType) propertyType;
						EdmNavigationPropertyData navigationPropertyData = new EdmNavigationPropertyData(propertyName, navEntityType, getEdmEntityTypeData(navEntityType));
						// The fully qualified name is overwritten with namespace plus the
						// navigation property name, not the target type name: in namespace NS,
						// property Supplier gives NS.Supplier.
						navigationPropertyData.getEntityType().setFullQualifiedName(navEntityType.getNamespace() + "." + propertyName);
						// Every result is marked as a collection, whatever multiplicity the
						// metadata declares.
						navigationPropertyData.setCollection(true);
						navigationProperties.add(navigationPropertyData);
					}
				}
			} catch (EdmException e) {
				// ignore navigation properties
			}
		}

		return navigationProperties;
	}

	@Override
	public List<String> getSimpleProperties(Object originalEdmEntityType) {

		List<String> simpleProperties = new ArrayList<String>();

		if (originalEdmEntityType instanceof EdmEntityType) {
			EdmEntityType entityType = (EdmEntityType) originalEdmEntityType;
			// Names are copied as Olingo lists them; a null list or an EdmException leaves the
			// result empty.
			try {
				List<String> propertyNames = entityType.getPropertyNames();
				if (propertyNames != null) {
					simpleProperties.addAll(propertyNames);
				}
			} catch (EdmException e) {
				// should never occur!
			}
		}
		return simpleProperties;
	}
}

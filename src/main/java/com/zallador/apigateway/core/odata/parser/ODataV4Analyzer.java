/*
 * Parses OData version 4 service metadata XML with the Apache Olingo client into an Edm model,
 * then flattens the first schema that holds an entity container into an EdmEntityContainerData.
 * The constructor reads the metadata once. It deserializes the document, fetches every relative
 * edmx:Reference over HTTP using the metadata URL as base, and hands those streams to the Olingo
 * reader with the main document. The resulting Edm is kept in a field that analyze,
 * verifyEntityContainer and subclasses (through getEdm) read afterwards. The property lookups
 * accept the raw Olingo entity type carried inside the extracted data and return name-based lists.
 */
package com.zallador.apigateway.core.odata.parser;

import com.zallador.apigateway.core.odata.ODataUtils;
import com.zallador.apigateway.core.odata.edm.EdmActionImportData;
import com.zallador.apigateway.core.odata.edm.EdmEntityContainerData;
import com.zallador.apigateway.core.odata.edm.EdmEntitySetData;
import com.zallador.apigateway.core.odata.edm.EdmEntityTypeData;
import com.zallador.apigateway.core.odata.edm.EdmFunctionData;
import com.zallador.apigateway.core.odata.edm.EdmFunctionImportData;
import com.zallador.apigateway.core.odata.edm.EdmNavigationPropertyData;
import com.zallador.apigateway.core.odata.edm.EdmSingletonData;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.olingo.client.api.ODataClient;
import org.apache.olingo.client.api.communication.ODataClientErrorException;
import org.apache.olingo.client.api.communication.request.retrieve.ODataRawRequest;
import org.apache.olingo.client.api.communication.response.ODataRawResponse;
import org.apache.olingo.client.api.edm.xml.Reference;
import org.apache.olingo.client.api.edm.xml.XMLMetadata;
import org.apache.olingo.client.core.ODataClientFactory;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmAction;
import org.apache.olingo.commons.api.edm.EdmActionImport;
import org.apache.olingo.commons.api.edm.EdmEntityContainer;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmFunction;
import org.apache.olingo.commons.api.edm.EdmFunctionImport;
import org.apache.olingo.commons.api.edm.EdmNavigationProperty;
import org.apache.olingo.commons.api.edm.EdmOperation;
import org.apache.olingo.commons.api.edm.EdmParameter;
import org.apache.olingo.commons.api.edm.EdmSchema;
import org.apache.olingo.commons.api.edm.EdmSingleton;
import org.apache.olingo.commons.api.format.ContentType;

public class ODataV4Analyzer implements IAnalyzer {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(ODataV4Analyzer.class, ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);

	/**
	 * Set only in the constructor; it stays null if reading the metadata threw an IOException,
	 * because that failure is only logged.
	 */
	private Edm edm;

	public ODataV4Analyzer(String metadata, String metadataURL) {
		readMetadata(metadata, metadataURL);
	}

	private void readMetadata(String metadata, String metadataURL) {
		ODataClient client = ODataClientFactory.getClient();
		// Declared outside the try so the finally block can close every fetched reference stream,
		// also when deserializing or reading throws.
		List<InputStream> streams = new ArrayList<InputStream>();
		// Builds a stream from the metadata string; the main stream is closed on leaving the
		// block, after the Olingo reader has consumed it.
		try (InputStream metadataStream = ODataUtils.getMetadataStream(metadata)) { // The try-with-resources
																					// statement
			XMLMetadata xmlMetadata = client.getDeserializer(ContentType.APPLICATION_XML).toMetadata(metadataStream); // Deserialize
																														// the
																														// XML
																														// document
																														// into
																														// an
																														// object
																														// model

			resolveReferences(metadataURL, streams, xmlMetadata); // XML metadata may specify references(Element
																  // edmx:Reference). Resolve those
			edm = client.getReader().readMetadata(xmlMetadata, streams); // Read the metadata object model

		} catch (IOException e1) {
			// Only IOException is caught here, so edm is left unset while other exceptions from
			// the deserializer or reader propagate out of the constructor.
			LOG_RES.logger().errorStackTrace("IOException while getting response of metadata: ", e1);
		} finally {
			// the reference streams stay open until the metadata has been read
			for (InputStream stream : streams) {
				// Each stream is closed in its own try so one failed close does not stop the rest
				// from being closed.
				try {
					stream.close();
				} catch (IOException e3) {
					LOG_RES.logger().errorStackTrace("IOException while closing reference stream: ", e3);
				}
			}
		}
	}

	/**
	 * For each reference with a relative URI, resolves it against the metadata URL, fetches it
	 * with a raw GET, and appends the response body stream to streams; absolute references are
	 * skipped and not fetched.
	 */
	private void resolveReferences(String metadataURL, List<InputStream> streams, XMLMetadata xmlMetadata) {

		LOG_RES.logger().traceString("resolveReferences for: " + metadataURL);
		URI baseUri = null;
		try {
			baseUri = new URI(metadataURL);
		} catch (URISyntaxException e2) {
			LOG_RES.logger().errorStackTrace("URISyntaxException for: " + metadataURL, e2);
		}
		// With an unparseable metadata URL no reference is fetched, and the metadata is then read
		// without them.
		if (baseUri == null) {
			return;
		}
		for (Reference ref : xmlMetadata.getReferences()) {

			if (ref.getUri().isAbsolute()) {
				LOG_RES.logger().traceString("Reference NOT relative: " + ref.getUri());
				continue;
			}
			LOG_RES.logger().traceString("Load reference: " + ref.getUri());
			// URI.resolve drops the last path segment of the base, e.g. base "/svc/$metadata" with
			// reference "Vocab.xml" gives "/svc/Vocab.xml".
			URI refUri = baseUri.resolve(ref.getUri());
			LOG_RES.logger().debugString("Load reference resolved: " + refUri);
			ODataRawResponse response = null;
			try {
				ODataRawRequest request = ODataClientFactory.getClient().getRetrieveRequestFactory()
						.getRawRequest(refUri); // Create a raw request
				response = request.execute();

				LOG_RES.logger().traceString("ODataRawResponse status: " + response.getStatusCode()

						+ " msg: " + response.getStatusMessage());
			} catch (ODataClientErrorException ex) {
				// A client error leaves response null, so this reference is skipped below;
				// exception types other than ODataClientErrorException are not caught here.
				LOG_RES.logger().warnString("ODataClientErrorException" + ex.getMessage());
			}
			if (response == null) {
				LOG_RES.logger().warnString("Loading reference failed " + refUri);
			} else {
				// The body is added unread and stays open until the finally block in readMetadata
				// closes it.
				streams.add(response.getRawResponse());
			}

		}
	}

	/**
	 * For subclasses; returns null when the metadata could not be read.
	 */
	protected Edm getEdm() {
		return this.edm;
	}

	/**
	 * Returns data for the first schema, in the order getSchemas lists them, that declares an
	 * entity container; when none does, a container built with an empty name is returned.
	 */
	@Override
	public EdmEntityContainerData analyze() throws Exception {
		List<EdmSchema> edmSchemas = edm.getSchemas();
		for (EdmSchema schema : edmSchemas) {
			EdmEntityContainer entityContainer = schema.getEntityContainer();
			if (entityContainer != null) {
				return establishData(schema, entityContainer);
			}
		}
		return new EdmEntityContainerData("");
	}

	/**
	 * Same scan as analyze: true as soon as any schema has an entity container, false otherwise.
	 */
	public boolean verifyEntityContainer() {
		List<EdmSchema> edmSchemas = edm.getSchemas();
		for (EdmSchema schema : edmSchemas) {
			EdmEntityContainer entityContainer = schema.getEntityContainer();
			if (entityContainer != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the container's entity sets, singletons, function imports and action imports, then
	 * the functions and actions declared in this schema only, so operations from other schemas are
	 * not included.
	 */
	private EdmEntityContainerData establishData(EdmSchema schema, EdmEntityContainer entityContainer) {
		EdmEntityContainerData container = new EdmEntityContainerData(entityContainer.getName());
		// entity set data
		List<EdmEntitySet> entitySets = entityContainer.getEntitySets();
		for (EdmEntitySet entitySet : entitySets) {
			EdmEntityType entityType = entitySet.getEntityType();
			EdmEntityTypeData entityTypeData = getEdmEntityTypeData(entityType);
			EdmEntitySetData entitySetData = new EdmEntitySetData(entitySet.getName(), entityTypeData);
			container.addEntitySet(entitySetData);
		}

		// singleton data
		List<EdmSingleton> singletons = entityContainer.getSingletons();
		for (EdmSingleton singleton : singletons) {
			EdmEntityTypeData entityTypeData = getEdmEntityTypeData(singleton.getEntityType());
			EdmSingletonData singletonData = new EdmSingletonData(singleton.getName(), entityTypeData);
			container.addSingleton(singletonData);
		}

		// function import data
		List<EdmFunctionImport> functionImports = entityContainer.getFunctionImports();
		for (EdmFunctionImport functionImport : functionImports) {
			EdmFunctionImportData functionImportData = new EdmFunctionImportData(functionImport.getName());
			// The import's own qualified name is stored through setEntityTypeName, not the name of
			// an entity type.
			functionImportData.setEntityTypeName(functionImport.getFullQualifiedName().toString());
			container.addFunctionImport(functionImportData);
		}

		// action import data
		List<EdmActionImport> actionImports = entityContainer.getActionImports();
		for (EdmActionImport actionImport : actionImports) {
			EdmActionImportData actionImportData = new EdmActionImportData(actionImport.getName());
			actionImportData.setEntityTypeName(actionImport.getFullQualifiedName().toString());
			container.addActionImport(actionImportData);
		}

		List<EdmFunction> functions = schema.getFunctions();
		for (EdmFunction function : functions) {
			EdmFunctionData functionData = new EdmFunctionData(function.getFullQualifiedName().toString());
			// The return type is optional; when present, its type's qualified name is stored (e.g.
			// "Edm.String"), and for a collection return only the element type is kept, not the
			// collection flag.
			if (function.getReturnType() != null) {
				functionData.setReturnType(function.getReturnType().getType().getFullQualifiedName().toString());
			}
			handleParameters(function, functionData);
			
			container.addFunction(functionData);
		}
		
		List<EdmAction> actions = schema.getActions();
		for (EdmAction action : actions) {
			// Actions reuse EdmFunctionData and get no return type recorded.
			EdmFunctionData actionData = new EdmFunctionData(action.getFullQualifiedName().toString());
			handleParameters(action, actionData);
			
			container.addAction(actionData);
		}
		return container;
	}
	
	/**
	 * Adds each parameter in the order getParameterNames gives, paired with the qualified name of
	 * its type.
	 */
	private void handleParameters(EdmOperation edmOperation, EdmFunctionData data) {
		List<String> paramNames = edmOperation.getParameterNames();
		for (String paramName : paramNames) {
			EdmParameter edmParameter = edmOperation.getParameter(paramName);
			data.addParameter(paramName, edmParameter.getType().getFullQualifiedName().toString());
		}
		
	}

	/**
	 * Keeps the Olingo entity type itself inside the data, which is the object
	 * getNavigationProperties and getSimpleProperties later receive as Object.
	 */
	protected EdmEntityTypeData getEdmEntityTypeData(EdmEntityType entityType) {
		EdmEntityTypeData entityTypeData = new EdmEntityTypeData(entityType.getName(), entityType);
		// entity type data
		entityTypeData.setFullQualifiedName(entityType.getFullQualifiedName().toString());
		return entityTypeData;
	}

	/**
	 * Any argument that is not an EdmEntityType, null included, gives an empty list; otherwise
	 * each navigation property becomes data holding its name, target type and collection flag.
	 */
	@Override
	public List<EdmNavigationPropertyData> getNavigationProperties(Object originalEdmEntityType) {
		List<EdmNavigationPropertyData> navigationProperties = new ArrayList<>();
		if (originalEdmEntityType instanceof EdmEntityType) {
			EdmEntityType entityType = (EdmEntityType) originalEdmEntityType;
			List<String> propertyNames = entityType.getNavigationPropertyNames();
			for (String propertyName : propertyNames) {
				EdmNavigationProperty navigationProperty = entityType.getNavigationProperty(propertyName);
				EdmEntityType navigationPropertyType =  navigationProperty.getType();
				EdmNavigationPropertyData navigationPropertyData = new EdmNavigationPropertyData(navigationProperty.getName(), navigationPropertyType, getEdmEntityTypeData(navigationPropertyType));
				navigationPropertyData.getEntityType().setFullQualifiedName(navigationPropertyType.getFullQualifiedName().toString());
				// True for a to-many navigation, false for a single target.
				navigationPropertyData.setCollection(navigationProperty.isCollection());
				navigationProperties.add(navigationPropertyData);
			}
		}
		return navigationProperties;
	}

	/**
	 * Returns the entity type's non-navigation property names; a non-EdmEntityType argument or a
	 * null name list gives an empty list.
	 */
	@Override
	public List<String> getSimpleProperties(Object originalEdmEntityType) {
		List<String> simpleProperties = new ArrayList<>();
		if (originalEdmEntityType instanceof EdmEntityType) {
			EdmEntityType entityType = (EdmEntityType) originalEdmEntityType;
			List<String> propertyNames = entityType.getPropertyNames();
			if (propertyNames != null) {
				simpleProperties.addAll(propertyNames);
			}

		}
		return simpleProperties;
	}

}

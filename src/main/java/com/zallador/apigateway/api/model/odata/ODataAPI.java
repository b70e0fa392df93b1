/*
 * Models one OData service: its service root, version, service and metadata documents, and maps of
 * entity sets, singletons, imports, entity types, actions and functions. The one-argument
 * constructor adds a trailing slash to the root, and getMetadataURL derives the metadata address
 * from it. The metadata document is stored as given. getMetaDataDocument returns it without its
 * XML declaration, while getMetaDataDocumentWithXmlHeader adds a declaration when none is present
 * and saves the result back. Several interface members return null or do nothing, and the batch
 * entry is built lazily on first request.
 */
package com.zallador.apigateway.api.model.odata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.ModelVisitor;
import com.zallador.apigateway.api.model.rest.Tag;

import io.swagger.annotations.ApiModelProperty;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Model object representing an OData API
 *
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ODataAPI implements API {
    public static final String SERVICE_DOCUMENT_FILE_NAME = "serviceDocument.json";
	public static final String METADATA_DOCUMENT_FILE_NAME = "metadata.xml";
	public static final String METADATA_URL = "$metadata";
	/**
	 * Prepended, with a newline, by getMetaDataDocumentWithXmlHeader when the document lacks a
	 * declaration.
	 */
	private static final String xmlHeader = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	private String type = "odata";
	private String odataVersion = "4.0";
	private String serviceRoot;
	private String serviceDocument;
	private String metaDataDocument;
	private Map<String, EntitySet> entitySets;
	private Map<String, EntitySet> singletons;
	private Map<String, ActionImport> actionImports;
	private Map<String, FunctionImport> functionImports;
	private Map<String, EntityType> entityTypes;
	private Map<String, EntityType> actions;
	private Map<String, EntityType> functions;
	private Map<String, EntityType> batchMap;
	private List<Tag> tags;
	private List<String> apiTags;
	@ApiModelProperty("The name of the API in service registry when the API is published to a service registry.")
	private String serviceRegistryDisplayName;
		
	private static final long serialVersionUID = -1354042140855567613L;
	
	public static final boolean CONDENSED_STRUCTURE = true;

	/**
	 * Constructor
	 */
	public ODataAPI() {
		super();
	}

	/**
	 * Constructor
	 * @param serviceRoot service root for the odata API
	 */
	public ODataAPI(String serviceRoot) {
		super();
		if(serviceRoot != null && !serviceRoot.endsWith("/")){
			serviceRoot += "/";
		}
		this.serviceRoot = serviceRoot;
	}

	@Override
	public void accept(ModelVisitor v) throws Exception {
		v.visit(this);
	}

	@Override
	public List<Tag> getTags() {
		return tags;
	}
	
	@Override
	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}
	
	@Override
	public List<String> getApiTags() {
		return apiTags;
	}

	@Override
	public void setApiTags(List<String> apiTags) {
		this.apiTags = apiTags;
	}
	
	@Override
	public String getTitle() {
		// Returns null for the title; description and version below do the same.
		return null;
	}
	
	@Override
	public String getDescription() {
		return null;
	}
	
	@Override
	@JsonIgnore
    public Set<String> getUri() {
    	// A new one-element set on each call, not tied to the field.
    	return new HashSet<>(Arrays.asList(serviceRoot));
    }
	
	@JsonIgnore
	public String getMetadataURL() {
		if(serviceDocument != null && serviceDocument.isEmpty()) {
			return serviceRoot.replaceAll("/$", "");
		}else{
			return serviceRoot + METADATA_URL;
		}
	}
	
    /**
     * Get the OData version
     * @return OData version
     */
    public String getODataVersion() {
		return odataVersion;
	}

    /**
     * Set the OData version
     * @param odataVersion      OData version
     */
	public void setODataVersion(String odataVersion) {
        // For example "1.0" is stored as "2.0", while "4.0" is stored unchanged.
        if (odataVersion.startsWith("1.")) {
            // Any 1.x version is treated as 2.0
            odataVersion = "2.0";
        }
        this.odataVersion = odataVersion;
	}

	@Override
	public String getType() {
		return type;
	}
	
	/**
	 * Does nothing for OData APIs; no operation data is carried over from the old API.
	 */
	@Override
	public void retainOperationsInfo(GatewayAPI api, GatewayAPI oldAPI, boolean overwriteTags) {
	}
	
	@Override
	public void sortPathOperations() {
	}

    /**
     * Get the service root
     * @return the service root
     */
    public String getServiceRoot() {
		return serviceRoot;
	}

	public void setServiceDocument(String serviceDocument) {
		this.serviceDocument = serviceDocument;
		
	}
	
	public String getServiceDocument() {
		return serviceDocument;
	}

	public void setMetaDataDocument(String metaDataDocument) {
		this.metaDataDocument = metaDataDocument;		
	}

	public String getMetaDataDocument() {
		if(metaDataDocument != null && metaDataDocument.contains("<?xml")){
			// Drops everything up to and including the first "?>", so a document that opens with
			// an XML declaration keeps only what follows it, leading newline included; the field
			// itself is untouched.
			return metaDataDocument.substring(metaDataDocument.indexOf("?>")+2);
		}
		return metaDataDocument;
	}
	
	@JsonIgnore
	public String getMetaDataDocumentWithXmlHeader() {
		// Leading byte-order marks and whitespace are ignored only for this check. The header is
		// then saved into the field, so later calls find it and do not add it twice.
		if(metaDataDocument != null && !metaDataDocument.replaceFirst("^[\\uFEFF\\s]+", "").startsWith("<?xml")){
			metaDataDocument = new StringBuilder(xmlHeader).append("\n").append(metaDataDocument).toString();
		}
		return metaDataDocument;
	}

	public Map<String, EntitySet> getEntitySets() {
		return entitySets;
	}

	public void setEntitySets(Map<String, EntitySet> entitySets) {
		this.entitySets = entitySets;
	}	
	
	public Map<String, EntitySet> getSingletons() {
		return singletons;
	}

	public void setSingletons(Map<String, EntitySet> singletons) {
		this.singletons = singletons;
	}

	public Map<String, ActionImport> getActionImports() {
		return actionImports;
	}

	public void setActionImports(Map<String, ActionImport> actionImports) {
		this.actionImports = actionImports;
	}
	
	public Map<String, FunctionImport> getFunctionImports() {
		return functionImports;
	}

	public void setFunctionImports(Map<String, FunctionImport> functionImports) {
		this.functionImports = functionImports;
	}

	public Map<String, EntityType> getEntityTypes() {
		return entityTypes;
	}

	public void setEntityTypes(Map<String, EntityType> entityTypes) {
		this.entityTypes = entityTypes;
	}

	public Map<String, EntityType> getActions() {
		return actions;
	}

	public void setActions(Map<String, EntityType> actions) {
		this.actions = actions;
	}

	public Map<String, EntityType> getFunctions() {
		return functions;
	}

	public void setFunctions(Map<String, EntityType> functions) {
		this.functions = functions;
	}
	
	private void createBatchMap() {
		EntityType batchEntity = new EntityType();
		Map<String,MethodParameters>  methodsMap = new HashMap<>();
		methodsMap.put("post", new MethodParameters());
		// Passes through setMethods, so EntityType decides whether "post" is kept as a name or a
		// map entry.
		batchEntity.setMethods(methodsMap);
		
		batchMap = new HashMap<>();
		batchMap.put("$batch", batchEntity);
	}

	@JsonIgnore	
	public Map<String, EntityType> getBatchMap() {
		// Built on first request and then reused; the getter is excluded from JSON.
		if(batchMap == null) {
			createBatchMap();
		}
		return batchMap;
	}

	@Override
	public String getVersion() {
		return null;
	}

	@Override
	public String getServiceRegistryDisplayName() {
		return serviceRegistryDisplayName;
	}

	@Override
	public void setServiceRegistryDisplayName(String serviceRegistryDisplayName) {
		this.serviceRegistryDisplayName = serviceRegistryDisplayName;
	}
}

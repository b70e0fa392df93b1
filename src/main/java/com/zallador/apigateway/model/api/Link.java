/*
 * Models a link of a REST response that points at an operation by operationRef or $ref, with its
 * own parameters and request bodies. Visiting it writes the link's JSON entry first, then visits
 * each child and connects it back to the link, so the returned asset is the link's own. The mapper
 * propagates the transient marker, so children appear in the archive only as their own entries,
 * never inside the link's JSON.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Link extends RepositoryObject {
	
    private String operationRef = null;
    private UUID centraSiteKey;
    /**
     * Both child lists are transient, so Java serialization does not keep them. They start empty,
     * not null.
     */
    private transient List<Parameter> parameters = new ArrayList<Parameter>();
    private transient List<RequestBody> requestBodies = new ArrayList<RequestBody>();

    private String description = null;
    private String $ref = null;
    
    public UUID getCentraSiteKey() {
    	return centraSiteKey;
    }
    
    public void setCentraSiteKey(UUID centraSiteKey) {
    	this.centraSiteKey = centraSiteKey;
    }
    
    public String getOperationRef() {
    	return operationRef;
    }
    
    public void setOperationRef(String operationRef) {
    	this.operationRef = operationRef;
    }
    
    public List<Parameter> getParameters() {
    	return parameters;
    }
    
    /**
     * Stores the list as given, not a copy; visit iterates whatever list is held at that moment,
     * so it must not be null.
     */
    public void setParameters(List<Parameter> parameters) {
    	this.parameters = parameters;
    }
    
    public List<RequestBody> getRequestBodies() {
		return requestBodies;
	}

	public void setRequestBodies(List<RequestBody> requestBodies) {
		this.requestBodies = requestBodies;
	}
    
    public String getDescription() {
    	return description;
    }
    
    public void setDescription(String description) {
    	this.description = description;
    }
    
    public String get$ref() {
	    return $ref;
	}

	public void set$ref(String $ref) {
	    this.$ref = $ref;
	}
	
	public Link(String id, I18NString name, I18NString shortDescription, I18NString longDescription,
			String owner, Date lastModified, Date createDate, UUID centraSiteKey, String operationRef,
			String $ref) {
		// Only the base fields, centraSiteKey, $ref and operationRef are set. Child lists start empty.
		super(id, name, shortDescription, longDescription, owner, lastModified, createDate);
		
		this.centraSiteKey = centraSiteKey;
		this.$ref = $ref;
		this.operationRef = operationRef;
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_LINK;
	}
	
	/**
	 * An empty link; getId assigns a generated id the first time visitInternal asks for it.
	 */
	public Link() {
		super();
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_LINK;
	}
	
	@Override
	public AcdlAsset visit(ACDLVisitor visitor) throws IOException {

		// The link asset is created first; parameters are linked with hasParameter, then request
		// bodies with hasRequestBody.
		AcdlAsset parentAsset = visitInternal(visitor);

		// Example: two parameters and one request body give three child visits and three
		// dependencies, two hasParameter and one hasRequestBody.
		for (final Parameter parameter : getParameters()) {
			AcdlAsset childAsset = parameter.visit(visitor);
			visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasParameter);
		}
		
		for (final RequestBody requestBody : getRequestBodies()) {
			AcdlAsset jsonAcdlAsset = requestBody.visit(visitor);
			visitor.createAssetDependency(parentAsset, jsonAcdlAsset, ACDLConnectionType.hasRequestBody);
		}
		
		return parentAsset;
	}
	
}

/*
 * Models an OpenAPI components block that holds JSON schema types. visit registers the component,
 * then visits each schema in list order and links it with a contains dependency.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Component extends RepositoryObject {

	/**
	 * Transient, so the schemas are left out of Java serialization; the list starts empty, so a
	 * new component visits no schemas.
	 */
	private transient List<JSONType> schemas = new ArrayList<JSONType>();

	public List<JSONType> getSchemas() {
	    return schemas;
	}
	
	public void setSchemas(List<JSONType> schemas) {
	    this.schemas = schemas;
	}
	
	public Component() {
		super();
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_COMPONENT;
	}

	@Override
	public AcdlAsset visit(ACDLVisitor visitor) throws IOException {

		AcdlAsset parentAsset = visitInternal(visitor);


		for (final JSONType jsonType : getSchemas()) {
			AcdlAsset childAsset = jsonType.visit(visitor);
			visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.contains);
		}

		return parentAsset;
	}

}

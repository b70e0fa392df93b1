/*
 * Models an OpenAPI callback as a Resource with an optional $ref string and ACDL type
 * APIPORTAL_REST_CALLBACK. visit registers the callback, then visits each method and each
 * parameter and links it back. Methods are linked with useMethod and parameters with hasParameter.
 */
package com.zallador.apigateway.model.api;

import com.zallador.apigateway.acdl.ACDLVisitor;
import com.webmethods.deployer.common.acdl.AcdlAsset;
import com.webmethods.deployer.common.acdl.AcdlConstants;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class Callback extends Resource {
	
	private String $ref;

	public String get$ref() {
	    return $ref;
	}
	
	public void set$ref(String $ref) {
	    this.$ref = $ref;
	}
	
	public Callback() {
		super();
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_CALLBACK;
	}

	public Callback(final String id, I18NString name, I18NString shortDescription, I18NString longDescription,
			String owner, Date lastModified, Date createDate, UUID centraSiteKey, String path, String reference) {
		
		super(id, name, shortDescription, longDescription, owner, lastModified, createDate,
		 centraSiteKey, path);
		
		// The reference argument is stored as $ref, while path goes to the Resource constructor.
		this.$ref = reference;
		this.acdlAssetType = AcdlConstants.SAGAssetType.APIPORTAL_REST_CALLBACK;
	}

	@Override
	public AcdlAsset visit(ACDLVisitor visitor) throws IOException {

		// The parent asset is created before the loops, so each child can be linked to it as soon
		// as that child is visited.
		AcdlAsset parentAsset = visitInternal(visitor);

		for (final Method method : getMethods()) {
			AcdlAsset childAsset = method.visit(visitor);
			visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.useMethod);
		}

		for (final Parameter parameter : getParameters()) {
			AcdlAsset childAsset = parameter.visit(visitor);
			visitor.createAssetDependency(parentAsset, childAsset, ACDLConnectionType.hasParameter);
		}

		return parentAsset;
	}

}

/*
 * Holds a tag for the gateway's REST API model: a name, a description, optional external docs and
 * vendor extensions. It can be built from a Swagger 2 tag or an OpenAPI 3 tag. Both converting
 * constructors copy the same fields. They wrap external docs in this package's ExternalDocs only
 * when the source has them, and they pass extensions to the inherited setter, which ignores null
 * or empty maps. A null source gives an empty tag.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

/**
 * Null fields are left out of the JSON, so a tag with no docs has no externalDocs key.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class Tag extends VendorExtensions implements Serializable {

	private static final long serialVersionUID = -6931041855834897278L;

	@ApiModelProperty(value = "The name of the tag")
	private String name;

	@ApiModelProperty(value = "A short description for the tag")
	private String description;

	@ApiModelProperty(value = "Additional external documentation for this tag")
	private ExternalDocs externalDocs;

	public Tag() {
	}

	public Tag(io.swagger.models.Tag tag) {
		if (tag != null) {
			name = tag.getName();
			description = tag.getDescription();
			externalDocs = tag.getExternalDocs() == null ? null : new ExternalDocs(tag.getExternalDocs());
			setVendorExtensions(tag.getVendorExtensions());
		}
	}

	public Tag(io.swagger.v3.oas.models.tags.Tag swaggerTag) {
		if (swaggerTag != null) {
			name = swaggerTag.getName();
			description = swaggerTag.getDescription();
			externalDocs = swaggerTag.getExternalDocs() == null ? null : new ExternalDocs(swaggerTag.getExternalDocs());
			// The OpenAPI 3 type calls its map "extensions" and the Swagger 2 type calls it
			// "vendorExtensions", but both go through the same setter.
			setVendorExtensions(swaggerTag.getExtensions());
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ExternalDocs getExternalDocs() {
		return externalDocs;
	}

	public void setExternalDocs(ExternalDocs externalDocs) {
		this.externalDocs = externalDocs;
	}

}

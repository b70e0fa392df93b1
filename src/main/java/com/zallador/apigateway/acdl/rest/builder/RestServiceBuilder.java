/*
 * Gathers a REST service's settings, including version strings, family references, icon, access
 * token and content types, and builds a RestService in createRestService. Base values come from
 * the inherited builder; name and long description are converted through createI18NString, and the
 * key is parsed as a UUID. The setters only store values, so they can be called in any order and
 * repeated, with the last call winning, before createRestService reads the fields.
 */
package com.zallador.apigateway.acdl.rest.builder;

import com.zallador.apigateway.acdl.base.builder.AbstractBuilder;
import com.zallador.apigateway.model.api.RestService;

import java.util.UUID;

public class RestServiceBuilder extends AbstractBuilder {

	private String accessToken;
	private String version;
	private String icon;
	private String inputContentType;
	private String outputContentType;
	private String systemVersion;
	private String versionFamilyRef;
	private String apiFamilyRef;

	public RestServiceBuilder withAccessToken(String accessToken) {
		this.accessToken = accessToken;
		return this;
	}

	public RestServiceBuilder withVersion(String version) {
		this.version = version;
		return this;
	}

	public RestServiceBuilder withSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
		return this;
	}

	public RestServiceBuilder withVersionFamilyRef(String versionFamilyRef) {
		this.versionFamilyRef = versionFamilyRef;
		return this;
	}

	public RestServiceBuilder withApiFamilyRef(String apiFamilyRef) {
		this.apiFamilyRef = apiFamilyRef;
		return this;
	}

	public RestServiceBuilder withIcon(String icon) {
		this.icon = icon;
		return this;
	}

	public RestServiceBuilder withInputContentType(String inputContentType) {
		this.inputContentType = inputContentType;
		return this;
	}

	public RestServiceBuilder withOutputContentType(String outputContentType) {
		this.outputContentType = outputContentType;
		return this;
	}

	@Override
	public RestServiceBuilder withLongDescription(String longDescription) {
		return (RestServiceBuilder)super.withLongDescription(createI18NString(longDescription));
	}
	
	@Override
	public RestServiceBuilder withName(String name) {
		return (RestServiceBuilder)super.withName(createI18NString(name));
	}
	
	@Override
	public RestServiceBuilder withKey(String key) {
		this.centraSiteKey = UUID.fromString(key);
		return this;
	}
	
	public RestService createRestService() {
		// Eight Strings follow centraSiteKey. Here icon comes before accessToken and systemVersion
		// before version, the reverse of their field order, and a swap between any two of them
		// would still compile.
		return new RestService(id, name, shortDescription, longDescription, null,
				null, null, centraSiteKey, icon, accessToken, inputContentType,
				outputContentType, systemVersion, version, versionFamilyRef,
				apiFamilyRef);
	}
}

/*
 * Describes an OAuth2 client's name, version, description and type. It also keeps a mutable list
 * of redirect URIs that starts empty and grows through addRedirectUri.
 */
package com.zallador.apigateway.api.model.application;

import java.util.ArrayList;
import java.util.List;

public class OAuth2ClientConfig {
	public static final String CONFIDENTIAL = "confidential";
	public static final String PUBLIC = "public";
	private final String name;
	private final String version;
	private final String type;
	private final String description;
	private final List<String> redirectUris = new ArrayList<String>();
	
	/**
	 * Parameter order puts description before type, which differs from the field order.
	 */
	public OAuth2ClientConfig(String name, String version, String description, String type) {
		this.name = name;
		this.version = version;
		this.type = type;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * A null type reads as CONFIDENTIAL, so callers get "confidential" when no type was given.
	 */
	public String getType() {
		if (type == null) {
			return CONFIDENTIAL;
		}
		return type;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getRedirectUris() {
		return redirectUris;
	}

	public void addRedirectUri(String redirectUri) {
		redirectUris.add(redirectUri);
	}
	
}

/*
 * Carries the provider record that PortalGatewayPublisher fills from a PortalGateway and
 * serializes with Jackson as the POST or PUT body sent to the portal's providers path.
 */
package com.zallador.apigateway.portalinteractions.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The gateway as registered with a portal: its portal id, name, descriptions, version, URL, stage,
 * credentials and notification plugins.
 */
public class APIProviderInstance {

	/**
	 * Parsed from the gateway id, so it is set only when that id is UUID text.
	 */
	private UUID apiportaluuid;
	private String name;
	private String shortDescription;
	private String longDescription;
	/**
	 * Filled with the first four characters of the gateway package version, "10.2" when that
	 * version is empty, or null when the package info cannot be read.
	 */
	private String version;
	private String providerurl;
	private String stageName;
	/**
	 * Base64 of "username:password". Before logging, the publisher sets it to null, serializes,
	 * then restores it in a finally block.
	 */
	private String credentials;
	/**
	 * Starts as an empty list, but the setter accepts null.
	 */
	private List<NotificationPlugin> notificationPlugins = new ArrayList<>();

	public UUID getApiportaluuid() {
		return apiportaluuid;
	}

	public void setApiportaluuid(UUID apiportaluuid) {
		this.apiportaluuid = apiportaluuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getProviderurl() {
		return providerurl;
	}

	public void setProviderurl(String providerurl) {
		this.providerurl = providerurl;
	}

	public String getStageName() {
		return stageName;
	}

	public void setStageName(String stageName) {
		this.stageName = stageName;
	}

	public String getCredentials() {
		return credentials;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public List<NotificationPlugin> getNotificationPlugins() {
		return notificationPlugins;
	}

	public void setNotificationPlugins(List<NotificationPlugin> notificationPlugins) {
		this.notificationPlugins = notificationPlugins;
	}
}

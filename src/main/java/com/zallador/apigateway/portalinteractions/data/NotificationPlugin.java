package com.zallador.apigateway.portalinteractions.data;

import java.util.HashMap;
import java.util.Map;

/**
 * How the portal notifies the gateway (e.g. of new access tokens): the plugin kind and its
 * parameters (endpoint, method, content type).
 */
public class NotificationPlugin {

	/** The notification channel. */
	public enum Type {
		HTTP
	}

	private Type id;
	private Map<String, String> pluginParameters = new HashMap<>();

	public Type getId() {
		return id;
	}

	public void setId(Type id) {
		this.id = id;
	}

	public Map<String, String> getPluginParameters() {
		return pluginParameters;
	}

	public void setPluginParameters(Map<String, String> pluginParameters) {
		this.pluginParameters = pluginParameters;
	}
}

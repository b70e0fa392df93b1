/*
 * Wraps a port Configuration so that its properties can be read as strings, checked against the
 * primary and diagnostic port numbers supplied by PortClusterUtility, and compared with another
 * port. The comparison ignores access-related properties and the password value.
 */
package com.zallador.apigateway.is.rest.resource.handler.port;

import com.zallador.apigateway.api.model.configuration.Configuration;

import java.util.HashMap;
import java.util.Map;

public final class SynchPort {
	private final Configuration portConfiguration;
	private final PortClusterUtility portClusterUtility;

	// listener type
	public static final String PORT_TYPE_REGULAR = "Regular";
	public static final String PORT_TYPE_DIAGNOSTIC = "Diagnostic";

	/**
	 * Rejects a missing configuration or property map up front; getProperty relies on the map
	 * being present.
	 */
	public SynchPort(final Configuration portConfiguration) {
		if (portConfiguration == null || portConfiguration.getProperties() == null) {
			throw new IllegalArgumentException("portConfiguration is not initialized correctly");
		}
		this.portConfiguration = portConfiguration;
		this.portClusterUtility = new PortClusterUtility();
	}

	/**
	 * Only Regular listeners can be primary. The check compares the text form of the utility's
	 * primary port with the "port" property.
	 */
	public boolean isPrimaryPort() {
		if (!isListenerTypeRegular()) {
			return false;
		}
		return String.valueOf(portClusterUtility.getPrimaryPort()).equals(getPortNumber());
	}

	/**
	 * Both Regular and Diagnostic listeners can match the diagnostic port number.
	 */
	public boolean isDiagnosticPort() {
		if (!(isListenerTypeRegular() || isListenerTypeDiagnostic())) {
			return false;
		}
		return String.valueOf(portClusterUtility.getDiagnosticPort()).equals(getPortNumber());
	}

	public boolean isListenerTypeDiagnostic() {
		return SynchPort.PORT_TYPE_DIAGNOSTIC.equals(getListenerType());
	}

	public boolean isListenerTypeRegular() {
		return SynchPort.PORT_TYPE_REGULAR.equals(getListenerType());
	}

	public Configuration getPortConfiguration() {
		return portConfiguration;
	}

	public String getPortNumber() {
		return getProperty("port");
	}

	public String getListenerType() {
		return getProperty("listenerType");
	}

	public String getInternalPort() {
		return getProperty("internalPort");
	}

	public String getPortEnabled() {
		return getProperty("enabled");
	}

	/**
	 * An absent property reads as an empty string, so callers never receive null. Otherwise the
	 * value's toString result is returned.
	 */
	private String getProperty(final String property) {
		if (portConfiguration.getProperties().get(property) == null) {
			return "";
		}
		return portConfiguration.getProperties().get(property).toString();
	}

	/**
	 * Ports count as equal when the config ids match, the property maps match after
	 * removeIrrelevantProperties, and the internal port collections are equal. Any other type, or
	 * null, gives false.
	 */
	public boolean equalsIgnoreIrrelevantProperties(final Object o) {
		if (o != null && getClass() == o.getClass()) {
			final SynchPort otherPort = (SynchPort)o;
			if (!this.getPortConfiguration().getConfigId().equals(otherPort.getPortConfiguration().getConfigId())) {
				return false;
			}

			if (!propertiesEqual(otherPort.getPortConfiguration().getProperties())) {
				return false;
			}

			return this.getPortConfiguration().getInternalPorts().equals(otherPort.getPortConfiguration()
				.getInternalPorts());
		}
		return false;
	}

	private boolean propertiesEqual(final Map<String, Object> propertiesOther) {
		final Map<String, Object> otherProp = removeIrrelevantProperties(propertiesOther);
		final Map<String, Object> prop = removeIrrelevantProperties(this.getPortConfiguration().getProperties());
		return prop.equals(otherProp);
	}

	/**
	 * Works on a copy, so neither configuration's map is changed. A password is blanked rather
	 * than removed: two differing passwords compare equal, but a port with a password still
	 * differs from one without.
	 */
	private static Map<String, Object> removeIrrelevantProperties(final Map<String, Object> propertiesMap) {
		final Map<String, Object> espropertiesMap = new HashMap<String, Object>(propertiesMap);
		espropertiesMap.remove("ipAccessType");
		espropertiesMap.remove("requestServiceStatus");
		espropertiesMap.remove("services");
		espropertiesMap.remove("hostsList");
		espropertiesMap.remove("accessMode");
		espropertiesMap.remove("primary");
		espropertiesMap.remove("uniqueID");

		if (espropertiesMap.containsKey("password")) {
			espropertiesMap.put("password", "");
		}
		return espropertiesMap;
	}
}

/*
 * Carries one port configuration update to PortObserver listeners. It holds the config id, an
 * ordered list of property changes, the acting user name, a map of internal ports and whether the
 * port is being set as primary.
 */
package com.zallador.apigateway.core.observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PortUpdateEvent {

	private String configId;
	private List<PortChange> changes = new ArrayList<PortChange>();
	private String userName;
	private Map<String,String> internalPorts;
	private boolean isSetPrimary = false;

	public PortUpdateEvent(String configId) {
		this.configId = configId;
	}

	public void addChange(PortChange change) {
		changes.add(change);
	}

	public List<PortChange> getChanges() {
		// Callers get a read-only view, and addChange is the only way to append. Later additions
		// still show through a view already handed out.
		return Collections.unmodifiableList(changes);
	}

	public String getConfigId() {
		return configId;
	}

	public void setConfigId(String configId) {
		this.configId = configId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Map<String,String> getInternalPorts() {
		return internalPorts;
	}

	public void setInternalPorts(
			Map<String,String> internalPorts) {
		this.internalPorts = internalPorts;
	}

	public void setPrimary(boolean isSetPrimary) {
		this.isSetPrimary = isSetPrimary;
	}
	
	public boolean isSetPrimary() {
		return isSetPrimary;
	}

	/**
	 * One changed property with its new value; getNewValue returns whatever was passed as
	 * newValue.
	 */
	public static class PortChange {

		private String property;
		private Object value;

		public PortChange(String property, Object newValue, Object oldValue) {
			this.property = property;
			this.value = newValue;
		}

		public String getProperty() {
			return property;
		}

		public Object getNewValue() {
			return value;
		}
	}

}

/*
 * Holds the settings for one integration-server service call: a qualified service name, an alias
 * flag and name, a run-as user, a spec-compliance flag and an order value. The interface and
 * service parts are never set directly; they are derived only when setServiceName splits the
 * qualified name.
 */
package com.zallador.pg.mediators;

public class ESBService {

	private String serviceName;

	private String interfaceName;
	private String service;

	private boolean isAlias;
	
	private String aliasName;
	private String runAsUser;
	private boolean complyToISSpec;

	private int order;

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
		// Splits at the first colon, so "pkg.iface:svc" gives interface "pkg.iface" and service
		// "svc", and "a:b:c" gives "a" and "b:c". A null, empty or colon-free name leaves both
		// derived fields as they were, which is null on a new object.
		if(serviceName != null && serviceName.length() > 0) {
			int interfaceIndex = serviceName.indexOf(':');
			if(interfaceIndex != -1) {
				this.interfaceName = serviceName.substring(0, interfaceIndex);
				this.service = serviceName.substring(interfaceIndex+1, serviceName.length());
			}
		}
	}

	public boolean isAlias() {
		return isAlias;
	}

	public void setAlias(boolean isAlias) {
		this.isAlias = isAlias;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public String getService() {
		return service;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getRunAsUser() {
		return runAsUser;
	}

	public void setRunAsUser(String runAsUser) {
		this.runAsUser = runAsUser;
	}

	public boolean isComplyToISSpec() {
		return complyToISSpec;
	}

	public void setComplyToISSpec(boolean complyToISSpec) {
		this.complyToISSpec = complyToISSpec;
	}
	
	@Override
	public String toString() {
		// The alias name is appended only when isAlias is true, e.g. ", isAlias: true - myAlias".
		return "service: " + service + ", name: " + serviceName + ", interface: " + interfaceName
			+ ", runAsUser: " + runAsUser + ", complyToISSpec: " + complyToISSpec
			+ ", isAlias: " + isAlias + (isAlias ? " - " + aliasName : "");
	}
}

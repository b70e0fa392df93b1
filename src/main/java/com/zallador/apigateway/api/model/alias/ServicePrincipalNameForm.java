package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Service Principal Name is the name by which a client uniquely identifies an
 * instance of a service. Used by some security services in identfying the name
 * of the services.
 *
 */
public enum ServicePrincipalNameForm {
	HOST_BASED("hostbased"), USERNAME_BASED("username");

	private final String servicePrincipalNameForm;

	ServicePrincipalNameForm(final String servicePrincipalNameForm) {
		this.servicePrincipalNameForm = servicePrincipalNameForm;
	}

	@JsonValue
	@Override
	public String toString() {
		return servicePrincipalNameForm;
	}

	/**
	 * Matches exactly and is case-sensitive, so "HostBased" yields null, as do unknown or null
	 * values. Compare against "hostbased" and "username".
	 */
	public static ServicePrincipalNameForm getSPNFromString(String spnValue) {
		for (ServicePrincipalNameForm spn : ServicePrincipalNameForm.values()) {
			if (spn.toString().equals(spnValue)) {
				return spn;
			}
		}
		return null;
	}
}

/*
 * Mutable bean implementing UserObject, with one private field and a getter/setter pair per
 * property and no validation. Field names match the underscore-style getter names of the
 * interface. Unset strings are null and unset flags are false. The trial-customer flag is not part
 * of UserObject, so it is reachable only through this concrete type.
 */
package com.zallador.apigateway.auth.model.ic;

import com.zallador.apigateway.auth.model.UserObject;

public class UserInfo implements UserObject {

	/**
	 * The cloud login commit reads the user name, both names, email, both access profile fields
	 * and the cloud permission; tenant, sub-domain and the enabled flags are not read there.
	 */
	private String user_name;
	private String first_name;
	private String last_name;
	private String api_cloud_permission;
	private String access_profile_id;
	private String access_profile_name;
	private String tenant_id;
	private String sub_domain;
	private String email;
	private boolean api_gateway_enabled;
	private boolean api_portal_enabled;
	/**
	 * Extra to the interface; callers holding only a UserObject cannot see it.
	 */
	private boolean is_trial_customer;

	/**
	 * In commit, the value "Administrator" sends the login straight to the parent commit without
	 * notifying listeners.
	 */
	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	/**
	 * When this is null on the cloud route, commit falls back to access profiles taken from the
	 * SAML token.
	 */
	public String getApi_cloud_permission() {
		return api_cloud_permission;
	}

	public void setApi_cloud_permission(String api_cloud_permission) {
		this.api_cloud_permission = api_cloud_permission;
	}

	/**
	 * Copied as-is into listener attributes; a null here is passed on as a null map value.
	 */
	public String getAccess_profile_id() {
		return access_profile_id;
	}

	public void setAccess_profile_id(String access_profile_id) {
		this.access_profile_id = access_profile_id;
	}

	public String getAccess_profile_name() {
		return access_profile_name;
	}

	public void setAccess_profile_name(String access_profile_name) {
		this.access_profile_name = access_profile_name;
	}

	public String getTenant_id() {
		return tenant_id;
	}

	public void setTenant_id(String tenant_id) {
		this.tenant_id = tenant_id;
	}

	public String getSub_domain() {
		return sub_domain;
	}

	public void setSub_domain(String sub_domain) {
		this.sub_domain = sub_domain;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * False until set, so a freshly built instance reports neither gateway nor portal enabled.
	 */
	public boolean isApi_gateway_enabled() {
		return api_gateway_enabled;
	}

	public void setApi_gateway_enabled(boolean api_gateway_enabled) {
		this.api_gateway_enabled = api_gateway_enabled;
	}

	public boolean isApi_portal_enabled() {
		return api_portal_enabled;
	}

	public void setApi_portal_enabled(boolean api_portal_enabled) {
		this.api_portal_enabled = api_portal_enabled;
	}

	/**
	 * The doubled prefix follows the bean naming rule for a boolean field whose name already
	 * starts with is_.
	 */
	public boolean isIs_trial_customer() {
		return is_trial_customer;
	}

	public void setIs_trial_customer(boolean is_trial_customer) {
		this.is_trial_customer = is_trial_customer;
	}

}

/*
 * Read-only view of a user record: names, email, access profile, cloud permission, tenant and
 * enablement flags. Commit copies seven of these into listener attributes.
 */
package com.zallador.apigateway.auth.model;

public interface UserObject {

	public String getUser_name();

	public String getFirst_name();

	public String getLast_name();

	public String getApi_cloud_permission();

	public String getAccess_profile_id();

	public String getAccess_profile_name();

	public String getTenant_id();

	public String getSub_domain();

	public String getEmail();

	public boolean isApi_gateway_enabled();

	public boolean isApi_portal_enabled();

}

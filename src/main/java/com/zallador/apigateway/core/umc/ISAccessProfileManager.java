/*
 * Declares operations on access profiles: an existence check by ACL name, create, update, and
 * delete by object or by name, plus a check whether a user is admin of a team.
 */
package com.zallador.apigateway.core.umc;

import com.zallador.apigateway.api.model.umc.AccessProfile;

public interface ISAccessProfileManager {

	public static final String BEAN_NAME = "ISAccessProfileManager";

	public boolean isAclExists(String aclName);

	public void create(AccessProfile accessProfile) throws Exception;

	public void update(AccessProfile accessProfile) throws Exception;

	public void delete(AccessProfile accessProfile) throws Exception;

	public void delete(String name) throws Exception;

	public boolean isTeamAdmin(String teamId, String userId);

}

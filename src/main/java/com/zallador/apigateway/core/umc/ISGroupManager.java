/*
 * Declares create, update and delete for groups, with deletion by object or by name. BEAN_NAME is
 * its bean lookup key.
 */
package com.zallador.apigateway.core.umc;

import com.zallador.apigateway.api.model.umc.Group;

public interface ISGroupManager {

	public static final String BEAN_NAME = "ISGroupManager";

	public void create(Group group) throws Exception;

	public void update(Group group) throws Exception;

	public void delete(Group group) throws Exception;

	public void delete(String name) throws Exception;

}

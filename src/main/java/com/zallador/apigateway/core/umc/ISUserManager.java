/*
 * Declares the operations for creating, updating and deleting users, reading a user's access
 * profiles, and getting or setting the current invoking user.
 */
package com.zallador.apigateway.core.umc;

import com.zallador.apigateway.api.model.umc.AccessProfile;
import com.zallador.apigateway.api.model.umc.User;

import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * Interface for the SAG_IS implementation of the UserManager.
 * 
 */
public interface ISUserManager {
	
	/**
	 * Holds the interface's own simple name.
	 */
	public static final String BEAN_NAME = "ISUserManager";

	User create(User user) throws Exception;
	/**
	 * The flag marks calls made during cluster sync, server startup or import.
	 */
	User create(User user, boolean isCluserSyncOrServerStartupInvocationOrImportOperation) throws Exception;
	User update(User user) throws Exception;
	User update(User user, boolean isCluserSyncOrServerStartupInvocationOrImportOperation) throws Exception;
	/**
	 * Adds a second flag for a user's first-time password change.
	 */
	User update(User user, boolean isCluserSyncOrServerStartupInvocationOrImportOperation, boolean isFirstTimePasswordChangeInvocation) throws Exception;
	List<String> getAccessProfiles(MessageContext synCtx);
	List<String> getAccessProfiles(String user);
	/**
	 * Returns full profile objects, where the two methods above return only strings.
	 */
	List<AccessProfile> getAccessProfileObjects(String user);
	void delete(User user) throws Exception;
	void delete(String loginId) throws Exception;
	/**
	 * Paired with the setter below.
	 */
	String getCurrentInvokingUser() throws Exception;
	void setCurrentInvokingUser(String user) throws Exception;
}

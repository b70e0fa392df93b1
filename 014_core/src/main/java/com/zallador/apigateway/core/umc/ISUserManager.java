package com.zallador.apigateway.core.umc;

import com.zallador.apigateway.api.model.umc.User;

/**
 * Interface for the SAG_IS implementation of the UserManager.
 * 
 */
public interface ISUserManager {
	
	/**
	 * CoreUtils looks this bean up by the literal "ISUserManager", so renaming this alone breaks
	 * those lookups.
	 */
	public static final String BEAN_NAME = "ISUserManager";

	User create(User user) throws Exception;
	User update(User user) throws Exception;
	void delete(User user) throws Exception;
	void delete(String loginId) throws Exception;
	String getCurrentInvokingUser() throws Exception;
	void setCurrentInvokingUser(String user) throws Exception;
}

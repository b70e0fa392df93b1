/*
 * Callbacks CustomDataStore runs after each successful password store or removal; thrown
 * exceptions are only logged.
 */
package com.zallador.apigateway.passman.datastore;

import com.webmethods.sc.security.passman.PasswordWrapper;

public interface PassmanStoreListener {
	
	public void store(String key, PasswordWrapper wrapper) throws Exception;
	
	public void remove(String key) throws Exception;

}

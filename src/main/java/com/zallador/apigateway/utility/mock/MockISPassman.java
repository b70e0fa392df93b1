/*
 * Implements IPasswordManager with fixed answers and no storage behind them. Both storePassword
 * overloads and storePasswordInternal report success. Both lookups return null, both boolean
 * removals report false, and handleInUse always answers false.
 */
package com.zallador.apigateway.utility.mock;

import com.zallador.pg.security.IPasswordManager;

import java.util.Set;

public class MockISPassman implements IPasswordManager {

	@Override
	public boolean storePassword(String inHandle, String inPw) throws Exception {
		return true;
	}

	@Override
	public boolean storePassword(String inHandle, String inPw, String inCode) throws Exception {
		return true;
	}

	@Override
	public boolean storePasswordInternal(String inHandle, String inPw) throws Exception {
		return true;
	}

	@Override
	public String retrievePassword(String inHandle) throws Exception {
		return null;
	}

	@Override
	public String retrieveEncryptionCode(String inHandle) throws Exception {
		return null;
	}

	@Override
	public boolean removePassword(String inHandle) throws Exception {
		return false;
	}

	@Override
	public boolean removePasswordInternal(String inHandle) throws Exception {
		return false;
	}

	/**
	 * Does nothing, so a later retrieval still returns null as it would for any handle.
	 */
	@Override
	public void removePasswordFromStore(String inHandle) throws Exception {

	}

	@Override
	public boolean handleInUse(String inHandle) {
		return false;
	}

	/**
	 * Returns null rather than an empty set, so callers that iterate the result must check for
	 * null first.
	 */
	@Override
	public Set<String> listAllHandles() {
		return null;
	}

}

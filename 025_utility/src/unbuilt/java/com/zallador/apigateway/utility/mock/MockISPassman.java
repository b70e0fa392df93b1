/*
 * Implements IPasswordManager with fixed answers and no stored state. Every store call reports
 * success and retrieving a password gives the same constant string. The encryption-code lookup
 * returns null, and removal and the in-use check both report false.
 */
package com.zallador.apigateway.utility.mock;

import com.zallador.pg.security.IPasswordManager;

/**
 * This is a mock password manager with fixed answers.
 */
public class MockISPassman implements IPasswordManager {

    @Override
    public boolean storePassword(String key, String password) throws Exception {
	return true;
    }

    @Override
    public boolean storePassword(String key, String password, String obfuscationScheme) throws Exception {
	return true;
    }

    @Override
    public boolean storePasswordInternal(String key, String password) throws Exception {
	return true;
    }

    @Override
    public String retrievePassword(String key) throws Exception {
	// The key is ignored, so every key yields this one value.
	return "password";
    }

    @Override
    public String retrieveEncryptionCode(String key) throws Exception {
	// Callers get null for any key.
	return null;
    }

    @Override
    public boolean removePassword(String key) throws Exception {
	return false;
    }

    @Override
    public boolean handleInUse(String key) {
	return false;
    }
}

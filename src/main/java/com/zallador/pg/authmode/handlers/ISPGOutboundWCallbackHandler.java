package com.zallador.pg.authmode.handlers;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.security.IPasswordManager;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.security.WSPasswordCallback;

/**
 * Provides passwords from the keystore or from the password manager.
 *
 * @see CallbackHandler
 */
public class ISPGOutboundWCallbackHandler implements CallbackHandler {
	/**
	 * Used for keystore lookups in usages 1 and 3. It stays null until set.
	 */
	private String keyStoreAlias;
	private String pwdHandleKey;


	public void setPwdHandleKey(String pwdHandleKey) {
		this.pwdHandleKey = pwdHandleKey;
	}

	public String getPwdHandleKey() {
		return pwdHandleKey;
	}

	/* (non-Javadoc)
	 * @see javax.security.auth.callback.CallbackHandler#handle(javax.security.auth.callback.Callback[])
	 */
	public void handle(Callback[] callbacks) throws IOException,
	UnsupportedCallbackException {
		// Any exception, including the UnsupportedCallbackException thrown below for other
		// callback types, is caught here and printed. So handle never throws, and later callbacks
		// in the array are not processed.
		try {
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof WSPasswordCallback) {
					WSPasswordCallback pc = (WSPasswordCallback)callbacks[i];
					IKeystoreManager keystoreManager = (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");

					// Usages 1 and 3 read the keystore by alias and identifier, and usages 2 and 0
					// read the password manager. Any other usage leaves the callback untouched.
					if (pc.getUsage() == 3 || pc.getUsage() == 1) {
						pc.setPassword(keystoreManager.getAliasPassword(keyStoreAlias, pc.getIdentifier()));

					} else if (pc.getUsage() == 2 || pc.getUsage() == 0) {
						setCallbackPassword(pc );
					}
				} else {
					throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void setCallbackPassword(WSPasswordCallback pc) {
		String pwd = getIdentifierPassword(pc);
		// A null or empty password leaves the callback's password unset.
		if (!StringUtils.isEmpty(pwd)) {
			pc.setPassword(pwd);
		}
	}

	/**
	 * Retrieve the identifier password from the password manager using the configured password handle.
	 * @param pc WSPasswordCallback
	 * @return the password corresponding to WSPasswordCallback identifier
	 */
	private String getIdentifierPassword(WSPasswordCallback pc) {
		String password = null;
		if (pc.getUsage() == 2 || pc.getUsage() == 0) {
			try {
				// takes the password only for the identifier on the config of the handler
				IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
				// The same handle key is used for every identifier, and the callback identifier is
				// ignored. On failure the result is "", which the caller treats as no password.
				password = passman.retrievePassword(getPwdHandleKey());
			} catch (Exception e) {
				password = "";
				e.printStackTrace();
			}

		}
		return password;
	}

	/**
	 * @param keyStoreAlias The keyStoreAlias to set.
	 */
	public void setKeyStoreAlias(String keyStoreAlias) {
		this.keyStoreAlias = keyStoreAlias;
	}

	/**
	 * @return Returns the keyStoreAlias.
	 */
	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}

}

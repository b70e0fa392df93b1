package com.zallador.pg.oauth2.exceptions;

/**
 * Checked for {@link IOAuth2ConfigStore}.
 *
 */
public class ConfigStoreException extends Exception{
	public ConfigStoreException(Throwable cause) {
		// Wraps the underlying failure as the cause so callers can inspect it.
		super(cause);
	}
}

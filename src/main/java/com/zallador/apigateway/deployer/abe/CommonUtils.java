/*
 * Reads configuration from JVM system properties and turns failures into exceptions that are
 * logged and thrown. getParameter applies a default, treats the literal "null" as unset, and
 * enforces required values through checkNotNull, which throws via logAndThrowError.
 * prepareForSecureConnection marks the client secure. When a keystore path is configured, it loads
 * that keystore, checks the configured alias, and passes the alias's private key and X.509 chain
 * to the client. removeTrailingSlash strips any number of trailing slashes.
 */
package com.zallador.apigateway.deployer.abe;

import com.zallador.apigateway.deployer.abe.logger.GatewayABELogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.logging.log4j.Logger;

public class CommonUtils {

	private static Logger logger = GatewayABELogger.getGatewayLogger(CommonUtils.class).getLogger();

	/**
	 * Constants that related to custom keystore
	 */
	private static String APIGATEWAY_SSL_KEYSTORE_LOCATION = "apigateway.ssl.keystore.file";
	private static String APIGATEWAY_SSL_KEYSTORE_TYPE = "apigateway.ssl.keystore.type";
	private static String APIGATEWAY_SSL_KEYSTORE_PASSWORD = "apigateway.ssl.keystore.password";
	private static String APIGATEWAY_SSL_KEYALIAS = "apigateway.ssl.keyalias";
	private static String	APIGATEWAY_SSL_KEYALIAS_PASSWORD = "apigateway.ssl.keyalias.password";
	
	/**
	 * Method loads the certificates from a custom keystore and sets it on the
	 * client
	 * 
	 * @param client
	 * @throws Exception
	 */
	public static void prepareForSecureConnection(ExtendedJSONClient client) throws Exception {

		client.setSecure(true);
		// Declared outside the try so the finally block can close the stream even when loading or
		// alias lookup fails.
		FileInputStream is = null;
		try {

			KeyStore keystore = null;

			String keyStoreLocation = getParameter(APIGATEWAY_SSL_KEYSTORE_LOCATION, false, null);
			
			// Without a keystore location the keystore stays null, so no client certificates are
			// set, but the client is still marked secure.
			if (keyStoreLocation != null) {
				logger.debug("Loading Keystore from Location " + keyStoreLocation);
				File file = new File(keyStoreLocation);
				is = new FileInputStream(file);	
				
				// Falls back to KeyStore.getDefaultType() when the type is unset or given as
				// "null".
				String keyStoreType = getParameter(APIGATEWAY_SSL_KEYSTORE_TYPE, false, KeyStore.getDefaultType());
				keystore = KeyStore.getInstance(keyStoreType);
				
				// Required, so getParameter throws on a missing value. The null check below
				// therefore never skips the load.
				String keyStorePassword = getParameter(APIGATEWAY_SSL_KEYSTORE_PASSWORD, true, null);
				if (keyStorePassword != null) {
					keystore.load(is, keyStorePassword.toCharArray());
				}

			}
			
			if(keystore != null) {
				String alias = getParameter(APIGATEWAY_SSL_KEYALIAS, true, null);
				if(!keystore.containsAlias(alias)) {
					CommonUtils.logAndThrowError("Keystore does not contain the alias " + alias);
				}
				logger.debug("Using alias " + alias + " from the keystore");
				String password = getParameter(APIGATEWAY_SSL_KEYALIAS_PASSWORD, true, null);
				
				if(password != null) {
					// Recovers the key with the alias password; a wrong password raises
					// UnrecoverableKeyException, which is handled below.
					PrivateKey key = (PrivateKey) keystore.getKey(alias,
				                  password.toCharArray());
					
					Certificate[] certificateChain= keystore.getCertificateChain(alias);

				    // logAndThrowError always throws, so the length read below is only reached
				    // with a non-null chain.
				    if (certificateChain == null) 
				    	CommonUtils.logAndThrowError("No public certificates present for "
				                + alias);

				    logger.debug("Loaded " + certificateChain.length + " certificates for the alias " + alias);
				    int i =0;
				    X509Certificate[] certificate = new X509Certificate[certificateChain.length];

				    for(Certificate c: certificateChain)
				    	certificate[i++] = (X509Certificate) c;
				    
				    client.setSSLCertificates(key, certificate);
					
				}
				
				
			}
		} catch (InvalidKeyException | CertificateException | IOException | KeyStoreException e) {
			// Checked security and I/O failures are rethrown as a plain Exception carrying only
			// the message. The Exception thrown by logAndThrowError inside the try is not one of
			// these types, so it passes through unchanged.
			CommonUtils.logAndThrowError(e.getMessage());
		} catch (UnrecoverableKeyException e) {
			CommonUtils.logAndThrowError(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			CommonUtils.logAndThrowError(e.getMessage());
		} finally {
			if(is != null) {
				is.close();
			}
		}

		
	}
	
	/**
	 * Gets the parameter value from system property
	 * 
	 * @param name
	 * @param isRequired
	 * @throws Exception
	 * @return the value of the parameter
	 */
	public static String getParameter(String name, boolean isRequired, String defaultValue) throws Exception {
		// An unset property yields defaultValue.
		String property = System.getProperty(name, defaultValue);
		if (isRequired) {
			// Runs before the "null" substitution. For example, a required name with no default
			// and no property set throws here.
			checkNotNull(property, name);
		}
		// A value of the string "null" is treated as not set
		if ("null".equals(property)) {
			// For example, -Dapigateway.ssl.keystore.type=null resolves to the supplied default.
			property = defaultValue;
		}
		return property;

	}

	/**
	 * Checks whether the parameter value is not null
	 * 
	 * @param paramValue
	 * @param paramName
	 * @throws Exception when value is empty
	 */
	public static void checkNotNull(String paramValue, String paramName) throws Exception {
		// Empty strings are rejected only for required parameters; an optional parameter set to ""
		// is returned as is.
		if (paramValue == null || paramValue.isEmpty() || "null".equals(paramValue)) {
			logAndThrowError("The parameter " + paramName + " cannot be empty");
		}
	}

	/**
	 * Never returns normally, which callers rely on to stop after an error.
	 */
	public static void logAndThrowError(String message) throws Exception {
		logger.error(message);
		throw new Exception(message);
	}
	
	/*
	 * This recursive method removes all trailing slashes 
	 */
	public static String removeTrailingSlash(String path) {
		if(path != null && path.endsWith("/")) {
			path = path.substring(0, path.length() -1);
			path = removeTrailingSlash(path);
		}
		return path;
	}

}

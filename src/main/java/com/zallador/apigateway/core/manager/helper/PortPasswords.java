/*
 * Moves port passwords (the "password" and krbClientPassword properties) between a Configuration's
 * property map and a secrets store, under handles made of a fixed prefix plus the config id.
 * saveSecrets writes each present value to passman and returns a copy holding the mask instead.
 * retrieveSecrets reads each handle through the given reader and rebuilds the wrapped
 * configuration with the value found. When the reader yields null, the value is taken from the
 * port stored through PortManager, and that stored configuration is saved to passman along the
 * way.
 */
package com.zallador.apigateway.core.manager.helper;

import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.core.manager.PortManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PortPasswords {
	private static final String KRB_CLIENT_PASSWORD = "krbClientPassword";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            PortPasswords.class,
			ILoggerProvider.LoggingFacility.ADMINISTRATION);
	private static final PGLogger logger = LOG_RES.logger();
	
	private static PassmanStore.PassmanStoreWriter passmanStoreWriter = new PassmanStore.PassmanStoreWriter();
	private static PassmanStore.PassmanStoreCleaner passmanStoreCleaner = new PassmanStore.PassmanStoreCleaner();
	private static PassmanStore.MaskedPwdReader maskedPwdReader = new PassmanStore.MaskedPwdReader();
	/**
	 * For example, config id "p1" gives handle "PORT_PASSWORDp1"; changing a prefix means secrets
	 * already stored are no longer found under their handles.
	 */
	private static final String PORT_PASSWORD_HANDLE = "PORT_PASSWORD";
    private static final String KRV_CLIENT_PASSOWRD_HANDLE = "KRV_CLIENT_PASSWORD";
    
    /**
     * Replaced, never mutated, by each successful retrieval; retrieveSecrets returns whatever it
     * holds at the end.
     */
    private Configuration configuration;
    
    /**
     * Each entry is both a property key and, through getPasswordHandle, the choice of handle
     * prefix.
     */
    private static final List<String> portPasswordPropertiesList = Arrays.asList("password",KRB_CLIENT_PASSWORD);
	
	public PortPasswords(Configuration configuration) { 
		this.configuration=configuration;
	}
	
	/**
	 * Properties are handled in turn against the same field, so the second rebuild starts from the
	 * first one's result and both passwords are kept.
	 */
	public Configuration retrieveSecrets(SecretsStore.Reader secretsStoreReader) {

		for (String portPasswordProperty : portPasswordPropertiesList) {
			retrieveSecretByPasswordProperty(secretsStoreReader, portPasswordProperty);
		}
		return configuration;
	}
	
	private void retrieveSecretByPasswordProperty(SecretsStore.Reader secretsStoreReader, String passwordProperty) {
		// Null when the config has no id or lacks the property, so unset passwords are skipped.
		String pwHandle = getPasswordHandle(configuration, passwordProperty);
		if (pwHandle != null) {
			String password = secretsStoreReader.readSecret(pwHandle);
			//For backward compatibility
			//readd the password from the database and store it in passman.
			if (password == null) {
				Object oPassword = getUnencryptedPassword(configuration.getConfigId(), passwordProperty);
				if (oPassword != null) {
					password = (String) oPassword;
				}
			}

			if (password != null) {
				// Only config id, user name, internal ports and properties are carried into the
				// rebuilt configuration.
				Map<String, Object> newProperties = new HashMap<String, Object>(configuration.getProperties());
				newProperties.put(passwordProperty, password);
				configuration = new Configuration.Builder()
						.withConfigId(configuration.getConfigId())
						.withUserName(configuration.getUserName())
						.withInternalPorts(configuration.getInternalPorts()).withProperties(newProperties).build();
			}
		}
	}
	
	private static String getPasswordHandle(Configuration config, String passwordProperty) {

		Object password = config.getProperties().get(passwordProperty);

		if (config.getConfigId() == null || password == null) {
			return null;
		}
		String passwordHandle;
		// Any property other than "password", krbClientPassword included, gets the KRV prefix.
		if ("password".equals(passwordProperty)){
			 passwordHandle = PORT_PASSWORD_HANDLE;
		}else {
			 passwordHandle = KRV_CLIENT_PASSOWRD_HANDLE;	
		}
		

		return passwordHandle + config.getConfigId();
	}
	
	private  Object getUnencryptedPassword(String configId, String passwordProperty) {
		try {
			// Any exception in this block, including a null stored configuration, is logged and
			// ends in null, so the caller leaves the property unchanged.
			PortManager portManager = (PortManager) BeanConfigUtil.getInstance().getBean("portManager");
			Configuration saveConfiguration = portManager.getPortFromStore(configId);
			Object password = saveConfiguration.getProperties().get(passwordProperty);
			//This is old unencrypted password from database, so we need to store it in passman
			saveSecrets(saveConfiguration);
			// Reached only if saveSecrets succeeded; a store failure drops to the catch and
			// returns null even though the value was read.
			return password;
		} catch (Exception e) {
			logger.errorStackTrace("0400.0001", e);
		}
		return null;
	}
	
	public static void cleanSecrets(String configId, Configuration config) {
		// Handles are derived from config, so a property missing there gives a null handle, whose
		// removal errors the cleaner only logs.
		if (passmanStoreCleaner == null || config == null) {
			return;
		}
		for (String portPasswordProperty : portPasswordPropertiesList) {
			passmanStoreCleaner.removeSecret(getPasswordHandle(config, portPasswordProperty));
		}
	}
	
	/**
	 * If neither property is set, the very same config object is returned; otherwise a new one
	 * with masked values.
	 */
	public static Configuration saveSecrets(Configuration config) throws Exception {

		if (passmanStoreWriter == null) {
			return config;
		}

		//We need to clone the original configuration and then change passord to masked password.
		Map<String, Object> newProperties = new HashMap<String, Object>(config.getProperties());
		boolean configChanged = false;
		for (String portPasswordProperty : portPasswordPropertiesList) {
			Object oPassword = config.getProperties().get(portPasswordProperty);
			if (oPassword == null) {
				continue;
			}
			configChanged = true;

			String passwordHandle = getPasswordHandle(config, portPasswordProperty);

			// We need to store secret.
			passmanStoreWriter.storeSecret(oPassword.toString(), passwordHandle);

			// Finally update newConfig to masked password;
			newProperties.put(portPasswordProperty, maskedPwdReader.readSecret(passwordHandle));
		}

		if (!configChanged) {
			return config;
		}

		return new Configuration.Builder()
				.withConfigId(config.getConfigId())
				.withUserName(config.getUserName())
				.withInternalPorts(config.getInternalPorts()).withProperties(newProperties).build();
	}
}

/*
 * Creates or updates keystores from the configuration document and records which ones it handled.
 * update reads the entries under "apigw" via getKeyStoreList. When "$path" and "$resourceID"
 * address the keystores resource, it updates a single keystore. Otherwise it treats every entry as
 * a bulk create-or-update. The ids handled end up under "keystore_ids" in the same document, and a
 * running server is required.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationUpdater;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class KeyStoreUpdater implements IConfigurationUpdater {

	/**
	 * Passed as the notification flag to every create and update call here.
	 */
	public static final boolean CLUSTER_NOTIFICATION = false;
	@Override
	@SuppressWarnings("unchecked")
	public void update(ConfigurationContext context) throws Exception {
		// Nothing is read or written, not even keystore_ids, when there is no config document or
		// no keystore entry.
		if (context == null || context.getApiGatewayConfigIData() == null) {
			return;
		}

		List<KeyStore> keystoreList = getKeyStoreList(context);
		if (CollectionUtils.eitherNullOrEmpty(keystoreList)) {
			return;
		}

		// "$path" supplies the keystore id and "$resourceID" the resource type. Both are read from
		// the top of the config document, not from "apigw".
		String resourceId = IDataUtil.getString(context.getApiGatewayConfigIData().getCursor(), "$path");
		String externalConfig = IDataUtil.getString(context.getApiGatewayConfigIData().getCursor(), "$resourceID");

		KeyStoreManager keyStoreManager = ConfigurationUtils.getKeystoreManager();
		List<String> ids = new ArrayList<>();

		//Checking for the presence of keystore id
		if (CollectionUtils.neitherNullNorEmpty(resourceId) && "keystores".equalsIgnoreCase(externalConfig)) {

			// Single-keystore mode uses only the first payload entry. The keystore named by
			// "$path" must already exist, and its stored password decides keyStorePasswordChanged.
			logger.debugString(() -> "Keystore ID is available - " + resourceId);
			logger.debugString(() -> "Getting Keystore");

			KeyStore currentKeyStore = keyStoreManager.get(resourceId);

			if (currentKeyStore == null) {
				throw new IllegalArgumentException("Keystore [ " + resourceId + "] not found");
			}
			if (CollectionUtils.eitherNullOrEmpty(keystoreList)) {
				logger.errorString("Keystore payload is not given");
				throw new IllegalArgumentException("Keystore is not valid");
			}
			KeyStore keyStore = keystoreList.get(0);
			keyStore.setKeyStoreLocation(null);
			keyStore.setKeyStorePasswordChanged(!(currentKeyStore.getKeyStorePassword().equals(keyStore.getKeyStorePassword())));
			keyStore.setCaller(InvokeState.getCurrentUser().getName());
			keyStoreManager.update(keyStore, CLUSTER_NOTIFICATION);
			ids.add(keyStore.getEntityId());
			logger.debugString(() -> keyStore.getEntityId() + " successfully updated");
		} else if (CollectionUtils.neitherNullNorEmpty(keystoreList)) {
			// Bulk mode handles entries in order. An exception from any entry ends update before
			// the remaining entries and keystore_ids are processed.
			int size = keystoreList.size();
			logger.debugString(() -> "keystore list is not empty. Size - " + size);

			for (KeyStore keyStore : keystoreList) {
				logger.debugString(() -> "processing keystore - " + keyStore.getEntityId());
				//File Handling
				ConfigurationUtils.setPasswordsFromHandle(keyStore);
				// The file is stored for every entry before the choice between update and create.
				ConfigurationUtils.storeFile(keyStore.getFileContent(), keyStore.getKeyStorePassword(), keyStore.getUploadFileName());
				keyStore.setKeyStoreLocation(null);

				// An entry counts as existing only when it has a non-empty id the manager finds;
				// the password flag then compares against that stored keystore.
				if (CollectionUtils.neitherNullNorEmpty(keyStore.getEntityId()) && keyStoreManager.get(keyStore.getEntityId()) != null) {
					KeyStore existingKeyStore = keyStoreManager.get(keyStore.getEntityId());
					if (existingKeyStore == null) {
						logger.warn("0013.8889", new Object[]{"keystore with id - " + keyStore.getEntityId() + " not found while doing bulk update"});
						continue;
					}
					logger.debugString(() -> "Updating keystore as it is already present");
					keyStore.setKeyStorePasswordChanged(!keyStore.getKeyStorePassword().equals(existingKeyStore.getKeyStorePassword()));
					keyStore.setCaller(InvokeState.getCurrentUser().getName());
					keyStoreManager.update(keyStore, CLUSTER_NOTIFICATION);
				} else {
					logger.debugString(() -> "creating new keystore entry");
					// Without an id, setId receives the keystore name before creation.
					if (CollectionUtils.eitherNullOrEmpty(keyStore.getEntityId())) {
						logger.debugString(()-> "Keystore - " + keyStore.getKeyStoreName() + " having empty ID field. Setting the ID field" );
						keyStore.setId(keyStore.getKeyStoreName());
					}
					// A new keystore is always marked as having a changed password, since there is
					// no stored one to compare with.
					keyStore.setKeyStorePasswordChanged(true);
					keyStore.setCaller(InvokeState.getCurrentUser().getName());
					keyStoreManager.create(keyStore, CLUSTER_NOTIFICATION);
				}
				ids.add(keyStore.getEntityId());
				logger.debugString(() -> keyStore.getEntityId() + " successfully created");
			}
		}

		// Ids are collected in processing order; in single mode the list holds just the payload's
		// entity id.
		setKeyStoreIds(context.getApiGatewayConfigIData(), ids);
	}


	/**
	 * Without an "apigw" document in the config IData or a "keystores" array in it, the list is
	 * empty.
	 */
	private List<KeyStore> getKeyStoreList(ConfigurationContext context) throws Exception {
		logger.debugString(() -> "Processing keystore from IData");

		IDataCursor cursor = context.getApiGatewayConfigIData().getCursor();

		IData apigw = IDataUtil.getIData(cursor, "apigw");
		IData[] keystoreIdataArray = apigw == null ? null : IDataUtil.getIDataArray(apigw.getCursor(), "keystores");
		List<KeyStore> keystoreList = new ArrayList<>();

		if (keystoreIdataArray == null) {
			return keystoreList;
		}

		for (IData keystoreIdata : keystoreIdataArray) {
			String keystoreJson = CommonUtils.documentToJsonString(keystoreIdata);
			// Each entry is turned into JSON and mapped onto KeyStore. A mapping failure
			// propagates out of update before anything is created.
			KeyStore keyStore = ConfigurationUtils.getObjectMapper().readValue(keystoreJson, KeyStore.class);
			keystoreList.add(keyStore);
			logger.debugString(() -> "Got Keystore List from IData");
		}
		return keystoreList;
	}

	private void setKeyStoreIds(IData idata, List<String> ids) {
		IDataUtil.put(idata.getCursor(), "keystore_ids", ids);
	}

	@Override
	public boolean isRunningServerRequired() {
		return true;
	}
}

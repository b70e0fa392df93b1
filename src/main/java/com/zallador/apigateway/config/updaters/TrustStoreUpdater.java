/*
 * Creates or updates trust stores listed under apigw.truststores in the configuration document,
 * with each entry read into a TrustStore model through JSON. When the request targets one store
 * ($resourceID "truststores" with an id in $path), only the first entry is applied, as an update
 * of that stored trust store. Otherwise every entry has its password set and its file stored, then
 * is updated if a store with its id exists or created if not. The ids processed are written back
 * as truststore_ids.
 */
package com.zallador.apigateway.config.updaters;

import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationUpdater;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class TrustStoreUpdater implements IConfigurationUpdater {

	@Override
	public void update(ConfigurationContext context) throws Exception {

		if (context.getApiGatewayConfigIData() == null) {
			return;
		}
		List<TrustStore> trustStoreList = getTrustStoreList(context);
		if (CollectionUtils.eitherNullOrEmpty(trustStoreList)) {
			return;
		}
		// $path holds the target trust store id and $resourceID the resource type of the request.
		String resourceId = IDataUtil.getString(context.getApiGatewayConfigIData().getCursor(), "$path");
		String externalConfig = IDataUtil.getString(context.getApiGatewayConfigIData().getCursor(), "$resourceID");
		TrustStoreManager trustStoreManager = ConfigurationUtils.getTrustStoreManager();

		List<String> ids = new ArrayList<>();
		// Single-store mode: the target must already exist or IllegalArgumentException is thrown,
		// and list entries after the first are ignored.
		if (CollectionUtils.neitherNullNorEmpty(resourceId) && "truststores".equalsIgnoreCase(externalConfig)) {
			logger.debugString(() -> "Truststore ID is available - " + resourceId);

			logger.debugString(() -> "Getting Truststore");
			TrustStore trustStore = trustStoreManager.get(resourceId);
			if (trustStore == null) {
				throw new IllegalArgumentException("TrustStore [ " + resourceId + "] not found");
			}
			if (CollectionUtils.eitherNullOrEmpty(trustStoreList)) {
				logger.errorString("TrustStore payload is not given");
				throw new IllegalArgumentException("TrustStore is not valid");
			}
			TrustStore trustStore1 = trustStoreList.get(0);
			// The password-changed flag is true only when the incoming password text differs from
			// the stored one.
			trustStore1.setKeyStorePasswordChanged(
					!trustStore.getKeyStorePassword().equals(trustStore1.getKeyStorePassword()));
			// The caller recorded on the update is the name of the user invoking the current
			// request.
			trustStore1.setCaller(InvokeState.getCurrentUser().getName());

			trustStoreManager.update(trustStore1);
			ids.add(trustStore1.getEntityId());

			logger.debugString(() -> trustStore1.getEntityId() + " successfully updated");
		} else if (CollectionUtils.neitherNullNorEmpty(trustStoreList)) {
			int size = trustStoreList.size();
			logger.debugString(() -> "truststore list is not empty. Size - " + size);
			for (TrustStore trustStore : trustStoreList) {
				logger.debugString(() -> "processing trustStore - " + trustStore.getEntityId());
				// Password and file are handled for every entry before the update-or-create
				// decision, so both paths store the file first.
				ConfigurationUtils.setTrustStorePassword(trustStore);
				ConfigurationUtils.storeTrustStoreFile(trustStore.getKeyStoreName(), trustStore.getFileContent(),
						trustStore.getKeyStorePassword(), trustStore.getUploadFileName());
				// An entry counts as existing only if it has a non-empty id and the manager finds
				// a store under that id.
				if (CollectionUtils.neitherNullNorEmpty(trustStore.getEntityId())
						&& trustStoreManager.get(trustStore.getEntityId()) != null) {
					TrustStore trustStore1 = trustStoreManager.get(trustStore.getEntityId());
					if (trustStore1 == null) {
						logger.warn("0013.8889", new Object[] { "truststore with id - "
								+ trustStore.getEntityId() + " not found while doing bulk update" });
						continue;
					}
					trustStore.setKeyStorePasswordChanged(
							!trustStore.getKeyStorePassword().equals(trustStore1.getKeyStorePassword()));
					trustStore.setCaller(InvokeState.getCurrentUser().getName());

					logger.debugString(() -> "Updating trustStore as it is already present");
					trustStoreManager.update(trustStore);

				} else {
					// Entries without an id get their keystore name as id, e.g. keystore name
					// "partners" is passed to setId as "partners".
					if (CollectionUtils.eitherNullOrEmpty(trustStore.getEntityId())) {
						logger.debugString(() -> "Truststore - " + trustStore.getKeyStoreName()
								+ " having empty ID field. Setting the ID field");
						trustStore.setId(trustStore.getKeyStoreName());
					}
					logger.debugString(() -> "creating new trustStore entry");
					// New stores are always flagged as having a changed password.
					trustStore.setKeyStorePasswordChanged(true);
					trustStore.setCaller(InvokeState.getCurrentUser().getName());

					trustStoreManager.create(trustStore);
				}
				ids.add(trustStore.getEntityId());
				logger.debugString(() -> trustStore.getEntityId() + " successfully created");
			}
		}
		setTrustStoreIds(context.getApiGatewayConfigIData(), ids);
	}

	/**
	 * Returns an empty list when apigw or truststores is missing; an entry that cannot be mapped
	 * makes readValue throw, which aborts the whole update.
	 */
	private List<TrustStore> getTrustStoreList(ConfigurationContext context) throws Exception {
		logger.debugString(() -> "Processing truststore from IData");
		IDataCursor cursor = context.getApiGatewayConfigIData().getCursor();
		IData apigw = IDataUtil.getIData(cursor, "apigw");

		IData[] trustStoreIdataArray = apigw == null ? null : IDataUtil.getIDataArray(apigw.getCursor(), "truststores");
		List<TrustStore> trustStoreList = new ArrayList<>();
		if (trustStoreIdataArray == null) {
			return trustStoreList;
		}
		for (IData trustStoreIData : trustStoreIdataArray) {
			String trustStoreJson = CommonUtils.documentToJsonString(trustStoreIData);
			TrustStore trustStore = ConfigurationUtils.getObjectMapper().readValue(trustStoreJson, TrustStore.class);
			trustStoreList.add(trustStore);
			logger.debugString(() -> "Got truststore List from IData");
		}
		return trustStoreList;
	}

	/**
	 * Stores the collected ids under truststore_ids in the same configuration document that was
	 * read.
	 */
	private void setTrustStoreIds(IData idata, List<String> ids) {
		IDataUtil.put(idata.getCursor(), "truststore_ids", ids);
	}

	@Override
	public boolean isRunningServerRequired() {
		return true;
	}
}

/*
 * Writes the "keystores" section: either all keystores, or only the one named by the "$path" value
 * of the request IData. Each keystore's location is filled in from its upload file name. The list
 * is then turned into IData through JSON and stored under the reader's key.
 */
package com.zallador.apigateway.config.readers;

import com.zallador.apigateway.api.model.administration.KeyStore;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.manager.KeyStoreManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class KeyStoreReader implements IConfigurationReader {

	@Override
	public void writeToIData(ConfigurationContext configurationContext, IData iData) throws Exception {
		if (configurationContext == null || configurationContext.getApiGatewayConfigIData() == null) {
			return;
		}
		IDataCursor cursor = configurationContext.getApiGatewayConfigIData().getCursor();
		String keyStoreId = IDataUtil.getString(cursor, "$path");
		KeyStoreManager keyStoreManager = ConfigurationUtils.getKeystoreManager();
		List<KeyStore> allKeyStoreList = null;
		// A null or empty $path selects every keystore. Any other value must name an existing
		// keystore, or a NotFoundException with message 0013.0001 is thrown.
		if(CollectionUtils.eitherNullOrEmpty(keyStoreId)) {
			allKeyStoreList = keyStoreManager.getAll();
		}else {
			KeyStore keyStore = keyStoreManager.get(keyStoreId);
			if(keyStore == null) {
				throw new NotFoundException(ConfigurationUtils.getMessage("0013.0001", keyStoreId));
			}
			allKeyStoreList = new ArrayList<>();
			allKeyStoreList.add(keyStore);
		}
		if(CollectionUtils.neitherNullNorEmpty(allKeyStoreList)) {
			// Each task sets the location only on its own keystore item, so the parallel updates
			// touch separate objects.
			allKeyStoreList.parallelStream().forEach(keyStoreItem ->  keyStoreItem.setKeyStoreLocation(ConfigurationUtils.getKeystorePathName(keyStoreItem.getUploadFileName())));
		}
		// Serialising with the shared mapper and parsing the result back is how the model list
		// becomes an IData document.
		String allKeyStoreAsJson = ConfigurationUtils.getObjectMapper().writeValueAsString(allKeyStoreList);
		IData allKeyStoreIdata = CommonUtils.jsonStringToDocument(allKeyStoreAsJson);
		IDataUtil.put(iData.getCursor(), getKey(), allKeyStoreIdata);
	}

	@Override
	public String getKey() {
		return "keystores";
	}

}

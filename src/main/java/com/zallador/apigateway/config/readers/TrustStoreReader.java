/*
 * Exports truststore configuration into an output IData document. An optional truststore id is
 * read from the context's gateway config, and the truststore manager supplies either that one
 * truststore or all of them. Any missing keystore location is filled in, then the list is
 * serialized to JSON, converted back into IData and stored under the reader's key. A given id that
 * matches no truststore raises NotFoundException, while an empty or missing id selects every
 * truststore.
 */
package com.zallador.apigateway.config.readers;

import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.config.ConfigurationContext;
import com.zallador.apigateway.config.IConfigurationReader;
import com.zallador.apigateway.config.utils.ConfigurationUtils;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.exceptions.NotFoundException;
import com.zallador.pg.utils.CollectionUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * @see IConfigurationReader
 */
public class TrustStoreReader implements IConfigurationReader {

	@Override
	public void writeToIData(final ConfigurationContext configurationContext, final IData iData) throws Exception {
		// Without the context's config document there is no id to read, so the output iData is
		// left unchanged.
		if (configurationContext == null || configurationContext.getApiGatewayConfigIData() == null) {
			return;
		}

		IDataCursor idataCursor = configurationContext.getApiGatewayConfigIData().getCursor();
		// The id comes from the context document, not from the iData parameter, which only
		// receives the result.
		String trustStoreId = IDataUtil.getString(idataCursor, "$path");

		TrustStoreManager trustStoreManager = ConfigurationUtils.getTrustStoreManager();
		List<TrustStore> allTrustStoreList = null;
		if (CollectionUtils.eitherNullOrEmpty(trustStoreId)) {
			allTrustStoreList = trustStoreManager.getAll();
		} else {
			TrustStore trustStore = trustStoreManager.get(trustStoreId);
			if (trustStore == null) {
				throw new NotFoundException(ConfigurationUtils.getMessage("0013.0002", trustStoreId));
			}
			allTrustStoreList = new ArrayList<>();
			allTrustStoreList.add(trustStore);
		}
		
		if (CollectionUtils.neitherNullNorEmpty(allTrustStoreList)) {
			// set default keyStore Location if it is not set
			allTrustStoreList.parallelStream().forEach(trustStore -> {
				// The default location is built from the keystore name and upload file name and
				// set on the TrustStore objects the manager returned, before they are serialized.
				if (CollectionUtils.eitherNullOrEmpty(trustStore.getKeyStoreLocation())) {
					trustStore.setKeyStoreLocation(ConfigurationUtils.getTrustStorePathName(trustStore.getKeyStoreName(), trustStore.getUploadFileName()));
				}
			});
		}

		// Going through JSON turns the TrustStore beans into a generic IData document; a single
		// requested truststore still comes out as a one-element list.
		String allTrustStoreAsJson = ConfigurationUtils.getObjectMapper().writeValueAsString(allTrustStoreList);
		IData allTrustStoreIdata = CommonUtils.jsonStringToDocument(allTrustStoreAsJson);
		IDataUtil.put(iData.getCursor(), getKey(), allTrustStoreIdata);
	}

	@Override
	public String getKey() {
		return "truststores";
	}
}

package com.zallador.apigateway.is.init.handler;

import com.zallador.apigateway.api.model.administration.TrustStore;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.manager.TrustStoreManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.ISPGKeystoreManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * This class is responsible for creating default trust stores in ES based on IS trust stores
 *
 */
public class TrustStoreInitializer implements Initializer {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(TrustStoreInitializer.class, ILoggerProvider.LoggingFacility.ADMINISTRATION);

	private static TrustStoreManager trustStoreESManager;

	//flow service path and strings for keystore management
	private static final String STR_LIST_TRUSTSTORE = "listTrustStores";
	private static final String STR_TRUSTSTORES = "trustStores";

	static {
		// The bean is looked up when the class loads, so trustStoreManager must already be
		// registered by then.
		trustStoreESManager = (TrustStoreManager) BeanConfigUtil.getInstance().getBean("trustStoreManager");

	}

	public TrustStoreInitializer() {
	}

	@Override
	public void initialize() throws RuntimeException {
		try {
			//check if trust store exists in ES
			List<TrustStore> trustStoresInES = trustStoreESManager.getAll();
			//If no trust store exists in ES, create new one in ES from IS
			if (trustStoresInES != null && !trustStoresInES.isEmpty()) {
				synchronizeTrustStoresToIS(trustStoresInES);
			} else {
				loadDefaultTrustStoresInES();
			}
			//initialize the trust store
			ISPGKeystoreManager ispgKeystoreManager = (ISPGKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
			ispgKeystoreManager.initTrustStore();
		} catch (Exception e) {
			// Errors are logged and not rethrown, so startup continues without trust stores.
			LOG_RES.logger().error("0005.0040", new Object[]{TrustStoreInitializer.class.getSimpleName() + " " + e.getMessage()}, e);
		}
	}

	/**
	 * Synchronize all the trust store in ES to IS trust store.
	 *
	 * @param trustStoresInES the trust stores in es
	 */
	private void synchronizeTrustStoresToIS(List<TrustStore> trustStoresInES) {
		if (trustStoresInES != null && !trustStoresInES.isEmpty()) {
			for (TrustStore trustStore : trustStoresInES) {
				try {
					// The password is set on the model before the IS create call. Each store is
					// handled on its own, so one failure does not stop the rest.
					trustStoreESManager.setTrustStorePassword(trustStore);
					trustStoreESManager.getIsTrustStoreManager().create(trustStore);
				} catch (Exception e) {
					LOG_RES.logger().error("0005.0040", new Object[]{TrustStoreInitializer.class.getSimpleName() + " " + e.getMessage()}, e);
				}
			}
		}
	}

	/**
	 * Creates the default trustStores in ES based on IS trust stores
	 *
	 * @throws Exception
	 */
	private void loadDefaultTrustStoresInES() throws Exception {
		String[] trustStoresInIS = loadAllTruStoreFromIS();
		for (String trustStoreName : trustStoresInIS) {
			IData trustStoreIData = IDataFactory.create();
			invokeISFlowService(trustStoreName, trustStoreIData);
			TrustStore trustStoreModel = convertIDataToESModel(trustStoreIData);
			if (trustStoreModel != null) {
				// The entity id equals keyStoreName, so the IS name becomes the document id.
				trustStoreESManager.getTrustStorePersistenceHandler().saveEntity(trustStoreModel.getEntityId(), trustStoreModel);
			}
		}
	}

	/**
	 * Load all trustStore from IS wm.server.security.keystore.listTrustStores flow service
	 *
	 * @return trustStoreNames array
	 * @throws Exception the exception
	 */
	private String[] loadAllTruStoreFromIS() throws Exception {
		List<String> trustStoreNames = new ArrayList<>();
		IData trustStoreIData = IDataFactory.create();
		Service.doInvoke(NSName.create("wm.server.security.keystore", STR_LIST_TRUSTSTORE), trustStoreIData);
		// When IS returns no stores, the result is an empty array and nothing is saved.
		IData[] keyStoreInfo = IDataUtil.getIDataArray(trustStoreIData.getCursor(), STR_TRUSTSTORES);
		if (keyStoreInfo != null && keyStoreInfo.length > 0) {
			for (IData keystore : keyStoreInfo) {
				IDataCursor cursor = keystore.getCursor();
				//Only interested to load the keystore names and not the other details
				trustStoreNames.add(IDataUtil.getString(cursor, "keyStoreName"));
			}
		}
		return trustStoreNames.toArray(new String[0]);
	}

	/**
	 * Invoke wm.server.security.keystore:getKeyStore flow service.
	 *
	 * @param trustStoreName  the trust store name
	 * @param trustStoreIData covered object based on flow service signature.
	 * @throws Exception
	 */
	private void invokeISFlowService(String trustStoreName, IData trustStoreIData) throws Exception {
		IDataCursor cursor = trustStoreIData.getCursor();
		IDataUtil.put(cursor, "keyStoreName", trustStoreName);
		// Type "trust" makes getKeyStore return trust store details rather than a keystore.
		IDataUtil.put(cursor, "type", "trust");
		Service.doInvoke(NSName.create("wm.server.security.keystore", "getKeyStore"), trustStoreIData);
	}

	/**
	 * Convert trust stores Idata based on IS to trust stores ES.
	 * @param trustStoreIData keystores data from IS.
	 * @return trustStore model of ES.
	 */
	private TrustStore convertIDataToESModel(IData trustStoreIData) {
		IData keyStoreInfo = IDataUtil.getIData(trustStoreIData.getCursor(), "keyStore");
		if (keyStoreInfo == null) {
			return null;
		}
		IDataCursor cursor = keyStoreInfo.getCursor();
		TrustStore trustStore = new TrustStore();
		trustStore.setId(IDataUtil.getString(cursor, "keyStoreName"));
		trustStore.setKeyStoreName(IDataUtil.getString(cursor, "keyStoreName"));
		trustStore.setKeyStoreDescription(IDataUtil.getString(cursor, "keyStoreDescription"));
		trustStore.setLoaded(IDataUtil.getBoolean(cursor, "isLoaded"));
		trustStore.setKeyStoreType(IDataUtil.getString(cursor, "keyStoreType"));
		trustStore.setKeyStoreProvider(IDataUtil.getString(cursor, "keyStoreProvider"));
		// The password is taken from the "handle" field of the IS response.
		trustStore.setKeyStorePassword(IDataUtil.getString(cursor, "handle"));
		trustStore.setCertificateAliases(IDataUtil.getStringArray(cursor, "certficateAliases"));

		String keyStoreLocation = IDataUtil.getString(cursor, "keyStoreLocation");
		trustStore.setKeyStoreLocation(keyStoreLocation);

		File file = new File(keyStoreLocation);
		try (FileInputStream inputStream = new FileInputStream(file)) {
			byte[] byteArray = IOUtils.toByteArray(inputStream);
			// The raw keystore bytes are Base64 encoded so the binary file fits in a string field.
			trustStore.setFileContent(Base64.getEncoder().encodeToString(byteArray));
			trustStore.setUploadFileName(file.getName());
		} catch (IOException e) {
			LOG_RES.logger().error("0005.0040", new Object[]{TrustStoreInitializer.class.getSimpleName() + " " + e.getMessage()}, e);
			return null;
		}
		return trustStore;
	}

}

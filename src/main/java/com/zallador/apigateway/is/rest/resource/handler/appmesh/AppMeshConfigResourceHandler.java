/*
 * Stores and returns the AppMesh configuration, reading back only the first stored entry. GET
 * clears the pipeline and writes that entry's fields flat, using only the first cluster and
 * masking the password. POST branches on "$path": "verify" echoes the submitted configuration in
 * the same flat form without saving it. "appmeshConfig" updates the stored entry named by "id"
 * field by field. Any other path deletes every stored configuration and saves the submitted one.
 * Both saving branches end by reloading the stored configuration into the pipeline. DELETE removes
 * the entry whose id is in "$path", and PUT is unsupported.
 */
package com.zallador.apigateway.is.rest.resource.handler.appmesh;

import com.zallador.apigateway.api.model.appmesh.AppMeshConfiguration;
import com.zallador.apigateway.core.appmesh.AppMeshException;
import com.zallador.apigateway.core.appmesh.client.AppMeshUtils;
import com.zallador.apigateway.core.manager.AppMeshManager;
import com.zallador.apigateway.is.converter.AppMeshConverter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IPasswordManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppMeshConfigResourceHandler extends AppMeshSubResourceHandler {
	private static final String VERIFY_CONFIG = "verify";
	private static final String APPMESH_CONFIG = "appmeshConfig";
	private static final String ID = "id";
	private static final String CLUSTERS = "clusters";
	private static final String CLUSTER = "cluster";
	private static final String CLUSTER_NAME = "name";
	private static final String CLUSTER_ENDPOINT = "server";

	/**
	 * Looked up when the singleton is built, so the "passman" bean must be available when this
	 * class is first loaded.
	 */
	private IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
	public static final AppMeshConfigResourceHandler _instance = new AppMeshConfigResourceHandler();

	private AppMeshConfigResourceHandler() {
		// prevent initialization
	}

	public static AppMeshConfigResourceHandler getInstance() {
		return _instance;
	}

	@Override
	public void handleGetRequest(IData pipeline, String applicationID) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		getAppMeshConfiguration(pipeline, pipelineCursor);
		pipelineCursor.destroy();
	}

	@Override
	public void handlePostRequest(IData pipeline, String applicationID) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String path = IDataUtil.getString(pipelineCursor, "$path");
		AppMeshManager appMeshManager = AppMeshUtils.getAppMeshManager();
		// Verification returns before anything is saved and skips the clear-and-reload at the end
		// of this method.
		if (VERIFY_CONFIG.equals(path)) {
			verifyConfiguration(pipeline);
			return;
		}
		if (APPMESH_CONFIG.equals(path)) {
			String id = (String) IDataUtil.get(pipelineCursor, ID);
			AppMeshConfiguration configuration = appMeshManager.getEntity(id);
			// An unknown id fails with AppMeshException under key "0300.305", carrying the id,
			// before any field is changed.
			if (configuration == null) {
				throw new AppMeshException(AppMeshConfigResourceHandler.class, "0300.305", new Object[] { id });
			}
			// A field missing from the request keeps its stored value, because addToConfiguration
			// only writes non-null values.
			addToConfiguration(pipelineCursor, configuration, "apigatewayUrl");
			addToConfiguration(pipelineCursor, configuration, "apigatewayUsername");
			writeToPassman(id, pipelineCursor, configuration);
			addToConfiguration(pipelineCursor, configuration, "microgatewayRepo");
			addToConfiguration(pipelineCursor, configuration, "microgatewayPort");

			// Namespaces are replaced as a whole, and a missing array removes "namespace" from the
			// stored entry instead of keeping the old list.
			String[] namespaces = IDataUtil.getStringArray(pipelineCursor, "namespaces");
			if (namespaces != null) {
				List<String> namespaceList = new ArrayList<String>();
				for (String namespace : namespaces) {
					namespaceList.add(namespace);
				}
				configuration.getConfiguration().put("namespace", namespaceList);
			} else {
				configuration.getConfiguration().remove("namespace");
			}
			appMeshManager.saveEntity(configuration);
		} else {
			// delete all and create
			List<AppMeshConfiguration> all = appMeshManager.getAll();
			for (AppMeshConfiguration appMeshConf : all) {
				appMeshManager.deleteEntity(appMeshConf.getId());
			}
			// The converter builds the whole new configuration map from the pipeline through a
			// fresh cursor.
			Map<String, Object> config = (Map<String, Object>) getAppMeshConverter()
					.convertToObject(pipeline.getCursor());
			appMeshManager.saveEntity(config);
		}
		// Clearing then reloading makes the response show the stored state with the password
		// masked, not the values that were sent.
		clearPipeline(pipeline);
		getAppMeshConfiguration(pipeline, pipelineCursor);
		pipeline.getCursor().destroy();
	}

	@Override
	public void handlePutRequest(IData pipeline, String applicationID) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handleDeleteRequest(IData pipeline, String applicationID) throws Exception {
		IDataCursor pipelineCursor = pipeline.getCursor();
		String appMeshId = IDataUtil.getString(pipelineCursor, "$path");
		// A missing id fails with AppMeshException under key "0300.306" before the pipeline is
		// cleared or anything is deleted.
		if (appMeshId == null) {
			throw new AppMeshException(AppMeshConfigResourceHandler.class, "0300.306", new Object[] {});
		}
		clearPipeline(pipeline);
		AppMeshUtils.getAppMeshManager().deleteEntity(appMeshId);
		pipeline.getCursor().destroy();
	}

	private void writeToPassman(final String configId, IDataCursor pipelineCursor,
			AppMeshConfiguration configuration) throws Exception {
		String uiInput = (String) IDataUtil.get(pipelineCursor, "apigatewayPassword");
		// A null value or the same mask string that populateAppMeshSpecificConfigurations sends
		// out is taken to mean the password is unchanged, so the stored entry is left as it is.
		if (uiInput == null || "********************************".equals(uiInput)) {
			// don't change the password
			return;
		}
		// The key is the config id followed by "apigatewayPassword", so id "c1" gives
		// "c1apigatewayPassword". Any password already held under that key is removed first. The
		// configuration stores only the key, and only when storePassword returns true.
		String passmanKey = configId + "apigatewayPassword";
		if (passman.handleInUse(passmanKey)) {
			passman.removePassword(passmanKey);
		}
		boolean passmanLoadResult = passman.storePassword(passmanKey, uiInput);
		if (passmanLoadResult) {
			configuration.getConfiguration().put("apigatewayPassword", passmanKey);
		}
	}

	private void verifyConfiguration(IData pipeline) throws Exception {
		IDataCursor cursor = pipeline.getCursor();
		// The submitted values are converted before clearing, which would remove them, and the
		// same cursor then receives the flattened result.
		Map<String, Object> config = (Map<String, Object>) this.getAppMeshConverter().convertToObject(cursor);
		clearPipeline(pipeline);
		populateClusterSpecificConfigurations(config, cursor);
		populateAppMeshSpecificConfigurations(config, cursor);
		pipeline.getCursor().destroy();
	}

	private void getAppMeshConfiguration(IData pipeline, IDataCursor pipelineCursor) throws Exception {
		Map<String, Object> config = null;
		clearPipeline(pipeline);
		// With no stored configuration, the pipeline is left cleared and empty.
		AppMeshConfiguration appMeshConfig = AppMeshUtils.getFirstAppMeshConfiguration();
		if (appMeshConfig == null) {
			return;
		}
		config = appMeshConfig.getConfiguration();
		IDataUtil.put(pipelineCursor, ID, appMeshConfig.getId());
		populateClusterSpecificConfigurations(config, pipelineCursor);
		populateAppMeshSpecificConfigurations(config, pipelineCursor);
		List<String> namespaces = (List<String>) config.get("namespace");
		if (namespaces != null) {
			IDataUtil.put(pipelineCursor, "namespaces", namespaces.toArray());
		}
	}

	private void populateClusterSpecificConfigurations(Map<String, Object> configurations, IDataCursor cursor) {
		Map<String, Object> clusterFirstEntry = getClusterFirstEntry(configurations);
		// A missing or empty "clusters" list writes neither "name" nor "server".
		if (clusterFirstEntry == null) {
			return;
		}
		IDataUtil.put(cursor, CLUSTER_NAME, (String) clusterFirstEntry.get(CLUSTER_NAME));
		Map<String, String> clusterConfig = (Map<String, String>) clusterFirstEntry.get(CLUSTER);
		// The endpoint is read from the nested "cluster" map of the first entry and written under
		// "server".
		IDataUtil.put(cursor, CLUSTER_ENDPOINT, clusterConfig.get(CLUSTER_ENDPOINT));
	}

	private void populateAppMeshSpecificConfigurations(Map<String, Object> config, IDataCursor cursor) {
		IDataUtil.put(cursor, "apigatewayUrl", config.get("apigatewayUrl"));
		IDataUtil.put(cursor, "microgatewayRepo", config.get("microgatewayRepo"));
		IDataUtil.put(cursor, "microgatewayPort", config.get("microgatewayPort"));
		IDataUtil.put(cursor, "apigatewayUsername", config.get("apigatewayUsername"));
		// The real password is never returned; the output always carries the fixed mask, which
		// writeToPassman treats as no change.
		IDataUtil.put(cursor, "apigatewayPassword", "********************************");
	}

	private Map<String, Object> getClusterFirstEntry(Map<String, Object> config) {
		List<?> clusters = (List<?>) config.get(CLUSTERS);
		if (clusters == null || clusters.isEmpty()) {
			return null;
		}
		// Only index 0 is used, so any further clusters are ignored when reading.
		return (Map<String, Object>) clusters.get(0);// we support single cluster
	}

	/**
	 * Copies one pipeline string into the configuration map under the same key, skipping null so
	 * stored values survive omitted fields.
	 */
	private void addToConfiguration(IDataCursor pipelineCursor, AppMeshConfiguration configuration, String key) {
		String value = (String) IDataUtil.get(pipelineCursor, key);
		if (value != null) {
			configuration.getConfiguration().put(key, value);
		}
	}

	private AppMeshConverter getAppMeshConverter() {
		return (AppMeshConverter) ConfigProvider.getInstance().getBeanProvider().getBean("appMeshConverter");
	}
}

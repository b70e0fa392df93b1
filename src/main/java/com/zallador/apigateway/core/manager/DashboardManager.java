/*
 * Restores Kibana saved objects (index patterns, visualizations, dashboards and searches) from
 * JSON files under the package config path into the Kibana index. restoreDashboardObjects walks
 * one folder per object kind, listAllFiles reads each file with the tenant id substituted,
 * splitDocuments walks its "key" array, and createDocument writes each entry through a data store
 * client chosen once at class load.
 */
package com.zallador.apigateway.core.manager;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.dashboard.Dashboard;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.datastore.AnalyticsDataStoreClient;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.GatewayDataStoreClient;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.persistence.PersistenceHandlerUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DashboardManager extends BaseManager<Dashboard> {
	public static final String BEAN_NAME = "dashboardManager";

	private static final String BEAN_CONFIG_PATH = BeanConfigUtil.getInstance().getPackageConfigPath();
	private static final String VISUALIZATION_KEY = "visualization";
	private static final String DASHBOARD_KEY = "dashboard";
	private static final String SEARCHES_KEY = "search";
	private static final String INDEX_PATTERN_KEY = "index-pattern";
	private static final String BASEPATH = BEAN_CONFIG_PATH + "/resources/kibana/";
	private static final String GATEWAY = "gateway_";
	/**
	 * Resolved during class initialisation, so the bean lookups it performs must already work when
	 * this class loads.
	 */
	private static final GatewayDataStoreClient dataStoreClient = getGatewayDataStoreClient();
	private static final String KIBANA_INDEX=".kibana";
	
	TenantInfoProvider tenantInfoProvider = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider");
	
	private static PGLoggingResources logres = new PGLoggingResources(DashboardManager.class,ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	
	public DashboardManager() {
		super(NotifierType.DASHBOARD_MANAGER, GatewayEntityType.DASHBOARD);
	}
	
	@Override
	public PersistenceHandler.GatewayPersistenceHandler<String, Dashboard> getPersistenceHandler() {
		return PersistenceHandlerUtil.getPersistenceHandler(GatewayEntityType.DASHBOARD);
	}
	
	/**
	 * Folders load in this order; an exception in one stops the folders after it, and it is logged
	 * rather than thrown.
	 */
	public void restoreDashboardObjects() {
		try {
		loadObjects(INDEX_PATTERN_KEY);
		loadObjects(VISUALIZATION_KEY);
		loadObjects(DASHBOARD_KEY);
		loadObjects(SEARCHES_KEY);
		}catch (RuntimeException | IOException | JSONException e) {
			logres.logger().error("0300.9999" ,new Object[] {"Error while restoring dashboard objects "} ,e);
		}
	}
	
	private void loadObjects(String folderName) throws IOException, JSONException {
		// Files are read from a subfolder named by the store's major version, e.g.
		// .../resources/kibana/search/7 when that version is "7".
		File indexPatternFolder = new File(BASEPATH + folderName,dataStoreClient.getESMajorVersion());
		listAllFiles(indexPatternFolder,INDEX_PATTERN_KEY);
	}
	
	public void listAllFiles(File folder,String type) throws IOException, JSONException {
		StringBuilder payload = new StringBuilder();
		File[] fileList = folder.listFiles();
		// listFiles returns null when the folder is missing or not a directory, so a kind with no
		// files for this version is skipped quietly.
		if(fileList==null){
			return;
		}
		for (File fileEntry : fileList) {
			// Subdirectories are skipped, not searched.
			if (!fileEntry.isDirectory()) {
				
				try(InputStream is = new FileInputStream(fileEntry);BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is,"UTF-8"));){
				// The shared buffer is cleared so each file parses on its own.
				payload.setLength(0);
				String bufferLine ;
				while ((bufferLine = bufferedReader.readLine()) != null) {
					// insert the tenant id into the index name placeholder
					if(bufferLine.contains("gateway_{0}")) {
						bufferLine= bufferLine.replace("gateway_{0}", GATEWAY+tenantInfoProvider.getTenantId());
					}
					// Lines are joined without separators, which JSON tolerates since line breaks
					// are only whitespace between tokens.
					payload.append(bufferLine);
				}
				
				JSONObject jsonObject = new JSONObject(payload.toString());
				// Each file must hold an object with a "key" array; a missing one throws
				// JSONException and ends the whole restore.
				JSONArray dataArray = jsonObject.getJSONArray("key");
				splitDocuments(type,dataArray);
				}
			}
		}
	}
	
	private void splitDocuments(String type,JSONArray documents) throws JSONException {
		for(int i=0;i<documents.length();i++)
		{
			JSONObject document = documents.getJSONObject(i);
			if(type != null)
			{
				// Each entry must carry "_id" and "_source"; the source is stored as its JSON text
				// under that id.
				createDocument("",document.getString("_id"),document.getJSONObject("_source").toString());
			}
		}
  }
	
	private void createDocument(String type,String id,String payload) {
		// Write errors are logged per document, so one failed document does not stop the rest.
		try {
		dataStoreClient.createDocument(getKibanaIndexforTenant(), type, id,payload, false);
		}catch(Exception e) {
			logres.logger().error("0300.9999" ,new Object[] {"Error while creating kibana document - "+id} ,e);
		}
	}
	
	private static GatewayDataStoreClient getGatewayDataStoreClient() {
		  AnalyticsDataStoreClient analyticsDataStoreClient = (AnalyticsDataStoreClient) BeanConfigUtil.getInstance().getBean("analyticsDataStoreClient");
		  // The analytics client is used only when its bean exists and reports it should be used;
		  // otherwise the elasticSearchClient bean is returned.
		  if (!(analyticsDataStoreClient == null || !analyticsDataStoreClient.isUseAnalyticsDataStoreClient())) {
		      return analyticsDataStoreClient;
		  } 
		  
		  return (ElasticsearchClient) BeanConfigUtil.getInstance().getBean("elasticSearchClient");
	}
	
	private String getKibanaIndexforTenant() {
		return KIBANA_INDEX;
	}
}

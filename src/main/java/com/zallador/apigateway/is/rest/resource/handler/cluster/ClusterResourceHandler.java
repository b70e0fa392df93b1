/*
 * Serves the cluster settings resource for GET and PUT and rejects POST and DELETE. On PUT,
 * extractIgnite validates the request and turns it into an Ignite cluster Configuration. The
 * handler saves that Configuration, or removes it when no complete Ignite block was sent. Either
 * way it then pushes the Terracotta fields to the server's cluster service, the watt properties
 * and, without an external database, the Derby flag in custom_wrapper.conf. It then empties the
 * pipeline and reuses handleGetRequest, so the PUT response shows the stored state. GET returns
 * the stored Ignite settings with a pending-restart flag and the live host list, or falls back to
 * the server's Terracotta query when none is stored.
 */
package com.zallador.apigateway.is.rest.resource.handler.cluster;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.swaggerDoc.is.ClusterInfo;
import com.zallador.apigateway.core.manager.ConfigurationManager;
import com.zallador.apigateway.is.managers.ISCommonLoggingManagerImpl;
import com.zallador.apigateway.is.rest.resource.handler.IResourceHandler;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiOperation;
import com.zallador.apigateway.is.rest.swagger.annotations.ApiResponse;
import com.zallador.apigateway.is.rest.swagger.annotations.Parameter;
import com.zallador.apigateway.is.rest.swagger.annotations.Path;
import com.zallador.apigateway.is.util.CommonUtils;
import com.zallador.pg.common.FileUtil;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.exceptions.MethodNotAllowedException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheFactory;
import com.zallador.pg.pgmen.cache.CacheFactoryProvider;
import com.zallador.pg.utils.Strings;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import io.swagger.annotations.Authorization;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;

/**
 * This handler processes the HTTP GET / PUT requests to configure the settings for the cluster in API Gateway.
 */
public class ClusterResourceHandler implements IResourceHandler {

    private final static PGLoggingResources LOG_RES = new PGLoggingResources(ISCommonLoggingManagerImpl.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	/**
	 * These names serve both as field names in the request and response pipeline and as property
	 * keys in the stored Configuration, so renaming one changes the API payload and the persisted
	 * format together.
	 */
	public static final String KEY_CLUSTER_AWARE="clusterAware";
	public static final String KEY_CLUSTER_NAME="clusterName";
	public static final String KEY_ACTION_ON_STARTUP_ERROR="actionOnStartupError";
	public static final String KEY_CLUSTER_SESS_TIMEOUT="clusterSessTimeout";
	  
	/**
	 * Key of the nested Ignite document in the pipeline and of the nested map inside the stored
	 * properties.
	 */
	public static final String KEY_IGNITE="Ignite";
	public static final String KEY_DISCOVERY_PORT="discoveryPort";
	public static final String KEY_COMMUNICATION_PORT="communicationPort";
	public static final String KEY_PORT_RANGE="portRange";
	public static final String KEY_K8S_SERVICE_NAME="k8sServiceName";
	public static final String KEY_K8S_NAMESPACE="k8sNamespace";
	public static final String KEY_HOSTNAMES="hostnames";

	/**
	 * Config id under which the Ignite cluster configuration is saved, looked up by GET and
	 * deleted when Ignite is switched off.
	 */
	public static final String ID_CLUSTER_CONFIG="clusterConfig";	

	@SuppressWarnings("deprecation")
	@Path(value = "/is/cluster",
			operations = {
					@ApiOperation(httpMethod = "PUT",
					authorizations = { @Authorization(value = "Basic") },
					nickname = "updateCluster",
					value = "Updates the cluster settings in API Gateway.",
					consumes = "application/json",
					produces = "application/json",
					params = @Parameter(value = "The request payload for cluster settings in API Gateway.",
					name = "body",
					required = true,
					paramType = "body",
					dataType = "com.zallador.apigateway.api.model.swaggerDoc.is.ClusterInfo",
					addExamples = true),
					responses = {
					@ApiResponse(code = 200, response = ClusterInfo.class, message = "This status code indicates that the configured cluster settings have been successfully persisted in API Gateway."),
					@ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
					@ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
					@ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
					@ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
					@ApiResponse(code = 500, message = "This status code indicates an error occurred while persisting the cluster settings in API Gateway.")
					})
					})
	@Override
	public void handlePutRequest(final IData idata) throws Exception {
	  IDataCursor cursor = idata.getCursor();
	  // The same bean is later cast to ConfigurationManager to delete from the database, so it
	  // must be an instance of that class.
	  IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
      // Returns null when the cluster name, the Ignite block, either port, or both a complete k8s
      // pair and hostnames are missing; invalid port values throw BadRequestException here, before
      // any setting is changed.
      Configuration igniteConfig = extractIgnite(cursor);
      if (igniteConfig == null) {
        // remove all cluster settings in case a terracotta cluster was previously configured
        updateTSAConfig(idata); // nothing for ignite, remove from Terracotta
        // Removing from the manager and then deleting from the database drops both the in-memory
        // and the persisted copy.
        configurationManager.removeConfiguration(ID_CLUSTER_CONFIG);
        ((ConfigurationManager)configurationManager).deleteConfiguration(ID_CLUSTER_CONFIG); // delete from db
      } else {
        // Overwriting clusterAware in the request pipeline with false makes saveClusterSettings
        // skip the Terracotta mandatory-field checks and write watt.server.cluster.aware=false, so
        // Terracotta is disabled whenever an Ignite config is saved.
        IDataUtil.put(cursor, KEY_CLUSTER_AWARE, "false");
        updateTSAConfig(idata); // remove old Terracotta setting
        configurationManager.save(igniteConfig); // add cluster config
        CacheFactoryProvider factoryProvider = (CacheFactoryProvider)BeanConfigUtil.getInstance().getBean("cacheFactoryProvider");
        // The stored Ignite settings take effect only after a restart; this flag is what GET later
        // reports as pendingRestart.
        factoryProvider.setIgnitePendingRestart(true);
      }
      // Clearing the request fields lets handleGetRequest build the response purely from what is
      // now stored instead of echoing input.
      Service.doInvoke("pub.flow", "clearPipeline", idata);
      handleGetRequest(idata);  
	}
	
	/**
	 * Shared by both PUT branches. It applies the Terracotta settings first, then mirrors
	 * clusterAware into the Derby wrapper flag, but only when no external database is configured.
	 */
	private void updateTSAConfig(final IData pipeline) throws Exception {
	    String clusterAware = IDataUtil.getString(pipeline.getCursor(), KEY_CLUSTER_AWARE);
	    if(StringUtils.isEmpty(clusterAware)) {
	      clusterAware= "false";
	    }
	    saveClusterSettings(pipeline);
	    if (!CommonUtils.externalDBConfigured()) {
	      // parseBoolean normalises the value, e.g. "TRUE" becomes "true" while "yes" or an empty
	      // value becomes "false".
	      updateClusterDerbyWrapperConfig(String.valueOf(Boolean.parseBoolean(clusterAware)));
	    }
      } 
	
    /**
     * Reads the top-level cluster fields and the nested Ignite document from the request. It
     * builds the clusterConfig Configuration, or returns null to signal that the Ignite config
     * should be removed.
     */
    private Configuration extractIgnite(IDataCursor cursor) {
      Configuration config = null;
      String clusterAware = IDataUtil.getString(cursor, KEY_CLUSTER_AWARE);
      if(Strings.isEmpty(clusterAware)) {
        clusterAware= "false";
      }
      String clusterName = IDataUtil.getString(cursor, KEY_CLUSTER_NAME);
      // A missing cluster name means no Ignite cluster is wanted, which the caller handles as
      // removal.
      if (Strings.isEmpty(clusterName)) {
        return null;
      }
      String actionOnStartupError = IDataUtil.getString(cursor, KEY_ACTION_ON_STARTUP_ERROR);
      String clusterSessTimeout = IDataUtil.getString(cursor, KEY_CLUSTER_SESS_TIMEOUT);
      IData igniteData = IDataUtil.getIData(cursor, KEY_IGNITE);
      if (igniteData == null) {
        return null;
      }
      IDataCursor igniteCursor = igniteData.getCursor();
      String discoveryPort = IDataUtil.getString(igniteCursor, KEY_DISCOVERY_PORT);
      // Both ports are checked before the emptiness test below, so a malformed port fails the
      // request even when other missing fields would have led to removal.
      verifyIgnitePort(discoveryPort, "Discovery port");
      String communicationPort = IDataUtil.getString(igniteCursor, KEY_COMMUNICATION_PORT);
      verifyIgnitePort(communicationPort, "Communication port");
      String portRange = IDataUtil.getString(igniteCursor, KEY_PORT_RANGE);
      // Defaults to 0 when absent and is stored as an Integer, unlike the ports which stay
      // strings; e.g. "-1" and "abc" both end in the same BadRequestException.
      int portRangeNr = 0;
      if (!Strings.isEmpty(portRange)) {
        try {
          portRangeNr = Integer.valueOf(portRange);
          if (portRangeNr < 0) {
            throw new BadRequestException("Port range needs to be a non-negative number");
          }
        } catch (NumberFormatException e) {
          throw new BadRequestException("Port range needs to be a non-negative number");
        }
      }
      String k8sServiceName = IDataUtil.getString(igniteCursor, KEY_K8S_SERVICE_NAME);
      String k8sNamespace = IDataUtil.getString(igniteCursor, KEY_K8S_NAMESPACE);
      String hostnames = IDataUtil.getString(igniteCursor, KEY_HOSTNAMES);
      // Every Ignite field has been read by now, so the nested cursor can be released.
      igniteCursor.destroy();
      if (Strings.isEmpty(discoveryPort) || Strings.isEmpty(communicationPort)) {
        return null; // simply remove configuration
      }
      // Discovery needs either both k8s namespace and service name, or hostnames. E.g. namespace
      // "ns" without a service name and without hostnames returns null. The same namespace with
      // hostnames is kept, including the partial k8s values.
      if (Strings.isEmpty(k8sNamespace) || Strings.isEmpty(k8sServiceName)) {
        if (Strings.isEmpty(hostnames)) {
          return null; // simply remove configuration
        }
      }
            
      // The nested shape, with top-level fields plus an Ignite sub-map, is exactly what
      // convertConfigToIData unpacks on GET; clusterAware is stored as a string and turned into a
      // Boolean there.
      Map<String, Object> properties = new HashMap<>();
      properties.put(KEY_CLUSTER_AWARE, clusterAware);
      properties.put(KEY_CLUSTER_NAME, clusterName);
      properties.put(KEY_ACTION_ON_STARTUP_ERROR, actionOnStartupError);
      properties.put(KEY_CLUSTER_SESS_TIMEOUT, clusterSessTimeout);
      Map<String, Object> igniteProperties = new HashMap<>();
      properties.put(KEY_IGNITE, igniteProperties);
      igniteProperties.put(KEY_DISCOVERY_PORT, discoveryPort);
      igniteProperties.put(KEY_COMMUNICATION_PORT, communicationPort);
      igniteProperties.put(KEY_PORT_RANGE, portRangeNr);
      igniteProperties.put(KEY_K8S_SERVICE_NAME, k8sServiceName);
      igniteProperties.put(KEY_K8S_NAMESPACE, k8sNamespace);
      igniteProperties.put(KEY_HOSTNAMES, hostnames);
      LOG_RES.logger().debugString(() -> "extracted Ignite parameters: " + properties);
      config = new Configuration.Builder().withConfigId(ID_CLUSTER_CONFIG).withProperties(properties).build();
      
      return config;
    }
    
    /**
     * Null or empty input passes silently because emptiness is decided later by the caller; e.g.
     * "80" and "65536" are rejected while "1024" and "65535" pass.
     */
    private void verifyIgnitePort(String portString, String portName) {
      if (!StringUtils.isEmpty(portString)) {
        String message = portName + " needs to be a number in the range 1024..65535";
        try {
          int port = Integer.valueOf(portString);
          if (port < 1024 || port > 65535) {
            throw new BadRequestException(message);
          }
        } catch (NumberFormatException e) {
          throw new BadRequestException(message);
        }
      }
    }
	   
	/**
	 * Applies the Terracotta cluster settings from the pipeline. When clusterAware is true, the
	 * name, startup action, session timeout and TSA URLs are mandatory, checked in that order, so
	 * the first missing one names the error. The whole pipeline then goes to the server's
	 * setSettings service, the values are mirrored into watt properties, and the distributed cache
	 * config file is refreshed.
	 */
	public static void saveClusterSettings(final IData pipeline) throws Exception {
		
			  IDataCursor cursor = pipeline.getCursor();
			  String clusterAware = IDataUtil.getString(cursor, KEY_CLUSTER_AWARE);
			  String clusterName = IDataUtil.getString(cursor, KEY_CLUSTER_NAME);
			  String actionOnStartupError = IDataUtil.getString(cursor, KEY_ACTION_ON_STARTUP_ERROR);
			  String tsaURLs = IDataUtil.getString(cursor, "tsaURLs");
			  String clusterSessTimeout = IDataUtil.getString(cursor, KEY_CLUSTER_SESS_TIMEOUT);
			    
			  // An absent flag counts as false, which skips all mandatory-field checks.
			  if(StringUtils.isEmpty(clusterAware)) {
				clusterAware= "false";
  			  }
			    // if cluster aware then some fields are mandatory
				if (Boolean.parseBoolean(clusterAware)) {
				  if(StringUtils.isEmpty(clusterName)){
				    throw new BadRequestException("Cluster name is empty");
				  }
				  if(StringUtils.isEmpty(actionOnStartupError)){
				    throw new BadRequestException("Action on startup is empty");
				  }
				  if(StringUtils.isEmpty(clusterSessTimeout)){
				    throw new BadRequestException("Cluster session timeout is empty");
				  }
				  if(StringUtils.isEmpty(tsaURLs)){
				    throw new BadRequestException("Terracotta server array url is empty");
				  } 
				}
				// Validation above runs first, so a rejected request reaches neither the server
				// settings nor the watt properties.
				Service.doInvoke("wm.server.cluster", "setSettings", pipeline);
			    
			    HashMap<String, String> wattPropertyMap = new HashMap<>();
			    wattPropertyMap.put("watt.server.cluster.name", clusterName);
			    wattPropertyMap.put("watt.server.cluster.tsaURLs", tsaURLs);
			    wattPropertyMap.put("watt.server.cluster.SessTimeout", clusterSessTimeout);
			    wattPropertyMap.put("watt.server.cluster.action.errorOnStartup", actionOnStartupError);
			    wattPropertyMap.put("watt.server.cluster.aware", clusterAware);
			   	CommonUtils.setWattSettings(wattPropertyMap);
			    CommonUtils.updateDistributedCacheConfigFile();
      }

  /**
   * Keeps a -Dtest.cluster.withDerby flag in custom_wrapper.conf in step with clusterAware. The
   * file path is taken two levels above java.io.tmpdir, e.g. /opt/x/temp gives
   * /opt/x/temp/../../configuration/custom_wrapper.conf. If the flag is absent a new line is
   * appended; otherwise the file is rewritten with the value replaced.
   */
  @SuppressWarnings({ "resource", "unused" })
  public void updateClusterDerbyWrapperConfig(String clusterAware) throws Exception {
    LOG_RES.logger().debugString("Updating cluster derby configuration in custom_wrapper.conf file");
    String configDirectory = System.getProperty("java.io.tmpdir");
    String derbyArgsPropertyTemplate = "wrapper.java.additional.420=";
    String derbyValuePropertyTemplate = "-Dtest.cluster.withDerby=";

    if (StringUtils.isEmpty(configDirectory)) {
       throw new Exception("Error while updating the derby configuration in the custom_wrapper.conf file");
    }
    String customWrapperFile = configDirectory + File.separator + ".." + File.separator + ".." + File.separator + "configuration"
             + File.separator + "custom_wrapper.conf";

    BufferedWriter bw = null;
    FileWriter fw = null;
    try {
        File file = new File(customWrapperFile);
        // The file is never created here; a missing file ends the update with an exception.
        if (!file.exists()) {           
          throw new Exception("Error while updating the derby configuration in the custom_wrapper.conf file");
        }
        // E.g. clusterAware "true" gives
        // "wrapper.java.additional.420=-Dtest.cluster.withDerby=true".
        String derbyProperty = derbyArgsPropertyTemplate + derbyValuePropertyTemplate + clusterAware;
        String wrapperConfContent = FileUtil.getFileContent(customWrapperFile, LOG_RES.logger());
        // The test looks for the flag itself, not the whole property, so a flag set under any
        // wrapper.java.additional index is updated in place rather than appended again.
        if (!wrapperConfContent.contains(derbyValuePropertyTemplate)) {
          // Opened in append mode so the existing wrapper settings stay untouched.
          fw = new FileWriter(file.getAbsoluteFile(), true);
          bw = new BufferedWriter(fw);
          bw.write(System.lineSeparator() + derbyProperty);
        } else {
          try (BufferedReader bufferedReader = new BufferedReader(new FileReader(customWrapperFile))) {
              String line;
              StringBuilder stringBuilder = new StringBuilder();
              line = bufferedReader.readLine();

              boolean updated = false;
              while (line != null) {
                  // Lines without the flag are copied unchanged; a flag line whose value differs
                  // is rewritten below.
                  if (line.trim().contains(derbyValuePropertyTemplate)) {
                      if (!line.trim().equals(derbyProperty)) {
                          // Everything after the last '=' is replaced, e.g. "...withDerby=false"
                          // with clusterAware "true" becomes "...withDerby=true".
                          int lastIndexOfEqualTo = line.lastIndexOf('=');
                          if (lastIndexOfEqualTo > 0) {
                              StringBuilder sb = new StringBuilder(line);
                              sb.delete(lastIndexOfEqualTo + 1, sb.length());
                              sb.append(clusterAware);
                              stringBuilder.append(sb.toString()).append(System.lineSeparator());
                          }
                          updated = true;
                      }
                  } else {
                      stringBuilder.append(line).append(System.lineSeparator());
                  }
                  line = bufferedReader.readLine();
              }

              // The file is rewritten only when a flag value actually changed.
              if (updated) {
                  // Opened without append so the rebuilt content replaces the whole file.
                  fw = new FileWriter(file.getAbsoluteFile(), false);
                  bw = new BufferedWriter(fw);
                  bw.write(stringBuilder.toString());
              }
          }
        }
    } finally {
      // Closing the BufferedWriter flushes the buffered text; without it the appended or rewritten
      // content could be lost.
      if (bw != null) {
       bw.close();  
      }
      if (fw != null) {
        fw.close();
      }
    }
  }
  
  @SuppressWarnings("deprecation")
  @Path(value = "/is/cluster",
          operations = {
                  @ApiOperation(httpMethod = "GET",
                  authorizations = { @Authorization(value = "Basic") },
                  nickname = "getClusterSetting",
                  value = "Retrieves the configured cluster settings from API Gateway.",
                  produces = "application/json",
                    responses = {
                    @ApiResponse(code = 200, response = ClusterInfo.class, addExamples = true, message = "This status code indicates that the cluster setting has been successfully retrieved from API Gateway."),
                    @ApiResponse(code = 400, message = "This status code indicates invalid request or bad input."),
                    @ApiResponse(code = 401, message = "This status code indicates that either user didn't provide right credentials or user doesn't have required privileges to access this API."),
                    @ApiResponse(code = 404, message = "This status code indicates that the requested resource is not found."),
                    @ApiResponse(code = 405, message = "This status code indicates that the requested HTTP method is not supported for the resource."),
                    @ApiResponse(code = 500, message = "This status code indicates an error occurred while fetching the configured cluster settings from API Gateway.")
                    })
                    })
	@Override
	public void handleGetRequest(IData pipeline) throws Exception {
	  IConfigurationManager configurationManager = (IConfigurationManager) ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
	  // A null result means no Ignite cluster is configured.
	  Configuration igniteConfiguration = configurationManager.getConfiguration(ID_CLUSTER_CONFIG);
	  if (igniteConfiguration == null) { // fall back to terracotta
	    // Fallback case: the server's query service fills the pipeline with the Terracotta cluster
	    // settings.
	    Service.doInvoke("wm.server.query", "getClusterSettings", pipeline);
	  } else {
	    convertConfigToIData(igniteConfiguration, pipeline);
        // The flag is true once handlePutRequest has saved an Ignite config; nothing in this class
        // sets it back to false.
        boolean pendingRestart = obtainPendingRestart();
	    IDataUtil.put(pipeline.getCursor(), "pendingRestart", pendingRestart);
	    CacheFactoryProvider factoryProvider = (CacheFactoryProvider)ConfigProvider.getInstance().getBeanProvider().getBean("cacheFactoryProvider");
	    CacheFactory cacheFactory = factoryProvider.getCacheFactory();
	    // The live node list comes from the cache factory; when it is null the response simply has
	    // no hosts field.
	    List<Map<String, String>> hosts = cacheFactory.getClusterHosts();
	    if (hosts != null) {
          convertHostsToIData(hosts, pipeline);
	    }
	  }
	}

    /**
     * Reverses the shape built by extractIgnite: the Ignite sub-map becomes a nested document and
     * the other properties are copied to the top level. The cast assumes the Ignite value is a
     * map, as extractIgnite stores it.
     */
    private void convertConfigToIData(Configuration igniteConfiguration, IData pipeline) {
      IDataCursor cursor = pipeline.getCursor();
      Map<String, Object> properties = igniteConfiguration.getProperties();
      for(Entry<String, Object> entry: properties.entrySet()) {
        if (KEY_IGNITE.equals(entry.getKey())) {
          Map<String, Object> igniteProperties = (Map)entry.getValue();
          IData igniteIdata = IDataFactory.create();
          IDataCursor igniteCursor = igniteIdata.getCursor();
          for(Entry<String, Object> igniteEntry : igniteProperties.entrySet()) {
            IDataUtil.put(igniteCursor, igniteEntry.getKey(), igniteEntry.getValue());
          }
          igniteCursor.destroy();
          IDataUtil.put(cursor, KEY_IGNITE, igniteIdata);
        } else {
          String key = entry.getKey();
          Object value = entry.getValue();
          // The stored string turns into a Boolean for the response, e.g. "false" becomes
          // Boolean.FALSE; other values, such as the Integer port range, are copied as stored.
          if (KEY_CLUSTER_AWARE.equals(key) && (value instanceof String)) {
            value = Boolean.valueOf((String)value); 
          }
          IDataUtil.put(cursor, key, value);
        }
      }
      cursor.destroy();
    }

    /**
     * Turns each host map into one document of a "hosts" array in the same order; an empty list
     * gives an empty array.
     */
    private void convertHostsToIData(List<Map<String, String>> hosts , IData pipeline) {
      IData[] hostsIdata = new IData[hosts.size()];
      int i = 0;
      for (Map<String, String> nodeProperties: hosts) {
        hostsIdata[i] = IDataFactory.create();
        IDataCursor nodeCursor = hostsIdata[i].getCursor();
        for (Entry<String, String> entry: nodeProperties.entrySet()) {
          IDataUtil.put(nodeCursor, entry.getKey(), entry.getValue());
        }
        nodeCursor.destroy();
        i++;
      }
      IDataUtil.put(pipeline.getCursor(), "hosts", hostsIdata);
    }

	/**
	 * Helper function to check whether cluster cache shall be restarted or not.
	 */
	private boolean obtainPendingRestart() {
      // Reads the flag set by handlePutRequest on the cacheFactoryProvider bean.
      CacheFactoryProvider factoryProvider = (CacheFactoryProvider)BeanConfigUtil.getInstance().getBean("cacheFactoryProvider");
	  return factoryProvider.isIgnitePendingRestart();
	} 
  
	@Override
	public void handlePostRequest(IData idata) throws Exception {
		// POST is not supported; the exception carries the handler and method name.
		throw new MethodNotAllowedException("ClusterResourceHandler.handlePostRequest");
	}

	@Override
	public int handleDeleteRequest(IData idata) throws Exception {	
		// DELETE is not supported; Ignite settings are removed through a PUT without a complete
		// Ignite block instead.
		throw new MethodNotAllowedException("ClusterResourceHandler.handleDeleteRequest");
	}
}

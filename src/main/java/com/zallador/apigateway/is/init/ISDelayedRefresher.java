/*
 * Runs deferred gateway startup work once the server reports it is running. refresh() resolves the
 * data store client and then calls run(), either directly for a mock server or on a new
 * ServerThread; the dashboard methods rely on that client field, so refresh() must come before
 * run(). run() first polls until the server is running, then sets the HTTP transport listener,
 * activates global policies, prunes microgateway registrations, deploys APIs and creates
 * introspection endpoints for external auth servers, and only then sets the refresh-done flag.
 * After that it waits up to five minutes for Kibana to report healthy and, if it does, copies
 * custom dashboards into the .kibana index through Kibana's saved-object export and import.
 */
package com.zallador.apigateway.is.init;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.dashboard.Dashboard;
import com.zallador.apigateway.api.model.microgateway.IMicroGatewayRegistrationManager;
import com.zallador.apigateway.api.model.microgateway.MicroGatewayRegistrationInfo;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.core.datastore.DataStoreSearchResult;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.core.init.DelayedRefresher;
import com.zallador.apigateway.core.init.ServerBean;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.APIManager;
import com.zallador.apigateway.core.manager.AliasManager;
import com.zallador.apigateway.core.manager.PolicyManager;
import com.zallador.apigateway.is.ResourceType;
import com.zallador.apigateway.is.rest.resource.handler.RestResourceHandlerFactory;
import com.zallador.apigateway.is.rest.resource.handler.dashboard.DashboardResourceHandler;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthResult;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthUtils;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.KibanaHealth;
import com.zallador.apigateway.is.rest.resource.handler.microgateway.MicroGatewayAccessCheck;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.apigateway.persistence.query.GatewayQuery;
import com.zallador.pg.axis2.transports.PGHTTPTransportListener;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.endpoints.DelegatorEndpoint;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.proxy.ProxyCleanup;
import com.zallador.pg.response.EndpointResponse;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.HTTPRootWebServicesHandler;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.synapse.endpoints.EndpointDefinition;

/*
 * Performs deferred startup work on a separate thread once the server is running.
 */
public class ISDelayedRefresher implements DelayedRefresher, java.lang.Runnable{

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISDelayedRefresher.class, ILoggerProvider.LoggingFacility.GATEWAY_IS);

	/**
	 * Sleep interval for both wait loops in run(); setNapMillis replaces zero or negative input
	 * with 1000.
	 */
	private long napMillis;
	
	/**
	 * Thread that executes run(), kept so shutdown() can interrupt it.
	 */
	private Thread thisThread;

	/**
	 * Set to true only after the startup steps finish, before the Kibana wait, so isRefreshDone()
	 * does not depend on Kibana being up.
	 */
	private boolean refreshDone = false;

	private final static String INDEX_PREFIX = "gateway_";

	/**
	 * Assigned in refresh() and read by every dashboard-transformation method.
	 */
	private ElasticsearchClient dataStoreClient;

	public void setNapMillis(long inMillis) {
		napMillis = inMillis > 0 ? inMillis : 1000;
	}
	
	public void refresh() {

		dataStoreClient = (ElasticsearchClient) BeanConfigUtil.getInstance()
				.getBean("elasticSearchClient");

		ServerBean serverBean = (ServerBean) BeanConfigUtil.getInstance().getBean("serverBean");

		// A mock server runs the work inline and blocks the caller; otherwise the work runs on its
		// own server thread.
		if (serverBean.isMock()) {
			// junit test :
			run();
		} else {
			new ServerThread(this).start();
		}
	}

	@Override
	public void run() {
		try {
			thisThread = Thread.currentThread();
			LOG_RES.logger().debugString(String.valueOf(Thread.currentThread().getId()));
			ServerBean serverBean = (ServerBean) BeanConfigUtil.getInstance().getBean("serverBean");
			// Sleeps at least once before each check, so the first check of isRunning() comes one
			// nap after start.
			do {
				try {
					Thread.sleep(napMillis);
				}
				catch (InterruptedException ie) {
					LOG_RES.logger().debugString(ie.getMessage());
				}
				LOG_RES.logger().debugString(() -> "Nap ended after " + napMillis + " millis");
			} while (!serverBean.isRunning());
			// The API manager bean is fetched before Server.waitForStartup(), but delayedDeploy()
			// only runs after the listener, global policies and microgateway cleanup are done.
			APIManager mgr = (APIManager) BeanConfigUtil.getInstance().getBean("apiManager");
			Server.waitForStartup();

			HTTPRootWebServicesHandler.setHTTPTransportListener(new PGHTTPTransportListener());
			initializeGlobalPolicy();
			refreshMicrogatewayEntries();
			
			mgr.delayedDeploy();
			
			updateExternalAuthServersInIS();
			
			// Set before the Kibana wait, so isRefreshDone() can return true while dashboards are
			// still untouched.
			refreshDone = true;
			
			KibanaHealth kh = new KibanaHealth();
			boolean isKibanaLoaded = false;
			// Caps the Kibana wait. The loop runs timeToWait / napMillis times, e.g. 300000 / 1000
			// = 300 checks one second apart; with napMillis 7000 it runs 42 checks.
			int timeToWait = 300_000;
			for(int i=1; i<=(timeToWait / napMillis); i++) {
				try {
					Thread.sleep(napMillis);
					HealthResult khResult = kh.checkHealth();
					if(khResult.isSuccess()) {
						isKibanaLoaded = true;
						break;
					}
				}
				catch (InterruptedException ie) {
					LOG_RES.logger().debugString(ie.getMessage());
					Thread.currentThread().interrupt();
					return;
				}
				LOG_RES.logger().debugString(()-> "Kibana is not started yet. Will check the kibana health after "
						+ napMillis + " millis");
			}
			if(!isKibanaLoaded) {
				// Reports the time actually waited, e.g. 42 * 7000 / 1000 = 294 seconds when
				// napMillis is 7000.
				LOG_RES.logger().debugString(()-> "Kibana is not started after " +
		                (timeToWait / napMillis) * napMillis / 1000L + " seconds");
				return;
			}
			TenantInfoProvider tenantInfoProvider = (TenantInfoProvider) BeanConfigUtil.getInstance()
						.getBean("tenantInfoProvider");
			transformCustomDashboards(tenantInfoProvider.getTenantId());
			
			LOG_RES.logger().info("0150.0021");
		} catch (Throwable e) {
			LOG_RES.logger().error("0150.0020", e);
		}
	}

	/**
	 * Migrates custom dashboards from the tenant's gateway dashboard index into Kibana. It returns
	 * early if no source index exists, if the done-marker is present, or if there are no custom
	 * dashboards. A failure during create, export or import propagates, so the status update at
	 * the end is skipped.
	 */
	private void transformCustomDashboards(String tenantId) throws Exception {
		// For tenant "default" this is "gateway_default_dashboard"; indices named with the "_7"
		// suffix prefix are preferred over it.
		String oldDashboardIndex = INDEX_PREFIX + tenantId + "_dashboard";
		// listing all dashboard indices to know the index holding all the custom dashboards
		List<String> dashboardIndices = dataStoreClient.listAllIndices().stream()
				.filter(x->x.startsWith(oldDashboardIndex+"_7")).collect(Collectors.toList());
		if(dashboardIndices.isEmpty() && !dataStoreClient.indexExists(oldDashboardIndex)) {
			return;
		}
		// Transformation should be done only once
		if(customDashboardTransformationDone(tenantId)) {
			return;
		}

		//get all ids of custom dashboards
		String dashboardIndex = dashboardIndices.isEmpty() ? oldDashboardIndex : dashboardIndices.get(0);
		List<String> dashboardList = getCustomDashboards(dashboardIndex);
		if(CollectionUtils.isEmpty(dashboardList)) {
			return;
		}

		ObjectMapper mapper = new ObjectMapper();
		ArrayNode arrayNode = mapper.createArrayNode();
		// creating new custom dashboards in .kibana index
		for (String dashboardId : dashboardList) {
			String payload = dataStoreClient
					.getDocument(new String[] { dashboardIndex, "_source", dashboardId });
			// Drops the leading "{" of the stored source and prepends a namespaces field, e.g.
			// {"title":"x"} becomes {"namespaces":["default"],"title":"x"}; the payload must start
			// with "{".
			payload = "{\"namespaces\":[\"" + "default" + "\"]," + payload.substring(1);
			// create new dashboard document
			createDocument(dashboardId, payload);
			ObjectNode eachItem = mapper.createObjectNode();
			eachItem.put("type", "dashboard");
			// Export needs the bare saved-object id, e.g. "dashboard:abc" becomes "abc"; only the
			// second ":"-separated part is kept, so "a:b:c" gives "b".
			eachItem.put("id", dashboardId.contains(":") ? dashboardId.split(":")[1] : dashboardId);
			arrayNode.add(eachItem);
		}
		ObjectNode node = mapper.createObjectNode();
		node.set("objects", arrayNode);
		// Asks the export to include objects referenced by the dashboards, such as visualizations.
		node.put("includeReferencesDeep", true);

		// export and import all custom dashboards with updated namespace
		byte[] exportedData = exportCustomDashboards(node);
		importCustomDashboards(exportedData);

		// This runs only once the import call returns with HTTP status 200.
		updateCustomDashboardTransformationStatus(tenantId);
	}

	/**
	 * Returns ids of dashboard documents in the given index that are not default dashboards. The
	 * search matches type "dashboard" and asks for at most 1000 hits. A key is compared by its
	 * part after the first ":", but the full key is returned, since getDocument and createDocument
	 * use it.
	 */
	private List<String> getCustomDashboards(String dashboardIndex) throws IOException {
		GatewayQuery.RegexQuery<Dashboard> regexQuery = new GatewayQuery.RegexQuery<>();

		GatewayQuery.KeyValueQuery.KeyValueQueryBuilder query = ((GatewayQuery.KeyValueQuery.KeyValueQueryBuilder) new GatewayQuery.KeyValueQuery.KeyValueQueryBuilder(regexQuery).withKey("type")).withValue("dashboard");

		GatewayQuery.RootQuery<Dashboard> rootQuery = new GatewayQuery.RootQuery.RootQueryBuilder().withQuery(query.build()).withSize(1000).build();
		DataStoreSearchResult<Dashboard> dashboardData = dataStoreClient.searchDocuments(dashboardIndex, "", rootQuery, -1L, 1000,
				Dashboard.class);

		RestResourceHandlerFactory factory = (RestResourceHandlerFactory) BeanConfigUtil.getInstance()
				.getBean("restResourceHandlerFactory");
		DashboardResourceHandler resourceHandler = (DashboardResourceHandler) factory
				.getResourceHandler(ResourceType.DASHBOARD);
		List<String> defaultDashboardIds = resourceHandler.getDefaultDashboards();
		List<String> dashboardList = new ArrayList<>();
		dashboardData.getEntityIDMap().keySet().forEach(key -> {
			if(!defaultDashboardIds.contains((key.contains(":") ? key.split(":")[1] : key))) {
				dashboardList.add(key);
			}
		});
		return dashboardList;
	}

	private void createDocument(String id, String payload) throws Exception {
		try {
			// Data type - Kibana
			dataStoreClient.createDocument(".kibana", "", id, payload, false);
		} catch (Exception e) {
			// Logs the failing id and rethrows, so one bad document stops the whole
			// transformation.
			LOG_RES.logger().error("0300.9999",
					new Object[] { "Error while creating kibana document - " + id }, e);
			throw e;

		}
	}

	private void importCustomDashboards(byte[] exportedData) throws UnsupportedEncodingException {
		String kibanaUrl = HealthUtils.getKibanaUrl();
		// overwrite=true lets the import replace saved objects that already exist with the same
		// ids.
		String url = kibanaUrl + "/api/saved_objects/_import?" + "overwrite=true";

		Map<String, String> httpHeaders = new HashMap<>();
		// Kibana's saved-object API rejects requests without the kbn-xsrf header.
		httpHeaders.put("kbn-xsrf", "true");
		httpHeaders.put("Accept", "application/json");

		BaseEndpoint targetEndpoint = new DelegatorEndpoint();
		targetEndpoint.setHttpMethod(MethodType.POST);
		EndpointDefinition definition = new EndpointDefinition();
		definition.setAddress(url);
		targetEndpoint.setDefinition(definition);
		ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance()
				.getBean("serverManager");

		// Posts the exported bytes through the server manager; "file" and "response.ndjson" are
		// passed as the request's part name and file name arguments.
		EndpointResponse apiImportResponse = serverManager.invokeEndpoint(targetEndpoint, exportedData, null, null,
				httpHeaders, "file", null, null, "response.ndjson");
		if (apiImportResponse.getStatus() == 200) {
			LOG_RES.logger().debugString(()-> "Successfully imported the custom dashboards");
		} else {
			LOG_RES.logger().debugString(()-> "Unable to import the custom dashboards");
		}
		// The response body is decoded and logged whatever the status, so a failed import leaves
		// Kibana's error details in the log.
		String responseData = new String(apiImportResponse.getResponseData(), BaseUtils.getAPIGatewayCharsetEncoding());
		LOG_RES.logger().infoString((ILogger.LazyDebugString) ()-> responseData);
		// Throwing here skips updateCustomDashboardTransformationStatus in the caller.
		if (apiImportResponse.getStatus() != 200) {
			throw new IllegalStateException("Unable to import the custom dashboards");
		}

	}

	/**
	 * Calls Kibana's _export endpoint through the Integration Server pub.client:http service. It
	 * sends the request node as a JSON string body with loadAs "bytes" and returns body/bytes from
	 * the service output, which are the NDJSON that importCustomDashboards posts back.
	 */
	private byte[] exportCustomDashboards(ObjectNode node) throws Exception {
		String kibanaUrl = HealthUtils.getKibanaUrl();
		String url = kibanaUrl + "/api/saved_objects/_export";
		Map<String, String> httpHeaders = new HashMap<>();
		httpHeaders.put("kbn-xsrf", "true");
		httpHeaders.put("Content-Type", "application/json");
		IData input = IDataFactory.create();
		IDataCursor idc = input.getCursor();
		idc.insertAfter("url", url);
		idc.insertAfter("method", "post");
		idc.insertAfter("data", new IDataMap("string",
				node.toPrettyString()).getIData());
		idc.insertAfter("headers", new IDataMap(httpHeaders).getIData());
		idc.insertAfter("loadAs", "bytes");

		IData result = Service.doInvoke("pub.client", "http", input);

		IDataCursor resultCursor = result.getCursor();
        return (byte[]) IDataUtil.get(IDataUtil.getIData(resultCursor, "body").getCursor(), "bytes");
	}

	/**
	 * Checks for a marker document with id customDashboardTransformation in an index such as
	 * "gateway_default_internalsettings".
	 */
	private boolean customDashboardTransformationDone(String tenantId) throws IOException {
		return dataStoreClient.documentExists(
				INDEX_PREFIX + tenantId + "_" + "internalSettings".toLowerCase(),
				"_doc", "customDashboardTransformation");
	}

	/**
	 * Writes {"status":"processed"} with id customDashboardTransformation; the final true argument
	 * is passed to updateDocument unchanged.
	 */
	public void updateCustomDashboardTransformationStatus(String tenantId) throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String,String> customDashboardTransformationStatus = new HashMap<>();
		customDashboardTransformationStatus.put("status","processed");
		dataStoreClient.updateDocument(
				INDEX_PREFIX + tenantId,
				"internalSettings".toLowerCase(),
				"customDashboardTransformation",
				objectMapper.writeValueAsString(customDashboardTransformationStatus),true);
		LOG_RES.logger().debugString(()-> "Custom dashboard transformation completed");

	}
	
	@Override
	public boolean isRefreshDone() {		
		return refreshDone;
	}

	/**
	 * Deletes registrations whose active base URL fails the access check, then reloads the
	 * remaining ones and starts the proxy cleanup thread. Any exception is logged only at debug
	 * level and also skips the later steps, including the cleanup thread.
	 */
	private void refreshMicrogatewayEntries() {
		LOG_RES.logger().debugString("refreshMicrogatewayEntries");
		try {
			IMicroGatewayRegistrationManager mgr = (IMicroGatewayRegistrationManager) 
					ConfigProvider.getInstance().getBeanProvider().getBean("microGatewayRegistrationManager");

			MicroGatewayAccessCheck mac = new MicroGatewayAccessCheck();
			List<MicroGatewayRegistrationInfo> toBeRemovedMGs = new ArrayList<>();
			List<MicroGatewayRegistrationInfo> registeredMGs = mgr.getAllMicroGatewayRegistrationInfoObjects();
			for(MicroGatewayRegistrationInfo registeredMG : registeredMGs) {
				// A non-null result from checkAccessible counts as unreachable.
				if(mac.checkAccessible(registeredMG.getActiveMicrogatewayBaseURL()) != null) {
					toBeRemovedMGs.add(registeredMG);
				}
			}
			
			// Removals happen in a second loop, so the list being iterated above is not changed
			// mid-loop.
			for(MicroGatewayRegistrationInfo toBeRemovedMG : toBeRemovedMGs) {
				LOG_RES.logger().debugString(()->"refreshMicrogatewayEntries: remove " + toBeRemovedMG);
				mgr.deleteMicroGatewayRegistration(toBeRemovedMG);
			}
			
			mgr.refreshMicroGatewayRegistrationInfos();
			ProxyCleanup.startCleanupThread();
		} catch (Exception e) {
			LOG_RES.logger().debugString(()->"refreshMicrogatewayEntries: exception: " + e);
		}
	}
	
	public void shutdown() {
		// thisThread is assigned only once run() has started. The interrupt cuts short the current
		// sleep; the startup wait loop carries on, while the Kibana wait loop ends the run.
		thisThread.interrupt();
	}
	
	/**
	 * Creates an OAuth2 introspection endpoint for each auth server alias treated as external. An
	 * outer catch covers setup and the alias query, and an inner catch logs per alias so one
	 * failure does not stop the rest.
	 */
	public void updateExternalAuthServersInIS() {
		try {
			// Alias lookup and endpoint creation run under a temporary privileged user when the
			// thread has no current user.
			if(InvokeState.getCurrentUser() == null) {
				InvokeState.setCurrentUser(UMCUtil.createTemporaryPrevilegedUser(""));
			}
		
			AliasManager aliasManager = (AliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
			IOAuth2Manager oAuth2Manager = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");

			for(Alias alias : aliasManager.getAllByQuery(GatewayQueryHelper.buildGetAllQuery())) {
				try {
					if(alias.getType() == AliasType.authServerAlias) {
						AuthServerAlias authServer = (AuthServerAlias)alias;
						// Matches aliases with no type unless named "local", and aliases typed
						// EXTERNAL; aliases with any other type are skipped.
						if((authServer.getAuthServerType() == null && !authServer.getName().equals("local"))
								|| ((authServer.getAuthServerType() != null) 
										&& (authServer.getAuthServerType() == AuthServerAlias.AuthServerType.EXTERNAL))){
							oAuth2Manager.createIntrospectionEndpoint(authServer);
						}
					}
				} catch (Exception ex) {
					LOG_RES.logger().error("0004.0046", new Object [] {ISDelayedRefresher.class.getSimpleName(), ex.getMessage() }, ex);
				}
			}
			
		} catch (Exception ex) {
			LOG_RES.logger().error("0004.0046", new Object [] {ISDelayedRefresher.class.getSimpleName(), ex.getMessage() }, ex);
		}
	}
	
	/**
	 * Does nothing when isActive is false. Otherwise it creates the runtime policy first if none
	 * exists for the id, because activation works on it, then activates it; errors are logged and
	 * not rethrown.
	 */
	private static void activateGlobalPolicy(PolicyManager policyManager, Policy policy, boolean isActive) {
		LOG_RES.logger().debugString(LOG_RES.getLocalizedMessage("0002.8887", new Object[] { "********* Initializing global Policy -" + policy.getId() + "[" + policy.getNames() + "]" }));
		if (isActive) {
			try {
				if (policyManager.getRuntimePolicyManager().getRuntimePolicy(policy.getId()) == null) {
					policyManager.createRuntimePolicy(policy, false, false, false);
				}
				policyManager.activateGlobalPolicy(policy, isActive, false);
			} catch (Exception e) {
				LOG_RES.logger().error("0003.0064", e);
				LOG_RES.logger().debugStackTrace(LOG_RES.getLocalizedMessage("0003.0064"), e);
			}
		}
	}

	public void initializeGlobalPolicy() {
		PolicyManager policyManager = (PolicyManager) BeanConfigUtil.getInstance().getBean("policyManager");
		
		Map<String, Object> globalPolicyFilter = new HashMap<>();
		globalPolicyFilter.put("policyScope", "global");
		// The map filter selects candidates by policyScope; the loop below re-checks scope and
		// active state on each result.
		java.util.Collection< Policy > globalPolicies = policyManager.getPoliciesBasedOnRegex(null, globalPolicyFilter, 0, -1);

        for (Policy policy : globalPolicies) {
            if (PolicyScope.GLOBAL.equals(policy.getPolicyScope()) && policy.isActive()) {
                activateGlobalPolicy(policyManager, policy, policy.isActive());
            }
        }
	}
}

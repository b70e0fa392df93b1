/*
 * Runs once at startup on a background thread that waits for Integration Server to finish
 * starting. It copies each stored URL alias that the manager accepts into an Integration Server
 * package, then runs a one-time gateway endpoint setup. A status document in Elasticsearch guards
 * that setup: if the document exists nothing more happens. Otherwise a default gateway endpoint
 * alias is created, every alias lacking an API id gets a fixed id while access checks are off, and
 * the status document is written.
 */
package com.zallador.apigateway.is.init.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.administration.URLAliasSettings;
import com.zallador.apigateway.core.datastore.ElasticsearchClient;
import com.zallador.apigateway.core.init.Initializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.manager.URLAliasesManager;
import com.zallador.apigateway.is.util.UMCUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * It initializes the URL aliases to be migrated or created
 */
public class URLAliasesIntializer implements Initializer {

	/**
	 * Each port entry has the form port#urlPath.
	 */
	private static final String PORT_MAP_SEPERATOR = "#";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(UMCInitializer.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	private static final PGLogger LOGGER = LOG_RES.logger();

	/**
	 * Resolved once from the bean container when the class loads; the methods below look up the
	 * same bean again.
	 */
	private static URLAliasesManager aliasManager = (URLAliasesManager) BeanConfigUtil.getInstance()
			.getBean("urlAliasesManager");

	@Autowired
	private ElasticsearchClient elasticsearchClient;

	@Autowired
	private TenantInfoProvider tenantInfoProvider;

	/*
	 * defines the index format
	 */
	private static final String ES_GATEWAY_INDEX_FORMAT = "gateway_{0}";

	/**
	 * Set at the start of gatewayEndpointInitializer; the status check and status update read
	 * them, so those must run after it.
	 */
	private String gatewayIndexName;

	private String internalSettings;

	/* Document id holding the status of creating the default gateway endpoint */
	private static final String GATEWAY_ENDPOINT_SETUP_STATUS = "gatewayEndpointSetupStatus";

	@Override
	public void initialize() throws RuntimeException {

		// The work runs on its own thread so initialize returns at once; any exception is logged
		// here and never reaches the caller.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Server.waitForStartup();
				try {
					List<URLAliasSettings> aliases = aliasManager.getAll();
					if (aliases != null) {
						syncAPIGatewayDatastoreToIS(aliases);
					}
					// Runs even when getAll returned null, so endpoint setup does not depend on
					// any aliases existing.
					gatewayEndpointInitializer();
				} catch (Exception e) {
					LOG_RES.logger().error("0003.0067", e);
				}
			}
		}).start();

	}

	private void gatewayEndpointInitializer() throws RuntimeException {
		try {
			// For tenant id t1 the index is gateway_t1, and the status lookup uses
			// gateway_t1_internalsettings.
			gatewayIndexName = MessageFormat.format(ES_GATEWAY_INDEX_FORMAT, tenantInfoProvider.getTenantId());
			internalSettings = "internalSettings".toLowerCase();
			if (gatewayEndpointSetupDone()) {
				LOGGER.infoString("URL Alias Initializer : Gateway endpoint setup is already done");
				return;
			}

			URLAliasesManager urlAliasesManager = (URLAliasesManager) BeanConfigUtil.getInstance()
					.getBean("urlAliasesManager");

			LOGGER.infoString("URL Alias Initializer : creating the default gateway endpoint");
			URLAliasSettings newUrlAlias = new URLAliasSettings();
			newUrlAlias.setId("DEFAULT_GATEWAY_ENDPOINT");
			newUrlAlias.setAlias("DEFAULT_GATEWAY_ENDPOINT");
			newUrlAlias.setUrlPath("${defaultPrefix}/${apiName}/${apiVersion}");
			newUrlAlias.setAssociation("1");
			newUrlAlias.setPkg("WmAPIGateway");
			newUrlAlias.setPortList(Collections.emptyList());
			newUrlAlias.setApiId("DEFAULT_GATEWAY_ENDPOINT_API_ID");
			try{
				// Any failure here is treated as the alias already existing, so setup goes on
				// instead of stopping.
				urlAliasesManager.create(newUrlAlias);
				LOGGER.infoString("URL Alias Initializer : created default gateway endpoint");
			}
			catch(Exception e){
				LOGGER.infoString("URL Alias Initializer : default gateway endpoint has been created already");
			}

			/*
			 * Initialize APIID for previous existing Endpoint URLAliases
			 */
			invokeStatusCheckAccess(false);// disable Check Access
			// Only aliases with a null API id are changed, so running this again leaves already
			// migrated aliases as they are.
			for (URLAliasSettings urlAliasToMigrate : urlAliasesManager.getAll().stream()
					.filter(urlAlias -> urlAlias.getApiId() == null).collect(Collectors.toList())) {
				LOGGER.infoString(
						"URL Alias Initializer : initializing API ID for url alias " + urlAliasToMigrate.getAlias());
				urlAliasToMigrate.setApiId("URL_ALIAS_API_ID");
				urlAliasesManager.update(urlAliasToMigrate);
			}
			invokeStatusCheckAccess(true);// enable Check Access

			// Written last, so an earlier failure leaves the status absent and the whole setup
			// runs again on the next start.
			updateGatewayEndpointSetupStatus();
		} catch (Exception e) {
			LOGGER.errorStackTrace(e.getMessage(), e);
			// The rethrown exception keeps only the message; the full stack trace is logged just
			// above.
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * On a thread with no invoke state, such as the startup thread, a new state is created with a
	 * temporary privileged user and the flag applied; otherwise only the flag on the existing
	 * state changes.
	 */
	public void invokeStatusCheckAccess(boolean checkAccessValue) throws Exception {
		InvokeState is = InvokeState.getCurrentState();
		if (is == null) {
			User user = UMCUtil.createTemporaryPrevilegedUser("");
			is = new InvokeState();
			is.setCheckAccess(checkAccessValue);
			com.wm.app.b2b.server.InvokeState.create();
			com.wm.app.b2b.server.InvokeState.setCurrentState(is);
			com.wm.app.b2b.server.InvokeState.setCurrentUser(user);
		} else {
			is.setCheckAccess(checkAccessValue);
		}
	}

	/*
	 * Checks in elasticSearch whether the gateway endpoint setup is done or not
	 */
	private boolean gatewayEndpointSetupDone() throws IOException {
		return elasticsearchClient.documentExists(gatewayIndexName + "_" + internalSettings, "_doc",
				GATEWAY_ENDPOINT_SETUP_STATUS);
	}

	public void updateGatewayEndpointSetupStatus() throws Exception {
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, String> gatewayEndpointSetupStatus = new HashMap<>();
		gatewayEndpointSetupStatus.put("status", "processed");
		// Stores {"status":"processed"} as the body of the status document.
		elasticsearchClient.updateDocument(gatewayIndexName, internalSettings, GATEWAY_ENDPOINT_SETUP_STATUS,
				objectMapper.writeValueAsString(gatewayEndpointSetupStatus), true);
		LOG_RES.logger().infoString("Gateway endpoint setup : completed.");
	}

	/**
	 * Moves the alias from Datastore to IS file system
	 *
	 * @param aliases alises in datastore
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private void syncAPIGatewayDatastoreToIS(List<URLAliasSettings> aliases) throws Exception {
		URLAliasesManager urlAliasesManager = (URLAliasesManager) BeanConfigUtil.getInstance()
				.getBean("urlAliasesManager");
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debugString("Syncing " + aliases.size() + " aliases from datastore to IS file system");
		}
		for (URLAliasSettings alias : aliases) {
			// stage the datastore data
			IData userData = null;
			IDataCursor pipelineCursor = null;
			IData[] portListData = null;
			List<String> portList = alias.getPortList();
			if (portList != null) {
				portListData = new IData[portList.size()];
				int count = 0;
				for (String portItem : portList) {
					String[] items = portItem.split(PORT_MAP_SEPERATOR);
					// For "5555#/api", port becomes 5555 and urlPath becomes /api; an entry with
					// no separator or with more than one is skipped.
					if (items != null && items.length == 2) {
						userData = IDataFactory.create();
						pipelineCursor = userData.getCursor();
						IDataUtil.put(pipelineCursor, "port", items[0]);
						IDataUtil.put(pipelineCursor, "urlPath", items[1]);
						portListData[count++] = userData;
						// The cursor is released once both keys are written; the IData itself
						// stays in the array.
						pipelineCursor.destroy();
					}

				}
			}

			// Aliases the manager does not accept stay only in the datastore, and the port data
			// built above is dropped for them.
			if (urlAliasesManager.applicableForIS(alias)) {
				URLAliasAdmin.addToPackageAndRegister(alias.getAlias(), alias.getUrlPath(), alias.getPkg(),
						portListData);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debugString(
							"Moved alias  " + alias.getAlias() + " from datastore to IS package " + alias.getPkg());
				}

			}

		}

	}

}

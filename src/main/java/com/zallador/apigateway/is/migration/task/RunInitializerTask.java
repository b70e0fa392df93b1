/*
 * Re-runs gateway startup on the node that executes the task: optional index creation, bean
 * refresh, cache reload and startup handlers. When the cluster health response marks the cluster
 * aware, it then asks the other nodes to do the same and waits for their replies. Peers receive an
 * update notification, run the initializers with the requested flag, and answer with a create
 * notification that carries their TaskLog. The requesting node merges each reply into its own log
 * and counts down a latch sized to nodes minus one. getNotificationListeners returns the inner
 * sender as the listener for these notifications.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.core.init.GatewayAuditIndexCreator;
import com.zallador.apigateway.core.init.GatewayIndexCreater;
import com.zallador.apigateway.core.init.MigrationInitializer;
import com.zallador.apigateway.core.init.TenantInfoProvider;
import com.zallador.apigateway.core.persistence.handlers.base.PersistenceHandlerFactory;
import com.zallador.apigateway.is.init.ISDelayedRefresher;
import com.zallador.apigateway.is.init.handler.ESMappingInitializer;
import com.zallador.apigateway.is.init.handler.KibanaInitializer;
import com.zallador.apigateway.is.init.handler.StartupHandler;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.ClusterHealth;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthResult;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.oauth2.ConfigStoreFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RunInitializerTask extends AbstractMigrationTask implements IClusterListenerProvider{
	/**
	 * Name of the request sent to peers, while ACK_RUN_INITIALIZER names their replies.
	 */
	public static final String RUN_INITIALIZER = "run_initializer";
	public static final String ACK_RUN_INITIALIZER = "ack_run_initializer";
	public static final String UPDATE = "UPDATE";
	private static final String TYPE = "TYPE";
	private static final String ACK = "ACK";
	private static final String LOG = "LOG";
	private static final String STR_IS_CLUSTER_AWARE = "isClusterAware";
	private static final String STR_NODES = "nodes";
	public static final String TRUE = "true";
	public static final String RUN_INDEX_CREATOR = "runIndexCreator";
	public static final String DELAYED_REFRESHER = "delayedRefresher";
	public static final String CONFIG_STORE_FACTORY = "configStoreFactory";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RunInitializerTask.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
	/**
	 * This is null until execute creates it, just before the cluster is notified. ACKs that
	 * arrive while it is null are still merged into the log but are not counted.
	 */
	private volatile CountDownLatch countDownLatch;
	/**
	 * Set only in execute and never cleared here, so on peers it stays false and incoming ACKs are
	 * ignored.
	 */
	private boolean isPrimaryRequestedNode;
	/**
	 * False by default. The factory sets false for CORE_TARGET and true for ROLLBACK_TARGET, and
	 * the value is forwarded to peers in the request.
	 */
	private boolean runIndexCreator;
	private final RunInitializerTaskNotificationSender notificationSender = new RunInitializerTaskNotificationSender();

	private class RunInitializerTaskNotificationSender extends AbstractNotificationSender {
		private RunInitializerTaskNotificationSender() {
			super(NotifierType.RUN_INITIALIZER_TASK);
		}

		@Override
		public void notifyCreate(NotifyData notifyData) {
			// Only the requesting node merges ACKs. Every node, this one included, still persists
			// its log below.
			if (isPrimaryRequestedNode) {
				if (ACK.equals(notifyData.getProperty(TYPE))) {
					TaskLog clusterLog = (TaskLog) notifyData.getProperty(LOG);
					if (clusterLog != null) {
						// Take over the node's state if it is neither success nor in-progress, unless already failed
						if (MigrationState.SUCCESS != clusterLog.getState() && MigrationState.INPROGRESS != clusterLog.getState() && getLog().getState() != MigrationState.FAILURE) {
							// For example, a peer reporting FAILURE turns a local INPROGRESS into
							// FAILURE, while a peer's SUCCESS leaves the local state as is.
							getLog().setState(clusterLog.getState());
						}

						List<String> logs = clusterLog.getLogs();
						if (logs != null && !logs.isEmpty()) {
							// Peer entries are appended in the peer's order but may interleave
							// with other peers' replies.
							logs.stream().forEach(l -> getLog().addLog(l, LOG_RES));
						}
					}

					if (countDownLatch != null) {
						countDownLatch.countDown();
					}
				}
			}
			persistLogInES();
		}

		@Override
		public void notifyUpdate(NotifyData notifyData) {
			getLog().addLog("RunInitializerTask: notifyUpdate() invoked", LOG_RES);
			// Unboxing needs the request to carry RUN_INDEX_CREATOR as a Boolean, which execute
			// always sets.
			boolean executeIndexCreator = (Boolean) notifyData.getProperty(RUN_INDEX_CREATOR);
			getLog().addLog("RunInitializerTask: RunAllInitializer() invoked", LOG_RES);			
			runAllInitializer(executeIndexCreator);
			getLog().addLog("RunInitializerTask: RunAllInitializer() completed", LOG_RES);
			// The reply is sent after the initializers finish and carries this node's whole log
			// and state, whether or not they succeeded.
			NotifyData clusterNotifyData = new NotifyData(NotifierType.RUN_INITIALIZER_TASK, ACK_RUN_INITIALIZER);
			clusterNotifyData.setProperty(TYPE, ACK);
			clusterNotifyData.setProperty(LOG, getLog());
			notificationSender.sendCreateNotification(clusterNotifyData);
		}

		@Override
		public void notifyDelete(NotifyData notifyData) {
			// Nothing to do
		}
	}
	
	@Override
	public void execute(MigrationWorkFlowContext migrationContext) {
		super.execute(migrationContext);
		// Set before any notification goes out, so replies are merged and counted.
		isPrimaryRequestedNode = true;
		try {
			getLog().addLog("Startup triggered", LOG_RES);
			// Local failures are caught inside runAllInitializer and only set FAILURE, so the
			// cluster step below still runs.
			runAllInitializer(runIndexCreator);
			getLog().addLog("Startup finished", LOG_RES);

			Map<String, String> clusterInfo = getClusterInfo();

			// An empty map means the health check failed or returned nothing. getClusterInfo has
			// already set FAILURE in both cases; the finally block finalizes.
			if (clusterInfo.isEmpty()) {
				return;
			}

			// Only the exact string "true" counts, and a missing key means not cluster aware.
			boolean isClusterAware = TRUE.equals(clusterInfo.get(STR_IS_CLUSTER_AWARE));
			if (isClusterAware) {
				String nodes = clusterInfo.get(STR_NODES);
				getLog().addLog("Cluster aware, with nodes: " + nodes, LOG_RES);
				
				// For example, nodes "3" gives a latch of 2, one per other node, and "1" gives 0,
				// so the wait returns at once. A non-numeric value, or "0" (a negative latch
				// count), throws and is caught below as FAILURE.
				int nodeCount = Integer.parseInt(nodes);
				countDownLatch = new CountDownLatch(nodeCount - 1);
				NotifyData clusterNotifyData = new NotifyData(NotifierType.RUN_INITIALIZER_TASK, RUN_INITIALIZER);
				clusterNotifyData.setProperty(RUN_INDEX_CREATOR, runIndexCreator);
				notificationSender.sendUpdateNotification(clusterNotifyData);
				
				waitForClusterACK(nodeCount);
			}
		} catch (Exception e) {
			getLog().addLog("RunInitializerTask failed with: " + e.getMessage() ,LOG_RES);
			getLog().setState(MigrationState.FAILURE);
		} finally {
			// Also reached after the early return for an empty cluster info map.
			finalizeTask();
		}
	}

	/**
	 * Steps run in a fixed order, and an exception stops the remaining steps and sets FAILURE. A
	 * null startup handler sets FAILURE, but the completion line is still logged.
	 */
	private void runAllInitializer(boolean runIndexCreator) {
		try {
			if (runIndexCreator) {
				runIndexCreaters();
				getLog().addLog("Index creation completed.", LOG_RES);
			}
			// The refresh runs before the local config persistor is initialized and before caches
			// are reloaded.
			ISDelayedRefresher refresher = (ISDelayedRefresher) BeanConfigUtil.getInstance().getBean(DELAYED_REFRESHER);
			refresher.refresh();
			ConfigStoreFactory.initializeLocalConfigurationPersistor();
			getLog().addLog("Initializing beans complete.", LOG_RES);
			// Reloads every entity type together with every reverse-index type in one call.
			Set<CacheableType> cacheableTypes = new HashSet<>();
			cacheableTypes.addAll(Arrays.asList(GatewayEntityType.values()));
			cacheableTypes.addAll(Arrays.asList(ReverseIndexType.values()));
			PersistenceHandlerFactory.getInstance().reloadCaches(cacheableTypes);
			getLog().addLog("API Gateway reload cache complete.", LOG_RES);
			StartupHandler startupHandler = (StartupHandler) BeanConfigUtil.getInstance().getBean("startupHandler");
			if (startupHandler != null) {
				startupHandler.process();
			} else {
				getLog().addLog("Unable to obtain startup handler", LOG_RES);
				getLog().setState(MigrationState.FAILURE);
			}
			getLog().addLog("API Gateway startup handlers execution complete.", LOG_RES);
		} catch (Exception ex) {
			getLog().addLog("APIGateway startup failure: " + ex.getMessage(), LOG_RES);
			getLog().setState(MigrationState.FAILURE);
		}
	}

	@Override
	public Collection<IClusterListener> getNotificationListeners() {
		Collection<IClusterListener> listeners = new ArrayList<>();
		listeners.add(notificationSender);
		return listeners;
	}

	/**
	 * Returns the health payload only when the check succeeded and the payload is non-empty;
	 * otherwise it sets FAILURE and returns an empty map. The cast assumes the payload's keys and
	 * values are strings.
	 */
	private Map<String, String> getClusterInfo() {
		HealthResult healthResult = getClusterHealth();
		if (!healthResult.isSuccess()) {
			getLog().addLog("Cluster health check failed: " + healthResult.getErrorMessage(), LOG_RES);
			getLog().setState(MigrationState.FAILURE);
			return Collections.emptyMap();
		}

		@SuppressWarnings("unchecked")
		Map<String, String> responseMap = (Map<String,String>) healthResult.getJsonPayload();
		if (responseMap != null && !responseMap.isEmpty()) {
			return responseMap;
		}

		getLog().addLog("Cluster health response is empty", LOG_RES);
		getLog().setState(MigrationState.FAILURE);
		return Collections.emptyMap();
	}

	private void waitForClusterACK(int nodes) {
		// The latch is created by execute before the cluster is notified, so early ACKs count.
		// The log is persisted before blocking, so progress is visible during the wait.
		persistLogInES();
		try {
			// A timeout after 10 minutes sets PARTIAL, because some nodes have not replied.
			boolean isCountReachedZero = countDownLatch.await(10, TimeUnit.MINUTES);
			if (!isCountReachedZero) {
				getLog().addLog("Cluster ACK waiting timedout", LOG_RES);
				getLog().setState(MigrationState.PARTIAL);
			}
		} catch (Exception e) {
			getLog().addLog("Waiting for cluster to complete is interrupted with: " + e.getMessage(), LOG_RES);
			getLog().setState(MigrationState.FAILURE);
			// Restores the interrupt flag cleared by the caught InterruptedException.
			Thread.currentThread().interrupt();
		}
	}

	private HealthResult getClusterHealth() {
		ClusterHealth clusterHealth = new ClusterHealth();
		return clusterHealth.checkHealth();
	}

	/**
	 * Runs four initializers in fixed order, each a new instance given the ES client and tenant
	 * provider. newInstance needs a public no-argument constructor, and a failure stops the ones
	 * after it.
	 */
	private void runIndexCreaters() throws Exception {
		TenantInfoProvider tenantInfoProvider = (TenantInfoProvider) BeanConfigUtil.getInstance().getBean("tenantInfoProvider");
		List<Class<? extends MigrationInitializer>> migrationInitializerList = new ArrayList<>();
		migrationInitializerList.add(GatewayIndexCreater.class);
		migrationInitializerList.add(ESMappingInitializer.class);
		migrationInitializerList.add(KibanaInitializer.class);
		migrationInitializerList.add(GatewayAuditIndexCreator.class);
		for (Class<? extends MigrationInitializer> migrationInitializerClz : migrationInitializerList) {
			MigrationInitializer migrationInitializer = migrationInitializerClz.newInstance();
			migrationInitializer.setEsClient(getESClient());
			migrationInitializer.setTenantInfo(tenantInfoProvider);
			migrationInitializer.initialize();
		}
	}

	public void setRunIndexCreator(boolean runIndexCreator) {
		this.runIndexCreator = runIndexCreator;
	}

}

package com.zallador.apigateway.is.migration.task.importdatatask;

import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.apigateway.is.migration.task.AbstractMigrationTask;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.ClusterHealth;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthResult;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.processors.QuotaSurvivalProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Notifies the quota survival processor on this node and on all other cluster nodes that migration is in
 * progress, and waits for the other nodes to acknowledge.
 */
public class QuotaAccPreprocessorTask extends AbstractMigrationTask implements IClusterListenerProvider {

    private static final String ACK = "ACK";
    private static final String LOG = "LOG";
    private static final String TYPE = "TYPE";
    private static final String STR_IS_CLUSTER_AWARE = "isClusterAware";
    private static final String STR_NODES = "nodes";
    public static final String TRUE = "true";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(QuotaAccPreprocessorTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private volatile CountDownLatch countDownLatch;
    private boolean isPrimaryRequestedNode;

    /**
     * Cluster listener on every node. Update notifications set the flag on receiving nodes, and
     * create notifications carry their ACKs back to the requester.
     */
    private class QuotaAccPreprocessorTaskNotificationSender extends AbstractNotificationSender {
        private QuotaAccPreprocessorTaskNotificationSender() {
            super(NotifierType.QUOTA_ACC_PREPROCESSOR_TASK);
        }

        /**
        *
        * if it is a primary requested node, merge the acknowledging node's log
        * and count down the latch
        * @param notifyData notify data
        */

        @Override
        public void notifyCreate(NotifyData notifyData) {
            // Check if receiving node is primary requested node and notification is of type ACK
            if (isPrimaryRequestedNode && ACK.equals(notifyData.getProperty(TYPE))) {
                // A non-SUCCESS state from any node overwrites this task's state, so one failing
                // node marks the task. A later ACK can overwrite it again.
                TaskLog clusterLog = (TaskLog) notifyData.getProperty(LOG);
                if (clusterLog != null) {
                    if (!MigrationState.SUCCESS.equals(clusterLog.getState())) {
                        getLog().setState(clusterLog.getState());
                    }
                    List<String> logs = clusterLog.getLogs();
                    if (logs != null && !logs.isEmpty()) {
                        logs.stream().forEach(l -> getLog().addLog(l, LOG_RES));
                    }
                }
                // Check if we are waiting and countdown
                if (countDownLatch != null) {
                    // An ACK that arrives while no wait is set up is merged into the log but not
                    // counted.
                    countDownLatch.countDown();
                }
            }
        }

        @Override
        public void notifyUpdate(NotifyData notifyData) {
            getLog().addLog("notifyUpdate() invoked", LOG_RES);
            // Runs on each node that receives the update notification. The reply carries this
            // node's task log for the requester to merge.
            QuotaSurvivalProcessor.getInstance().setMigrationInProgress(true);
            getLog().addLog("Quota survival processor is notified with migration in progress to true", LOG_RES);
            NotifyData clusterNotifyData = new NotifyData(NotifierType.QUOTA_ACC_PREPROCESSOR_TASK, "quota_acc_preprocessor_ack");
            clusterNotifyData.setProperty(TYPE, ACK);
            clusterNotifyData.setProperty(LOG, getLog());
            notificationSender.sendCreateNotification(clusterNotifyData);
        }


        @Override
        public void notifyDelete(NotifyData notifyData) {
        }
    }

    private final QuotaAccPreprocessorTaskNotificationSender notificationSender = new QuotaAccPreprocessorTaskNotificationSender();

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        try {
            // Only the node running execute merges ACKs. Elsewhere this stays false and ACKs are
            // ignored.
            isPrimaryRequestedNode = true;
            // The flag is set on this node before other nodes are notified, so it is already set
            // when their ACKs arrive.
            QuotaSurvivalProcessor.getInstance().setMigrationInProgress(true);
            getLog().addLog("Quota survival processor is notified with migration in progress to true", LOG_RES);
            // get cluster health
            Map<String, String> clusterInfo = getClusterInfo();
            if (clusterInfo.isEmpty()) {
                // state is set in the getClusterInfo, so just return; the finally block finalizes.
                return;
            }
            // Only the exact string "true" enables cluster mode. Otherwise only this node is
            // marked.
            boolean isClusterAware = TRUE.equals(clusterInfo.get(STR_IS_CLUSTER_AWARE));
            if (isClusterAware) {
                String nodes = clusterInfo.get(STR_NODES);
                getLog().addLog("Cluster aware, with nodes: " + nodes, LOG_RES);
                NotifyData clusterNotifyData = new NotifyData(NotifierType.QUOTA_ACC_PREPROCESSOR_TASK, "quota_acc_preprocessor");
                // "nodes" must be a numeric string. A missing or non-numeric value throws out of
                // execute after the finally block runs finalizeTask.
                int nodeCount = Integer.parseInt(nodes);
                // The latch is set up before other nodes are notified, so every ACK is counted.
                countDownLatch = new CountDownLatch(nodeCount - 1);
                notificationSender.sendUpdateNotification(clusterNotifyData);
                waitForClusterACK(nodeCount);
            }
        } finally {
            finalizeTask();
        }
    }

    /**
     * An empty map signals failure, and the state is already FAILURE when it is returned.
     */
    private Map<String, String> getClusterInfo() {
        HealthResult healthResult = getClusterHealth();
        if (!healthResult.isSuccess()) {
            getLog().addLog("Cluster health check failed: " + healthResult.getErrorMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return Collections.emptyMap();
        }
        Map<String, String> responseMap = (Map) healthResult.getJsonPayload();
        if (responseMap == null || responseMap.isEmpty()) {
            getLog().addLog("Cluster health response is empty", LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return Collections.emptyMap();
        }
        return responseMap;
    }

    /**
     * The latch, created by the caller before notifying, counts nodes minus one because this node
     * does not acknowledge itself. With 4 nodes
     * it waits for 3 ACKs; with 1 node the await returns at once.
     */
    private void waitForClusterACK(int nodes) {
        // wait for all cluster nodes to complete
        // Persisting first keeps the log written so far stored during a wait of up to two minutes.
        persistLogInES(); // persist logs before waiting
        try {
            boolean isCountReachedZero = countDownLatch.await(2, TimeUnit.MINUTES);
            // A timeout gives PARTIAL, not FAILURE, since some nodes may have acknowledged.
            if (!isCountReachedZero) {
                getLog().addLog("Cluster ACK waiting timedout", LOG_RES);
                getLog().setState(MigrationState.PARTIAL);
            }
        } catch (Exception e) {
            getLog().addLog("Waiting for cluster to complete is interrupted with: " + e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private HealthResult getClusterHealth() {
        ClusterHealth clusterHealth = new ClusterHealth();
        return clusterHealth.checkHealth();
    }

    /**
     * Exposes the sender so notifications of type QUOTA_ACC_PREPROCESSOR_TASK reach it.
     */
    @Override
    public Collection<IClusterListener> getNotificationListeners() {
        Collection<IClusterListener> listeners = new ArrayList<>();
        listeners.add(notificationSender);
        return listeners;
    }

}

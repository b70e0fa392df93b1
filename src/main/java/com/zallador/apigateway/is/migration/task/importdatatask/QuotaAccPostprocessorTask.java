/*
 * Ends the quota part of a migration. It restores quota state through the QuotaSurvivalInitializer
 * bean and clears the migration-in-progress flag of the quota survival processor on this node.
 * When the cluster health report says the gateway is cluster aware, it also asks the other nodes
 * to clear their flags. Each receiving node's notifyUpdate clears its own flag and answers with an
 * ACK create notification that carries its task log. On the node that ran execute, notifyCreate
 * merges each ACK's log and counts down a latch sized nodes minus one, and execute waits on that
 * latch for up to two minutes.
 */
package com.zallador.apigateway.is.migration.task.importdatatask;

import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.is.init.handler.QuotaSurvivalInitializer;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.apigateway.is.migration.task.AbstractMigrationTask;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.ClusterHealth;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthResult;
import com.zallador.pg.init.BeanConfigUtil;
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

public class QuotaAccPostprocessorTask extends AbstractMigrationTask implements IClusterListenerProvider {

    private static final String ACK = "ACK";
    private static final String LOG = "LOG";
    private static final String TYPE = "TYPE";
    private static final String STR_IS_CLUSTER_AWARE = "isClusterAware";
    private static final String STR_NODES = "nodes";
    public static final String TRUE = "true";

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(QuotaAccPostprocessorTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Created by execute, and counted down from the notification callback, which may run on
     * another thread. It stays null until a cluster-aware run creates it, and notifyCreate skips
     * the countdown while it is null.
     */
    private volatile CountDownLatch countDownLatch;
    /**
     * Only execute sets this to true, so a node that merely receives the update notification
     * ignores ACKs, and only the node that started the task merges them.
     */
    private boolean isPrimaryRequestedNode;

    private class QuotaAccPostprocessorTaskNotificationSender extends AbstractNotificationSender {
        private QuotaAccPostprocessorTaskNotificationSender() {
            super(NotifierType.QUOTA_ACC_POSTPROCESSOR_TASK);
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
                TaskLog clusterLog = (TaskLog) notifyData.getProperty(LOG);
                if (clusterLog != null) {
                    // Only a remote state other than SUCCESS overwrites the local one, so a single
                    // failing node passes its state to the whole task, while successful replies
                    // leave the local state unchanged.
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
                    // Every ACK counts down, even one without a log, so the latch counts replies
                    // rather than successful replies.
                    countDownLatch.countDown();
                }
            }
        }

        @Override
        public void notifyUpdate(NotifyData notifyData) {
            // Runs on a node that receives the update sent by execute. It clears the local flag,
            // then replies with its own log.
            getLog().addLog("notifyUpdate() invoked", LOG_RES);
            QuotaSurvivalProcessor.getInstance().setMigrationInProgress(false);
            getLog().addLog("Quota survival processor is notified with migration in progress to false", LOG_RES);
            NotifyData clusterNotifyData = new NotifyData(NotifierType.QUOTA_ACC_POSTPROCESSOR_TASK, "quota_acc_postprocessor_ack");
            clusterNotifyData.setProperty(TYPE, ACK);
            clusterNotifyData.setProperty(LOG, getLog());
            // The reply goes out as a create notification with TYPE set to ACK, which is what
            // notifyCreate on the starting node filters for.
            notificationSender.sendCreateNotification(clusterNotifyData);
        }

        @Override
        public void notifyDelete(NotifyData notifyData) {
    }
    }

    private final QuotaAccPostprocessorTaskNotificationSender notificationSender = new QuotaAccPostprocessorTaskNotificationSender();

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        super.execute(migrationContext);
        try {
            isPrimaryRequestedNode = true;
            // Looks up the initializer bean by name and runs restoreQuota before this node's flag
            // is cleared.
            QuotaSurvivalInitializer quotaSurvivalInitializer = (QuotaSurvivalInitializer) BeanConfigUtil.getInstance()
                    .getBean("QuotaSurvivalInitializer");
            quotaSurvivalInitializer.restoreQuota();
            QuotaSurvivalProcessor.getInstance().setMigrationInProgress(false);
            getLog().addLog("Quota survival processor is notified with migration in progress to false", LOG_RES);
            // get cluster health
            Map<String, String> clusterInfo = getClusterInfo();
            if (clusterInfo.isEmpty()) {
                // state is set in the getClusterInfo, so just return; the finally block finalizes.
                return;
            }
            // Only the exact string true starts the cluster round. Any other value or a missing
            // key ends the task after the local steps.
            boolean isClusterAware = TRUE.equals(clusterInfo.get(STR_IS_CLUSTER_AWARE));
            if (isClusterAware) {
                // Example: nodes "3" gives a latch of 2, one ACK for each other node. A missing or
                // non-numeric value makes parseInt throw, and the exception leaves execute after
                // finally has run finalizeTask.
                String nodes = clusterInfo.get(STR_NODES);
                // The latch is set up before the update is sent so that early ACKs are counted.
                countDownLatch = new CountDownLatch(Integer.parseInt(nodes) - 1);
                NotifyData clusterNotifyData = new NotifyData(NotifierType.QUOTA_ACC_POSTPROCESSOR_TASK, "quota_acc_postprocessor");
                notificationSender.sendUpdateNotification(clusterNotifyData);
                waitForClusterACK(Integer.parseInt(nodes));
            }
        } finally {
            // finalizeTask runs on every path, including the early return above and any exception.
            finalizeTask();
        }
    }

    /**
     * Returns an empty map on either failure, after setting the task state to FAILURE, so the
     * caller treats empty as already handled.
     */
    private Map<String, String> getClusterInfo() {
        HealthResult healthResult = getClusterHealth();
        if (!healthResult.isSuccess()) {
            getLog().addLog("Cluster health check failed: " + healthResult.getErrorMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return Collections.emptyMap();
        }
        // The health payload is cast unchecked to a string map, and execute reads the
        // isClusterAware and nodes keys from it.
        Map<String, String> responseMap = (Map) healthResult.getJsonPayload();
        if (responseMap == null || responseMap.isEmpty()) {
            getLog().addLog("Cluster health response is empty", LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return Collections.emptyMap();
        }
        return responseMap;
    }

    private void waitForClusterACK(int nodes) {
        // wait for all cluster nodes to complete; the latch was created before the update was sent
        // Persisting first keeps the log written so far stored while the task may block for up to
        // two minutes.
        persistLogInES(); // persist logs before waiting
        try {
            // await returns false when two minutes pass with ACKs still missing. It returns true
            // at once if the latch is already zero, as with a single node.
            boolean isCountReachedZero = countDownLatch.await(2, TimeUnit.MINUTES);
            if (!isCountReachedZero) {
                getLog().addLog("Cluster ACK waiting timed out", LOG_RES);
                // A timeout is recorded as PARTIAL rather than FAILURE.
                getLog().setState(MigrationState.PARTIAL);
            }
        } catch (Exception e) {
            getLog().addLog("Waiting for cluster to complete is interrupted with: " + e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            // Restores the thread's interrupt status, which await clears when it is interrupted.
            Thread.currentThread().interrupt();
        }
    }

    private HealthResult getClusterHealth() {
        ClusterHealth clusterHealth = new ClusterHealth();
        return clusterHealth.checkHealth();
    }

    @Override
    public Collection<IClusterListener> getNotificationListeners() {
        Collection<IClusterListener> listeners = new ArrayList<>();
        // Builds a new list on each call that holds only the inner sender, which is how this task
        // takes part in cluster notifications.
        listeners.add(notificationSender);
        return listeners;
    }
}

/*
 * Switches the gateway into or out of quiesce mode on this node and, when the cluster health check
 * reports the cluster as cluster aware, spreads the same setting to the other nodes. The node
 * running execute marks itself as the requesting node, applies the mode, broadcasts an update
 * notification carrying enableQuiesceMode and the block type, and then waits on a latch. A
 * receiving node handles that update in notifyUpdate, applies the mode locally and replies with a
 * create notification of type ACK that carries its own TaskLog. On the requesting node,
 * notifyCreate merges each reply into the local log, may downgrade the state, and counts down the
 * latch until every other node has answered or two minutes pass.
 */
package com.zallador.apigateway.is.migration.task;

import com.zallador.apigateway.api.model.quiesce.BlockType;
import com.zallador.apigateway.api.model.quiesce.QuiesceMode;
import com.zallador.apigateway.core.administration.IQuiesceModeManager;
import com.zallador.apigateway.core.cluster.AbstractNotificationSender;
import com.zallador.apigateway.core.cluster.IClusterListener;
import com.zallador.apigateway.core.cluster.IClusterListenerProvider;
import com.zallador.apigateway.core.cluster.NotifierType;
import com.zallador.apigateway.core.cluster.NotifyData;
import com.zallador.apigateway.is.migration.model.MigrationState;
import com.zallador.apigateway.is.migration.model.MigrationWorkFlowContext;
import com.zallador.apigateway.is.migration.model.TaskLog;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.ClusterHealth;
import com.zallador.apigateway.is.rest.resource.handler.healthcheck.HealthResult;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Set API Gateway to go in and out of quiesce mode.It sets global block type and
 * go quiet.
 */
public class SetQuiesceModeTask extends AbstractMigrationTask implements IClusterListenerProvider {

    /**
     * The string constants below are property keys and values carried in NotifyData or read from
     * the cluster health payload; both directions share the SET_QUIESCE_MODE_TASK notifier type
     * and are told apart by the TYPE property.
     */
    private static final String BLOCK_TYPE = "blockType";
    
    private static final String ENABLE_QUIESCE_MODE = "enableQuiesceMode";
    private static final String TYPE = "TYPE";  

    private static final String ACK = "ACK";

    private static final String LOG = "LOG";

    private static final String STR_IS_CLUSTER_AWARE = "isClusterAware";

    private static final String STR_NODES = "nodes";

    public static final String TRUE = "true";
    
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(SetQuiesceModeTask.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Identifier of the ACK notification each receiving node sends back to the requesting node.
     */
    public static final String ACK_SET_QUIESCE_MODE = "ack_set_quiesce_mode";

    private final SetQuiesceModeTaskNotificationSender notificationSender = new SetQuiesceModeTaskNotificationSender();

    private boolean enableQuiesceMode;

    private BlockType blockType;

    /**
     * Set to true at the start of execute and cleared in notifyUpdate; notifyCreate merges and
     * counts ACKs only while it is true.
     */
    private boolean isPrimaryRequestedNode;

    /**
     * Created in execute before the broadcast is sent, so an early ACK is still counted; stays
     * null until then.
     */
    private volatile CountDownLatch countDownLatch;

    private class SetQuiesceModeTaskNotificationSender extends AbstractNotificationSender {

        private SetQuiesceModeTaskNotificationSender() {
            super(NotifierType.SET_QUIESCE_MODE_TASK);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void notifyCreate(NotifyData notifyData) {
            // Create notifications that are not ACKs, or that arrive while this node is not the
            // requester, are not merged or counted, but they still reach persistLogInES below.
            if (isPrimaryRequestedNode && ACK.equals(notifyData.getProperty(TYPE))) {
                TaskLog clusterLog = (TaskLog) notifyData.getProperty(LOG);
                
                if (clusterLog != null) {
                    // A reply downgrades the local state only when it is neither SUCCESS nor
                    // INPROGRESS, and only until the local state is FAILURE. For example, if the
                    // first reply is PARTIAL, the state becomes PARTIAL; a later FAILURE reply
                    // overrides it, but once the state is FAILURE, further replies cannot change
                    // it.
                    if (MigrationState.SUCCESS != clusterLog.getState() 
                            && MigrationState.INPROGRESS != clusterLog.getState()
                            && getLog().getState() != MigrationState.FAILURE) {
                        getLog().setState(clusterLog.getState());
                    }
                    List<String> logs = clusterLog.getLogs();
                    if (logs != null && !logs.isEmpty()) {
                        logs.stream().forEach(l -> getLog().addLog(l, LOG_RES));
                    }
                }
                
                // The latch is null until execute creates it, so an ACK handled before then is
                // merged into the log but not counted. A reply with a null log still counts down.
                if (countDownLatch != null) {
                    countDownLatch.countDown();
                }
            }
            persistLogInES();
        }

        @Override
        public void notifyUpdate(NotifyData notifyData) {
            // A node handling the broadcast is not the requester, so clearing the flag makes it
            // ignore ACKs from other nodes. The enableQuiesceMode property must be present,
            // because the setter unboxes it into a primitive.
            isPrimaryRequestedNode = false;
            setEnableQuiesceMode((Boolean)notifyData.getProperty(ENABLE_QUIESCE_MODE));
            setBlockType(BlockType.value((String) notifyData.getProperty(BLOCK_TYPE)));
            getLog().addLog("SetQuiesceMode notifyUpdate() invoked with enableQuiesceMode: "
                    + enableQuiesceMode, LOG_RES);
            // The boolean result is not checked here: a local failure is reported back through the
            // FAILURE state that setQuiesceMode writes into the log, and that log is attached to
            // the ACK below.
            setQuiesceMode();
            getLog().addLog("SetQuiesceMode completed", LOG_RES);
            NotifyData clusterNotifyData = new NotifyData(NotifierType.SET_QUIESCE_MODE_TASK,
                    ACK_SET_QUIESCE_MODE);

            clusterNotifyData.setProperty(TYPE, ACK);
            clusterNotifyData.setProperty(LOG, getLog());
            notificationSender.sendCreateNotification(clusterNotifyData);
        }

        @Override
        public void notifyDelete(NotifyData notifyData) {
            // NA
        }
    }

    @Override
    public void execute(MigrationWorkFlowContext migrationContext) {
        try {
        // The flag is set before anything else, so ACKs that arrive during the rest of execute are
        // treated as replies to this request.
        isPrimaryRequestedNode = true;
        super.execute(migrationContext);
        getLog().addLog("Executing SetQuiesceMode with enableQuiesceMode: " + enableQuiesceMode, LOG_RES);
        persistLogInES();
        // When the local switch fails, the state is already FAILURE, nothing is broadcast, and the
        // finally block still finalizes the task.
        if (!setQuiesceMode()) {
            return;
        }

        getLog().addLog("SetQuiesceMode completed", LOG_RES);
        Map<String,String> clusterInfo = getClusterInfo();
        // An empty map means the health check failed and the state is already FAILURE; the
        // finally block finalizes.
        if (clusterInfo.isEmpty()) {
            return;
        }
        // Only the exact string "true" counts as cluster aware; any other value or a missing key
        // ends the task after the local change alone.
        boolean isClusterAware = TRUE.equals((clusterInfo.get(STR_IS_CLUSTER_AWARE)));
        if (isClusterAware) {
            String nodes = clusterInfo.get(STR_NODES);
            getLog().addLog("Cluster aware, with nodes: " + nodes, LOG_RES);
            NotifyData clusterNotifyData = new NotifyData(NotifierType.SET_QUIESCE_MODE_TASK, "set_quiesce_mode");

            clusterNotifyData.setProperty(ENABLE_QUIESCE_MODE, enableQuiesceMode);
            clusterNotifyData.setProperty(BLOCK_TYPE, blockType.toString());
            // The requesting node has already applied the mode, so only the other nodes must
            // acknowledge. For example, nodes "3" gives a latch count of 2, and nodes "1" gives 0,
            // so the wait returns at once. A missing or non-numeric value makes parseInt throw
            // before anything is sent.
            countDownLatch = new CountDownLatch(Integer.parseInt(nodes) - 1);
            notificationSender.sendUpdateNotification(clusterNotifyData);
    
            waitForClusterACK(Integer.parseInt(nodes));
        }
        } finally {
            finalizeTask();
        }
        
    }

    /**
     * Looks up the QuiesceModeManager bean on every call and goes quiet when enabling or active
     * when disabling, using the same mode object with the current block type. Any exception,
     * including a failed bean lookup, is logged, the state is set to FAILURE, and false is
     * returned.
     */
    private boolean setQuiesceMode() {
        try {
            IQuiesceModeManager quiesceModeManager = (IQuiesceModeManager) BeanConfigUtil.getInstance()
                    .getBean("QuiesceModeManager");
            QuiesceMode mode = new QuiesceMode();
            mode.setEnable(enableQuiesceMode);
            mode.setBlock(blockType);
            if (enableQuiesceMode) {
                quiesceModeManager.goQuiet(mode);
            } else {
                quiesceModeManager.goActive(mode);
            }
        } catch (Exception e) {
            getLog().addLog("APIGateway setQuiesceMode task failure: " + e.getMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return false;
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getClusterInfo() {
        HealthResult healthResult = getClusterHealth();
        if (!healthResult.isSuccess()) {
            getLog().addLog("Cluster health check failed: " + healthResult.getErrorMessage(), LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return Collections.emptyMap();
        }

        Map<String, String> responseMap = (Map<String, String>) healthResult.getJsonPayload();
        if (responseMap == null || responseMap.isEmpty()) {
            getLog().addLog("Cluster health response is empty", LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            return Collections.emptyMap();
        }
        return responseMap;
    }

    private void waitForClusterACK(int nodes) {
        // The log is persisted before blocking, so progress up to the broadcast is stored while
        // the wait lasts.
        persistLogInES();
        try {
            boolean isCountReachedZero = countDownLatch.await(2, TimeUnit.MINUTES);
            if (!isCountReachedZero) {
                getLog().addLog("Cluster ACK waiting timed out", LOG_RES);
                // A timeout means some nodes never acknowledged, so the result is recorded as
                // PARTIAL rather than FAILURE.
                getLog().setState(MigrationState.PARTIAL);
            }
        } catch (Exception e) {
            getLog().addLog("Waiting for cluster to complete is interrupted with: " + e.getMessage(),
                    LOG_RES);
            getLog().setState(MigrationState.FAILURE);
            // Restores the interrupt flag that await cleared on interruption, so code further up
            // the thread can still see it.
            Thread.currentThread().interrupt();
        }
    }
    
    private HealthResult getClusterHealth() {
        ClusterHealth clusterHealth = new ClusterHealth();
        return clusterHealth.checkHealth();
    }

    public void setEnableQuiesceMode(Boolean enableQuiesceMode) {
        this.enableQuiesceMode = enableQuiesceMode;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Collection<IClusterListener> getNotificationListeners() {
        // Returns a new list holding the single inner sender. The raw-type cast lets it be added
        // without a generic type check on the element.
        Collection<IClusterListener> listeners = new ArrayList<>();
        ((Collection) listeners).add(notificationSender);
        return listeners;
    }

    public void setBlockType(BlockType blockType) {
        this.blockType = blockType;
    }
    
}

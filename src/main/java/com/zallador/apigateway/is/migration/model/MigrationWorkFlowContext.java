/*
 * Serializable state of one workflow run: its type, overall state, per-task logs, input
 * configuration, output data, and nested sub-workflow contexts with a link back to the parent. The
 * collections are synchronized lists or concurrent maps, so the add methods can be called from
 * several threads. The config and out-data getters return copies, while the task-log and
 * sub-context getters return the live lists.
 */
package com.zallador.apigateway.is.migration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MigrationWorkFlowContext implements Serializable {
    //generate failure or success
    private MigrationState workFlowState;
    /**
     * List of task log
     */
    private List<TaskLog> taskLogs = Collections.synchronizedList(new ArrayList<>());
    private MigrationWorkFlowType workFlow;
    /**
     * ConcurrentHashMap rejects null keys and values, so addInputConfig with either one null
     * throws NullPointerException; the same holds for outData.
     */
    private Map<String, String> inputConfig = new ConcurrentHashMap<>();
    private List<MigrationWorkFlowContext> subWorkFlowContext = Collections.synchronizedList(new ArrayList<>());
    private Map<String, String> outData = new ConcurrentHashMap<>();

    /**
     * The parent is left out of JSON. A child reached through its parent's sub-context list would
     * otherwise lead back to the parent again.
     */
    @JsonIgnore
    private MigrationWorkFlowContext parent;


    public MigrationWorkFlowContext() {
    }

    /**
     * The task-log list is shared with obj, while inputConfig is a fresh copy taken through the
     * getter. Sub-contexts and the parent are not carried over, so the new context starts with an
     * empty sub-context list and a null parent.
     */
    public MigrationWorkFlowContext(MigrationWorkFlowContext obj) {
        this.taskLogs = obj.getTaskLogs();
        this.workFlow = obj.getWorkFlow();
        this.workFlowState = obj.getWorkFlowState();
        this.inputConfig = obj.getInputConfig();
        // The field is read directly rather than through the copying getter, so both contexts
        // share one out-data map and addOutData on either is seen by both.
        this.outData = obj.outData;
    }

    public MigrationState getWorkFlowState() {
        return workFlowState;
    }

    public void setWorkFlowState(MigrationState workFlowState) {
        this.workFlowState = workFlowState;
    }

    public MigrationWorkFlowType getWorkFlow() {
        return workFlow;
    }

    public void setWorkFlow(MigrationWorkFlowType workFlow) {
        this.workFlow = workFlow;
    }

    /**
     * Returns the live synchronized list. Callers that iterate over it must synchronize on the
     * list, as Collections.synchronizedList requires.
     */
    public List<TaskLog> getTaskLogs() {
        if (taskLogs == null) {
            return Collections.emptyList();
        }

        return taskLogs;
    }

    public void addTaskLog(TaskLog taskLog) {
        this.taskLogs.add(taskLog);
    }

    /**
     * Returns a copy so that callers cannot modify the internal map.
     *
     * @return copy of the input configuration
     */
    public Map<String, String> getInputConfig() {
        if (inputConfig == null) {
            return Collections.emptyMap();
        }

        // The copy is a snapshot, so keys added later with addInputConfig do not appear in maps
        // already returned.
        return new ConcurrentHashMap<>(inputConfig);
    }

    public void addInputConfig(String key, String value) {
        this.inputConfig.put(key, value);
    }

    public Map<String, String> getOutData() {
        if(outData == null) {
            return Collections.emptyMap();
        }

        // This copy is a plain HashMap, unlike the ConcurrentHashMap copy made for input config.
        return new HashMap<>(outData);
    }

    public void addOutData(String key, String value) {
        this.outData.put(key, value);
    }

    public List<MigrationWorkFlowContext> getSubWorkFlowContext() {
        if(subWorkFlowContext == null) {
            return Collections.emptyList();
        }

        return subWorkFlowContext;
    }

    /**
     * Does not call setParent on the child; the caller must link the parent separately.
     */
    public void addSubWorkFlowContext(MigrationWorkFlowContext subWorkFlowContext) {
        this.subWorkFlowContext.add(subWorkFlowContext);
    }

    public void setParent(MigrationWorkFlowContext parent) {
        this.parent = parent;
    }

    public MigrationWorkFlowContext getParent() {
        return parent;
    }
}
